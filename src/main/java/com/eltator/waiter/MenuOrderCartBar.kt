/*
 * Shows a cart summary bar with the item count and total on the left and a checkout button on the
 * right; the count comes from cartQuantity, while the button state comes from the cart list.
 */
package com.eltator.waiter

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun MenuOrderCartBar(
    cart: List<CartLine>,
    cartQuantity: Int,
    cartTotal: Double,
    checkoutRequested: Boolean,
    onCheckout: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1f gives the summary all the width the button leaves.
        Column(modifier = Modifier.weight(1f)) {
            // Plural unless quantity is exactly 1: 0 gives "0 items", 1 gives "1 item".
            Text("$cartQuantity item${if (cartQuantity == 1) "" else "s"}", fontWeight = FontWeight.SemiBold)
            // Two decimals, so 12.5 shows as 12.50.
            Text("%.2f".format(cartTotal), color = Orange, style = MaterialTheme.typography.titleLarge)
        }
        // Disabled for an empty cart or once checkout is requested, so a second tap can't call
        // onCheckout again.
        Button(onClick = onCheckout, enabled = cart.isNotEmpty() && !checkoutRequested) {
            CheckoutLabel(checkoutRequested)
        }
    }
}
