package com.eltator.waiter

/** One line in the in-progress order being built. */
data class CartLine(
    val item: MenuItem,
    val quantity: Int = 1,
    val instructions: String = "",
)
