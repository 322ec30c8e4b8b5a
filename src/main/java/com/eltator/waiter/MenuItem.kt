/*
 * A priced menu entry carrying its category's id and name; every field has a default.
 */
package com.eltator.waiter

data class MenuItem(
    val id: Int = 0,
    val name: String = "",
    val description: String = "",
    val price: Double = 0.0,
    val isAvailable: Boolean = true,
    val imageUrl: String = "",
    val categoryId: Int = 0,
    val categoryName: String = "",
)
