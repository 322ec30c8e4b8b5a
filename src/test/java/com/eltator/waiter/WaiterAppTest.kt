/*
 * Drives MainActivity end to end under Robolectric against a fresh StubBackend for each test.
 * Helpers find nodes by text substring, wait up to 10 s for them, scroll them into view and click
 * or type. stub() calls Api directly on the test thread to seed orders or read back what the
 * server holds. The backend rule has order 0 so its address is set before the activity launches.
 */
package com.eltator.waiter

import android.Manifest
import android.bluetooth.BluetoothManager
import android.os.Looper
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextClearance
import androidx.lifecycle.ViewModelProvider
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubBackend

@RunWith(RobolectricTestRunner::class)
class WaiterAppTest {
    @get:Rule(order = 0) val backend = StubBackend()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Builds a new Api and blocks the test thread until the suspend call returns.
     */
    private fun <T> stub(call: suspend Api.() -> T) = runBlocking { Api().call() }
    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * waitForIdle lets pending recomposition finish first; waitUntil throws if the text has not
     * appeared within 10 s.
     */
    private fun see(text: String) { rule.waitForIdle(); rule.waitUntil(10_000) { shown(text) } }
    /**
     * onNodeWithText needs exactly one match, so the text passed must be unique on screen;
     * performScrollTo brings nodes in scrolled rows or the column into view.
     */
    private fun tap(text: String) { see(text); rule.onNodeWithText(text, substring = true).performScrollTo().performClick() }
    /**
     * Matches the field's label exactly and does not wait for it.
     */
    private fun type(field: String, text: String) = rule.onNodeWithText(field).performTextInput(text)
    private fun connect(shop: String) { type("Shop id", shop); tap("Connect") }
    private fun signIn(name: String = "Ana Silva", pin: String = "1234", then: String = "Table 1 ·") {
        // Connects only when the staff picker is not already shown, so after Logout, which keeps
        // the shop, it signs straight in.
        if (!shown("who are you?")) connect("demo")
        tap(name); type("PIN", pin); tap("Sign in"); see(then)
    }
    /**
     * Places an order for one line of menu item 1 on the given table through Api, bypassing the
     * UI.
     */
    private fun orderOnStub(table: Int) = stub { create("demo", table, 1, listOf(CartLine(MenuItem(id = 1))), "") }

    @Test fun connectListsActiveStaff() {
        connect("demo")
        see("Ana Silva")
        assert(shown("Ben Cole") && !shown("Carl Old"))
    }

    @Test fun signInLoadsTheShop() {
        signIn(then = "Table 1 · 4 seats · Available · 0 orders")
        assert(shown("Ground") && shown("Terrace") && !shown("Table 10"))
    }

    @Test fun tablesShowEachFloorAndRefresh() {
        signIn()
        tap("Terrace")
        see("Table 10 · 6 seats")
        assert(!shown("Table 1 ·"))
        tap("Ground")
        orderOnStub(1)
        tap("Refresh")
        see("Table 1 · 4 seats · Occupied · 1 orders")
        orderOnStub(1)
        // Advances the Compose clock past the 5 s poll delay once, so one autoRefresh runs.
        rule.mainClock.advanceTimeBy(6_000)
        see("Table 1 · 4 seats · Occupied · 2 orders")
        val vm = ViewModelProvider(rule.activity)[WaiterViewModel::class.java]
        orderOnStub(1)
        vm.autoRefresh()
        Thread.sleep(1_000)
        vm.refresh()
        // Runs main-looper tasks one at a time until the third order reaches the state, then
        // expects loading still set from the refresh started after autoRefresh.
        while (vm.ui.value.orders.size < 3) shadowOf(Looper.getMainLooper()).runOneTask()
        assert(vm.ui.value.loading)
    }

    @Test fun connectErrorsShowTheirReason() {
        connect("nowhere")
        see("Shop 'nowhere' was not found.")
        rule.onNodeWithText("Shop id").performTextClearance()
        connect("closed")
        see("no active staff accounts exist")
        // Stops the stub server, so the next connect fails with the network message.
        backend.after()
        connect("demo")
        see("Cannot reach the restaurant server")
    }

    @Test fun wrongPinShowsTheServerMessageUntilDismissed() {
        signIn(pin = "9999", then = "Wrong PIN.")
        tap("Dismiss")
        rule.waitForIdle()
        assert(!shown("Wrong PIN."))
    }

    @Test fun orderIsSentWithItsLinesAndTotal() {
        signIn()
        tap("Table 1 ·")
        see("Burger 9.50")
        assert(!shown("Soup"))
        // Checkout starts disabled while the cart is empty.
        rule.onNodeWithText("Checkout").assertIsNotEnabled()
        tap("Add Burger")
        tap("+")
        type("Instructions: Burger", "No onions")
        tap("Drinks")
        tap("Add Lemonade")
        type("Order notes", "Birthday")
        see("3 items")
        // Two Burgers at 9.50 and one Lemonade sum to 22.25 over 3 items.
        see("22.25")
        tap("Checkout")
        see("Order #")
        val order = stub { orders("demo") }.single()
        assertEquals(22.25, order.totalAmount, 0.001)
        assertEquals("Birthday", order.notes)
        // The Lemonade line has no instructions, hence the trailing space.
        assertEquals(listOf("2 Burger No onions", "1 Lemonade "), order.orderItems.map { "${it.quantity} ${it.menuItemName} ${it.specialInstructions}" })
    }

    @Test fun kitchenTicketIsPrintedOnTheChosenPrinter() {
        val adapter = rule.activity.getSystemService(BluetoothManager::class.java)!!.adapter
        val device = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(device).setName("Kitchen printer")
        shadowOf(adapter).setBondedDevices(setOf(device))
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        signIn()
        tap("Printers")
        tap("Kitchen printer")
        tap("Table 1 ·")
        tap("Add Burger")
        type("Instructions: Burger", "Well done")
        type("Order notes", "Rush")
        tap("Checkout")
        see("Order #")
        val id = stub { orders("demo") }.single().id
        val sink = shadowOf(device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).outputStreamSink
        rule.waitUntil(10_000) { sink.available() > 0 }
        // The ticket is compared exactly: header with order id, table and waiter name, a 32-dash
        // rule, each line with its instructions indented below, the note, then trailing newlines.
        val ticket = "KITCHEN ORDER #$id\nTABLE 1   Ana Silva\n${"-".repeat(32)}\n1 x Burger\n  * Well done\nNOTE: Rush\n\n\n\n\n"
        assertEquals(ticket, String(sink.readBytes()))
    }

    @Test fun orderMovesToAnotherTable() {
        orderOnStub(1)
        signIn()
        // Exact text "2" must match a single node, the Move to button for table 2.
        rule.onNodeWithText("2").performClick()
        see("· Table 2 ·")
        // The one active order is now counted on the second listed table and no longer on the
        // first.
        assertEquals(listOf(0, 1, 0), stub { tables("demo") }.map { it.activeOrderCount })
    }

    @Test fun checkoutIsRequested() {
        orderOnStub(1)
        signIn()
        tap("Request checkout")
        // The status string from the server is shown as it is.
        see("CheckoutRequested")
        assertEquals("CheckoutRequested", stub { orders("demo") }.single().status)
    }

    @Test fun logoutKeepsTheShopAndChangeShopLeavesIt() {
        signIn()
        tap("Logout")
        see("who are you?")
        signIn("Ben Cole", "5678")
        // Change shop empties the staff list, so the shop-id form returns.
        tap("Change shop")
        see("Shop id")
        assert(!shown("Ben Cole"))
    }
}
