/*
 * Immutable staff member record with name and role; defaults to active.
 */
package com.eltator.waiter

data class Staff(
    val id: Int = 0,
    val fullName: String = "",
    val role: String = "",
    val isActive: Boolean = true
)
