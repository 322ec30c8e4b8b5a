/*
 * Immutable record of one order: its table, optional waiter, status, total, notes and item lines.
 */
package com.eltator.waiter

data class Order(
    val id: Int = 0,
    val tableId: Int = 0,
    val tableNumber: Int = 0,
    val waiterId: Int? = null,
    val waiterName: String = "",
    val status: String = "Pending",
    val totalAmount: Double = 0.0,
    val notes: String = "",
    val orderItems: List<OrderItem> = emptyList()
)
