/*
 * Immutable table record with capacity, floor, status and active order count; status defaults to
 * "Available".
 */
package com.eltator.waiter

data class Table(
    val id: Int = 0,
    val tableNumber: Int = 0,
    val capacity: Int = 0,
    val status: String = "Available",
    val floorId: Int = 0,
    val floorName: String = "",
    val activeOrderCount: Int = 0
)
