package com.garsavan

/**
 * A null group counts as holdout, matching the failed-initialization default.
 */
public val GarsavanUserGroup?.isHoldout: Boolean get() = this == GarsavanUserGroup.HOLDOUT || this == null

public val GarsavanUserGroup?.isTrial: Boolean get() = this == GarsavanUserGroup.TRIAL

/**
 * The group the backend puts a user in: TRIAL users get the backend's ad units, HOLDOUT users the game's own.
 */
public enum class GarsavanUserGroup {
    HOLDOUT,
    TRIAL,
}
