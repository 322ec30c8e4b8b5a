/*
 * A menu category with a name and an item count; every field has a default.
 */
package com.eltator.waiter

data class Category(
    val id: Int = 0,
    val name: String = "",
    val menuItemCount: Int = 0,
)
