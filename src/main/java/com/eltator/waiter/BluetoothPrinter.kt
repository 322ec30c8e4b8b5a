/*
 * Lists the bonded Bluetooth devices sorted by name and prints an Order as a plain-text kitchen
 * ticket to one of them. print finds the device by address, opens an RFCOMM socket, writes the
 * text built by kitchenTicket and closes the socket. The socket is closed even when connecting or
 * writing throws, and the IOException still reaches the caller.
 */
package com.eltator.waiter

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import java.io.IOException
import java.util.UUID

/** Prints kitchen tickets to Bluetooth printers already paired in device settings. */
class BluetoothPrinter(private val context: Context) {

    @SuppressLint("MissingPermission")
    private fun getAdapter() =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    /**
     * Returns an empty list when the device has no Bluetooth adapter, so callers need no null
     * check.
     */
    @SuppressLint("MissingPermission")
    fun paired(): List<BluetoothDevice> =
        getAdapter()?.bondedDevices?.sortedBy { it.name } ?: emptyList()

    @SuppressLint("MissingPermission")
    @Throws(IOException::class)
    fun print(address: String, order: Order) {
        // A missing adapter surfaces as IllegalStateException rather than the declared
        // IOException.
        val btAdapter = getAdapter() ?: throw IllegalStateException("Bluetooth unavailable")
        val device = btAdapter.getRemoteDevice(address)
        val socket: BluetoothSocket = device.createRfcommSocketToServiceRecord(SPP_UUID)
        try {
            socket.connect()
            socket.outputStream.use { out ->
                out.write(kitchenTicket(order).toByteArray())
                out.flush()
            }
        } finally {
            socket.close()
        }
    }

    private fun kitchenTicket(order: Order): String = buildString {
        append("KITCHEN ORDER #${order.id}\n")
        append("TABLE ${order.tableNumber}   ${order.waiterName}\n")
        append("--------------------------------\n")
        order.orderItems.forEach {
            append("${it.quantity} x ${it.menuItemName}\n")
            // An instruction line appears only for non-blank instructions, indented under its
            // item.
            if (it.specialInstructions.isNotBlank()) append("  * ${it.specialInstructions}\n")
        }
        if (order.notes.isNotBlank()) append("NOTE: ${order.notes}\n")
        append("\n\n\n\n")
    }

    private companion object {
        /**
         * Standard Serial Port Profile service UUID.
         */
        val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
