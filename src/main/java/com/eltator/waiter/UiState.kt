/*
 * Holds one immutable snapshot of screen data with empty defaults, so a bare UiState() has no
 * waiter, data or error.
 */
package com.eltator.waiter

/**
 * As a data class, changes come from copy(), which replaces only the named fields.
 */
data class UiState(
    val shop: String = "",
    val staffMembers: List<Staff> = emptyList(),
    val waiter: Staff? = null,
    val categories: List<Category> = emptyList(),
    val floors: List<Floor> = emptyList(),
    val tables: List<Table> = emptyList(),
    val menu: List<MenuItem> = emptyList(),
    val orders: List<Order> = emptyList(),
    val loading: Boolean = false,
    val error: String = ""
)
