/*
 * Wraps the shop backend's REST endpoints as suspend functions that return Gson-decoded models.
 * Every public method goes through call, which joins the path to the base URL, tags the request
 * with the shop id header and runs the blocking OkHttp request on the IO dispatcher. Non-success
 * responses become IllegalStateException, with the message taken from extractMessage. One client
 * and one Gson instance are shared by all calls.
 */
package com.eltator.waiter

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The base URL comes from the "waiter.backend" system property unless one is passed in.
 */
class Api(private val baseUrl: String = System.getProperty("waiter.backend", "https://backend.example")) {

    /**
     * The call timeout of 30 seconds caps the whole request, including connect, write and read.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .callTimeout(30, TimeUnit.SECONDS)
        .build()
    private val gson = Gson()
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    private suspend fun call(path: String, shopId: String, method: String = "GET", body: Any? = null): String = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(baseUrl.trimEnd('/') + "/" + path.trimStart('/'))
            .header("X-Shop-Id", shopId)
            .apply {
                // GET sends no body; any other method sends the body as JSON, so a null body is
                // sent as the text "null".
                if (method != "GET") method(method, gson.toJson(body).toRequestBody(jsonMediaType))
            }
            .build()
        // The body is read once here, before the status check, so the same text serves both the
        // error message and the success result.
        client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                throw IllegalStateException(extractMessage(text, response.code))
            }
            text
        }
    }

    // Prefers the server's non-blank "message" field, otherwise falls back to the raw body.
    private fun extractMessage(responseText: String, statusCode: Int): String {
        if (responseText.isBlank()) return "Request failed ($statusCode)."
        // A body that is not a JSON object, or has no usable "message", makes this step yield
        // null, so the raw body is used instead.
        return runCatching {
            JsonParser.parseString(responseText)
                .asJsonObject["message"]
                ?.asString
                ?.takeIf { it.isNotBlank() }
        }.getOrNull() ?: responseText
    }

    /**
     * A TypeToken is needed because the list's element type is erased at runtime.
     */
    suspend fun staff(shopId: String): List<Staff> = gson.fromJson<List<Staff>>(call("api/staffs", shopId), object : TypeToken<List<Staff>>() {}.type)
    suspend fun login(shopId: String, staffId: Int, pinCode: String): Staff = gson.fromJson(call("api/auth/login", shopId, "POST", mapOf("staffId" to staffId, "pinCode" to pinCode)), Staff::class.java)
    suspend fun floors(shopId: String): List<Floor> = gson.fromJson<List<Floor>>(call("api/floors", shopId), object : TypeToken<List<Floor>>() {}.type)
    suspend fun categories(shopId: String): List<Category> = gson.fromJson<List<Category>>(call("api/categories", shopId), object : TypeToken<List<Category>>() {}.type)
    suspend fun tables(shopId: String): List<Table> = gson.fromJson<List<Table>>(call("api/tables", shopId), object : TypeToken<List<Table>>() {}.type)
    suspend fun menu(shopId: String): List<MenuItem> = gson.fromJson<List<MenuItem>>(call("api/menuitems", shopId), object : TypeToken<List<MenuItem>>() {}.type)
    suspend fun orders(shopId: String): List<Order> = gson.fromJson<List<Order>>(call("api/orders/active", shopId), object : TypeToken<List<Order>>() {}.type)

    suspend fun create(shopId: String, tableId: Int, waiterId: Int, lines: List<CartLine>, notes: String): Order {
        // Each cart line becomes one order item carrying its menu item id, quantity and
        // instructions.
        val body = mapOf("tableId" to tableId, "waiterId" to waiterId, "notes" to notes, "orderItems" to lines.map { mapOf("menuItemId" to it.item.id, "quantity" to it.quantity, "specialInstructions" to it.instructions) })
        return gson.fromJson(call("api/orders", shopId, "POST", body), Order::class.java)
    }

    /**
     * The response text is discarded; only failures surface, as exceptions.
     */
    suspend fun move(shopId: String, orderId: Int, tableId: Int) { call("api/orders/$orderId/table", shopId, "PUT", mapOf("tableId" to tableId)) }
    suspend fun requestCheckout(shopId: String, orderId: Int) { call("api/orders/$orderId/status", shopId, "PUT", mapOf("status" to "CheckoutRequested")) }
}
