package com.garsavan

/**
 * A null group counts as holdout, matching the failed-initialization default.
 */
public val GarsavanUserGroup?.isHoldout: Boolean get() = this == GarsavanUserGroup.HOLDOUT || this == null

public val GarsavanUserGroup?.isTrial: Boolean get() = this == GarsavanUserGroup.TRIAL
