/*
 * Holds the waiter screen's state in one StateFlow and runs each server action through go, which
 * launches it in viewModelScope, manages the loading flag and turns exceptions into an error text.
 * connect keeps the shop's active staff, login signs one of them in, and the order, move and
 * checkout actions each change data on the server and then reload it with loadRestaurantData.
 */
package com.eltator.waiter

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class WaiterViewModel : ViewModel() {
  private val api = Api()
  private val _ui = MutableStateFlow(UiState())
  val ui: StateFlow<UiState> = _ui.asStateFlow()

  fun connect(shop: String) = go {
    val restaurantShop = shop.trim()
    // Inactive accounts are dropped, and an empty result throws so that go shows the message.
    val activeStaff = api.staff(restaurantShop).filter { it.isActive }
    if (activeStaff.isEmpty()) {
      error("Shop found, but no active staff accounts exist. Create a staff member first.")
    }
    _ui.value = _ui.value.copy(shop = restaurantShop, staffMembers = activeStaff)
  }

  fun login(staffId: Int, pin: String) = go {
    val state = _ui.value
    if (state.staffMembers.none { it.id == staffId }) {
      error("Please choose a staff account.")
    }
    val waiter = api.login(state.shop, staffId, pin)
    _ui.value = state.copy(waiter = waiter)
    // The waiter is stored before the data loads, so if loading fails the waiter stays signed in
    // and the error is shown.
    loadRestaurantData(state.shop)
  }

  fun refresh() = go {
    val shop = _ui.value.shop
    if (shop.isNotBlank()) loadRestaurantData(shop)
  }

  fun autoRefresh() {
    // Skips polling while a visible request runs. Otherwise the silent job would set loading back
    // to false as it starts.
    if (_ui.value.loading) return
    // Polling shows no spinner and hides its errors, but go still clears any shown error when the
    // poll starts.
    go(showLoading = false, reportErrors = false) {
      val shop = _ui.value.shop
      if (shop.isNotBlank()) loadRestaurantData(shop)
    }
  }

  private suspend fun loadRestaurantData(shop: String) = coroutineScope {
    val floors = async { api.floors(shop) }
    val categories = async { api.categories(shop) }
    val tables = async { api.tables(shop) }
    val menu = async { api.menu(shop) }
    val orders = async { api.orders(shop) }
    // If any fetch fails, coroutineScope cancels the rest and throws, so the state is either
    // updated with all five lists or left unchanged.
    awaitAll(floors, categories, tables, menu, orders)
    _ui.value = _ui.value.copy(
      floors = floors.await(),
      categories = categories.await(),
      tables = tables.await(),
      menu = menu.await().filter { it.isAvailable },
      orders = orders.await(),
    )
  }

  fun order(table: Int, lines: List<CartLine>, notes: String, done: (Order) -> Unit) = go {
    val state = _ui.value
    val waiter = state.waiter ?: error("Please sign in again.")
    val order = api.create(state.shop, table, waiter.id, lines, notes)
    // The callback runs before the reload, so it gets the new order even if the reload then fails.
    done(order)
    loadRestaurantData(state.shop)
  }

  fun move(order: Int, table: Int) = go { api.move(_ui.value.shop, order, table); loadRestaurantData(_ui.value.shop) }
  fun requestCheckout(order: Int) = go {
    api.requestCheckout(_ui.value.shop, order)
    loadRestaurantData(_ui.value.shop)
  }
  /**
   * The shop and staff list are kept, so the user can sign in again without reconnecting.
   */
  fun logout() { _ui.value = _ui.value.copy(waiter = null, orders = emptyList(), tables = emptyList(), menu = emptyList(), categories = emptyList(), floors = emptyList(), error = "") }
  fun changeShop() {
    _ui.value = UiState()
  }
  fun clearError() { _ui.value = _ui.value.copy(error = "") }

  private fun go(
    showLoading: Boolean = true,
    reportErrors: Boolean = true,
    block: suspend () -> Unit,
  ): Job = viewModelScope.launch {
    // Each call resets the error before its block runs.
    _ui.value = _ui.value.copy(loading = showLoading, error = "")
    // For example, an IOException shows the connection text, error("Please sign in again.") shows
    // that text, and a null message shows "Request failed."
    try { block() } catch (e: Exception) {
      val message =
        if (e is IOException) {
          "Cannot reach the restaurant server. Check your internet connection and try again."
        } else {
          e.message ?: "Request failed."
        }
      if (reportErrors) _ui.value = _ui.value.copy(error = message)
    } finally { if (showLoading) _ui.value = _ui.value.copy(loading = false) }
  }
}
