package com.eltator.waiter

/** A floor of the restaurant. */
data class Floor(
    val id: Int = 0,
    val name: String = "",
)
