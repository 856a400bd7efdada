package com.garsavan

/**
 * @property [userGroup] The group the user belongs to.
 * @property [success] Whether the SDK initialization succeeded.
 */
public data class GarsavanSmartFloors(
    public val userGroup: GarsavanUserGroup,
    public val success: Boolean,
)
