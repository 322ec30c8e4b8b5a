/*
 * Draws the whole waiter screen from WaiterViewModel state in three stages. While the staff list
 * is empty it shows a shop-id form, and while no waiter is signed in it shows a staff and PIN
 * picker. Otherwise it shows the floor, table and active-order lists or, once a table is picked, a
 * menu and cart for that table. Button presses go to the ViewModel, while the picked table, cart,
 * notes, printer list and sending flag live in composition state. After an order is created the
 * cart is cleared and, if a printer address was picked, the order is printed over Bluetooth on the
 * IO dispatcher.
 */
package com.eltator.waiter

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts.RequestPermission
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

val Orange = Color(0xFFE67E22)

@Composable
fun CheckoutLabel(checkoutRequested: Boolean) = Text(if (checkoutRequested) "Sending…" else "Checkout")

@Composable
fun WaiterApp() {
    // viewModel() returns the instance held by the activity, so it outlives recomposition and
    // configuration changes; the test reaches the same instance through
    // ViewModelProvider(activity).
    val vm: WaiterViewModel = viewModel()
    val ui by vm.ui.collectAsState()
    val context = LocalContext.current
    // Remembered so one printer helper is built per composition instead of on every recomposition.
    val printer = remember { BluetoothPrinter(context) }
    val scope = rememberCoroutineScope()
    // Print failures are caught in this composable, so they are held here apart from ui.error;
    // Dismiss clears both.
    var printError by remember { mutableStateOf("") }
    var printers by remember { mutableStateOf(emptyList<BluetoothDevice>()) }
    // Only the chosen printer address is saveable, so it survives activity recreation while the
    // picked table, cart and notes start over empty.
    var printerAddress by rememberSaveable { mutableStateOf("") }
    // Null shows the table lists; a table switches the screen to the menu and cart for it.
    var table by remember { mutableStateOf<Table?>(null) }
    var cart by remember { mutableStateOf(emptyList<CartLine>()) }
    var notes by remember { mutableStateOf("") }
    // True from the Checkout press until the order job completes, whatever its outcome.
    var sending by remember { mutableStateOf(false) }
    // Fills the printer list with paired devices only when the permission is granted; a refusal
    // leaves the list as it was.
    val askBluetooth = rememberLauncherForActivityResult(RequestPermission()) { if (it) printers = printer.paired() }

    Column(Modifier.padding(12.dp).verticalScroll(rememberScrollState())) {
        if (ui.loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        // ui.error wins: the print error shows only while the ViewModel has none. With both set,
        // the ViewModel message is shown, and Dismiss clears both at once.
        val error = ui.error.ifEmpty { printError }
        if (error.isNotEmpty()) Row(verticalAlignment = Alignment.CenterVertically) {
            Text(error, Modifier.weight(1f), color = MaterialTheme.colorScheme.error)
            TextButton({ vm.clearError(); printError = "" }) { Text("Dismiss") }
        }
        val waiter = ui.waiter
        // An empty staff list keeps the shop-id form, so a shop that returns no staff never
        // reaches sign-in.
        if (ui.staffMembers.isEmpty()) {
            // Remembered inside this branch, so the typed id is dropped when the branch leaves
            // composition and the form starts empty after Change shop.
            var shop by remember { mutableStateOf("") }
            OutlinedTextField(shop, { shop = it }, label = { Text("Shop id") })
            Button({ vm.connect(shop) }) { Text("Connect") }
        } else if (waiter == null) {
            var staff by remember { mutableStateOf<Staff?>(null) }
            var pin by remember { mutableStateOf("") }
            Text("Shop ${ui.shop}: who are you?")
            ui.staffMembers.forEach { s -> FilterChip(staff == s, { staff = s }, { Text(s.fullName) }) }
            OutlinedTextField(pin, { pin = it }, label = { Text("PIN") }, visualTransformation = PasswordVisualTransformation())
            // With no chip picked, staff id 0 is sent.
            Button({ vm.login(staff?.id ?: 0, pin) }) { Text("Sign in") }
            TextButton(vm::changeShop) { Text("Change shop") }
        } else {
            // Keyed on the waiter, this polls every 5 s while the branch is shown, is cancelled
            // when it leaves composition, and restarts for a new waiter. The first refresh comes 5
            // s after entry, not at once.
            LaunchedEffect(waiter) { while (true) { delay(5000); vm.autoRefresh() } }
            ScrollRow {
                Text(waiter.fullName)
                TextButton(vm::refresh) { Text("Refresh") }
                // table lives outside this branch, so it is cleared here; otherwise the next
                // sign-in would open straight on the old table.
                TextButton({ table = null; vm.logout() }) { Text("Logout") }
                TextButton({ table = null; vm.changeShop() }) { Text("Change shop") }
            }
            // Local copy so the delegated table value can be smart-cast to non-null in the else
            // branch.
            val open = table
            if (open == null) {
                ScrollRow {
                    TextButton({
                        // From API 31 Bluetooth connect access is a runtime permission, so the
                        // list is filled in the launcher callback; older releases read paired
                        // devices directly.
                        if (Build.VERSION.SDK_INT >= 31) askBluetooth.launch(Manifest.permission.BLUETOOTH_CONNECT)
                        else printers = printer.paired()
                    }) { Text("Printers") }
                    printers.forEach { d -> FilterChip(d.address == printerAddress, { printerAddress = d.address }, { Text("${d.name}") }) }
                }
                var floorId by remember { mutableStateOf(0) }
                // floorId starts at 0; when no floor has that id the first floor is shown.
                // Example: with floors of ids 3 and 7, floor 3 is shown until a chip is tapped and
                // its id stored.
                val floor = ui.floors.find { it.id == floorId } ?: ui.floors.firstOrNull()
                ScrollRow {
                    ui.floors.forEach { f -> FilterChip(f == floor, { floorId = f.id }, { Text(f.name) }) }
                }
                ui.tables.filter { it.floorId == floor?.id }.forEach { t ->
                    TextButton({ table = t }) { Text("Table ${t.tableNumber} · ${t.capacity} seats · ${t.status} · ${t.activeOrderCount} orders") }
                }
                Text("Active orders", style = MaterialTheme.typography.titleMedium)
                ui.orders.forEach { o ->
                    Column(Modifier.padding(vertical = 8.dp)) {
                        // format uses the default locale, so the decimal separator follows the
                        // device locale.
                        Text("Order #${o.id} · Table ${o.tableNumber} · ${o.waiterName} · ${o.status} · %.2f".format(o.totalAmount))
                        o.orderItems.forEach { Text("${it.quantity} x ${it.menuItemName} ${it.specialInstructions}") }
                        ScrollRow {
                            TextButton({ vm.requestCheckout(o.id) }) { Text("Request checkout #${o.id}") }
                            Text("Move to:")
                            // Move targets are every table but the order's current one.
                            ui.tables.filter { it.id != o.tableId }.forEach { t ->
                                TextButton({ vm.move(o.id, t.id) }) { Text("${t.tableNumber}") }
                            }
                        }
                    }
                }
            } else {
                // Replaces the tapped line by identity, not equality: two Add presses for the same
                // item make two equal CartLine values, and === changes only the one touched. Lines
                // whose quantity reaches 0 are dropped, so pressing - on a quantity of 1 removes
                // the line.
                fun change(line: CartLine, new: CartLine) { cart = cart.map { if (it === line) new else it }.filter { it.quantity > 0 } }
                var categoryId by remember { mutableStateOf(0) }
                // Same fallback as floors: an unknown categoryId shows the first category.
                val category = ui.categories.find { it.id == categoryId } ?: ui.categories.firstOrNull()
                TextButton({ table = null }) { Text("Back to tables") }
                Text("Table ${open.tableNumber}", style = MaterialTheme.typography.titleLarge)
                ScrollRow {
                    ui.categories.forEach { c -> FilterChip(c == category, { categoryId = c.id }, { Text(c.name) }) }
                }
                ui.menu.filter { it.categoryId == category?.id }.forEach { m ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("${m.name} %.2f".format(m.price), Modifier.weight(1f))
                        // Each press appends a new line, even for an item already in the cart,
                        // rather than raising an existing quantity.
                        TextButton({ cart = cart + CartLine(m) }) { Text("Add ${m.name}") }
                    }
                }
                cart.forEach { line ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(line.item.name, Modifier.weight(1f))
                        TextButton({ change(line, line.copy(quantity = line.quantity - 1)) }) { Text("-") }
                        Text("${line.quantity}")
                        TextButton({ change(line, line.copy(quantity = line.quantity + 1)) }) { Text("+") }
                    }
                    OutlinedTextField(line.instructions, { change(line, line.copy(instructions = it)) }, label = { Text("Instructions: ${line.item.name}") })
                }
                OutlinedTextField(notes, { notes = it }, label = { Text("Order notes") })
                // Item count and total are summed over all lines. Example: two Burgers at 9.50 and
                // one Lemonade at 3.25 give 3 items and 2 × 9.50 + 3.25 = 22.25.
                MenuOrderCartBar(cart, cart.sumOf { it.quantity }, cart.sumOf { it.item.price * it.quantity }, sending) {
                    // invokeOnCompletion resets this on success, failure or cancellation alike.
                    sending = true
                    // The callback gets the created order; it clears the cart and notes and
                    // returns to the table list before printing starts.
                    vm.order(open.id, cart, notes) { order ->
                        cart = emptyList()
                        notes = ""
                        table = null
                        // Bluetooth socket writes block, so printing runs on the IO dispatcher in
                        // the composition's scope; an exception becomes printError, and the order
                        // stays created.
                        if (printerAddress.isNotEmpty()) scope.launch(Dispatchers.IO) {
                            try { printer.print(printerAddress, order) } catch (e: Exception) { printError = "Printing failed: ${e.message}" }
                        }
                    }.invokeOnCompletion { sending = false }
                }
            }
        }
    }
}

/**
 * Each row gets its own horizontal scroll state, so chips and buttons wider than the screen can be
 * scrolled.
 */
@Composable
private fun ScrollRow(content: @Composable RowScope.() -> Unit) =
    Row(Modifier.horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically, content = content)
