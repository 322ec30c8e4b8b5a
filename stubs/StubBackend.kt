// Stand-in for the restaurant's REST backend (tests and start): serves Api's calls on 127.0.0.1 from
// stubs/seed.json, state in memory. As a JUnit rule it starts first and points Api at itself.
package stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.junit.rules.ExternalResource

class StubBackend : ExternalResource() {
    private class Failure(val code: Int, message: String) : Exception(message)
    private fun fail(code: Int, message: String): Nothing = throw Failure(code, message)

    private val shops = JsonParser.parseString(File("stubs/seed.json").readText()).asJsonObject
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private var nextId = 1

    override fun before() {
        server.createContext("/") { ex ->
            val (code, answer) = try {
                val body = JsonParser.parseString(ex.requestBody.reader().readText().ifBlank { "{}" }).asJsonObject
                200 to answer("${ex.requestMethod} ${ex.requestURI.path.trim('/')}", ex.requestHeaders.getFirst("X-Shop-Id"), body)
            } catch (e: Failure) {
                e.code to mapOf("message" to e.message)
            }
            val bytes = Gson().toJson(answer).toByteArray()
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        System.setProperty("waiter.backend", "http://127.0.0.1:${server.address.port}")
    }

    public override fun after() = server.stop(0)

    private fun answer(call: String, shopId: String?, body: JsonObject): Any {
        val shop = shops[shopId.orEmpty()]?.asJsonObject ?: fail(404, "Shop '$shopId' was not found.")
        fun list(name: String) = shop[name].asJsonArray.map { it.asJsonObject }
        fun find(name: String, id: Int) = list(name).find { it["id"].asInt == id } ?: fail(404, "No $name with id $id.")
        val active = list("orders").filter { it["status"].asString != "Paid" }
        val change = Regex("PUT api/orders/(\\d+)/(table|status)").matchEntire(call)
        return when {
            call == "GET api/staffs" -> list("staffs")
            call == "POST api/auth/login" -> find("staffs", body["staffId"].asInt)
                .takeIf { it["pinCode"].asString == body["pinCode"].asString }
                ?: fail(401, "Wrong PIN.")
            call == "GET api/floors" -> list("floors")
            call == "GET api/categories" -> list("categories").map { c ->
                c.deepCopy().apply { addProperty("menuItemCount", list("menuitems").count { it["categoryId"] == c["id"] }) }
            }
            call == "GET api/tables" -> list("tables").map { t ->
                val count = active.count { it["tableId"] == t["id"] }
                t.deepCopy().apply {
                    add("floorName", find("floors", t["floorId"].asInt)["name"])
                    addProperty("activeOrderCount", count)
                    addProperty("status", if (count > 0) "Occupied" else "Available")
                }
            }
            call == "GET api/menuitems" -> list("menuitems").map { m ->
                m.deepCopy().apply { add("categoryName", find("categories", m["categoryId"].asInt)["name"]) }
            }
            call == "GET api/orders/active" -> active
            call == "POST api/orders" -> body.apply {
                val table = find("tables", body["tableId"].asInt)
                val items = body["orderItems"].asJsonArray.onEach { line ->
                    val item = find("menuitems", (line as JsonObject)["menuItemId"].asInt)
                    line.addProperty("id", nextId++)
                    line.add("menuItemName", item["name"])
                    line.add("unitPrice", item["price"])
                    line.addProperty("subtotal", line["quantity"].asInt * item["price"].asDouble)
                }
                addProperty("id", nextId++)
                add("tableNumber", table["tableNumber"])
                add("waiterName", find("staffs", body["waiterId"].asInt)["fullName"])
                addProperty("status", "Pending")
                addProperty("totalAmount", items.sumOf { it.asJsonObject["subtotal"].asDouble })
                shop["orders"].asJsonArray.add(this)
            }
            change != null -> {
                val order = find("orders", change.groupValues[1].toInt())
                if (change.groupValues[2] == "status") {
                    order.add("status", body["status"])
                } else {
                    val table = find("tables", body["tableId"].asInt)
                    order.add("tableId", table["id"])
                    order.add("tableNumber", table["tableNumber"])
                }
                order
            }
            else -> fail(404, "No such call: $call")
        }
    }
}
