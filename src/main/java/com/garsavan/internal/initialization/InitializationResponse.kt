/*
 * Groups a user group, ad unit ids and a parallel-loading flag.
 */
package com.garsavan.internal.initialization

import com.garsavan.GarsavanUserGroup

data class InitializationResponse(
    val userGroup: GarsavanUserGroup,
    val applovinAdUnitsToDisableB2B: List<String>,
    val isParallelLoading: Boolean = true,
)
