// Stand-in for the Fentato backend (in-memory, for local runs and tests): serves the REST routes under
// api/v1/... and the WebSocket api/v1/ws that the app calls, on 127.0.0.1. Nothing is persisted.
package com.fentato.backend

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.path
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.util.AttributeKey
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/** An error reply: [status] with the body {"detail": message}. */
class Fail(val status: Int, message: String) : Exception(message)
fun fail(status: Int, detail: String): Nothing = throw Fail(status, detail)

/** A reply with a status other than 200 (null body: no content). */
class Reply(val status: HttpStatusCode, val body: JsonElement?)

private val TS = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSSSSS'Z'").withZone(ZoneOffset.UTC)
fun now(): String = TS.format(Instant.now())
fun newId() = UUID.randomUUID().toString()
private val rnd = SecureRandom()
fun randomBytes(n: Int) = ByteArray(n).also(rnd::nextBytes)
fun token(): String = Base64.getUrlEncoder().withoutPadding().encodeToString(randomBytes(32))
fun hash(pw: String, salt: ByteArray): ByteArray = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
    .generateSecret(PBEKeySpec(pw.toCharArray(), salt, 20_000, 256)).encoded
private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")

fun j(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Collection<*> -> JsonArray(v.map(::j))
    else -> error("not JSON: $v")
}
fun obj(vararg p: Pair<String, Any?>) = JsonObject(p.associate { it.first to j(it.second) })

fun JsonObject.so(k: String): String? = (this[k] as? JsonPrimitive)?.takeIf { it.isString }?.content
fun JsonObject.s(k: String): String = so(k) ?: fail(422, "$k is required")
fun JsonObject.io(k: String): Int? = (this[k] as? JsonPrimitive)?.takeIf { !it.isString }?.intOrNull

class User(val id: String, val email: String, val salt: ByteArray, val hash: ByteArray, val createdAt: String) {
    fun public() = obj("id" to id, "email" to email)
}

class Device(val id: String, val user: User, val name: String, val platform: String, val ident: String) {
    val createdAt = now()
    var active = true
    var lastSeen: String? = null
    var sip: JsonObject? = null
    var keys: JsonObject? = null
    var keyVersion = 0
    val prekeys = LinkedHashMap<Int, String>()
    val push = HashSet<String>()
    fun json() = obj("id" to id, "name" to name, "platform" to platform, "device_identifier" to ident,
        "is_active" to active, "created_at" to createdAt, "last_seen_at" to lastSeen)
}

class Access(val dev: Device, val expires: Long)
class Member(val user: User, var role: String, var joinedAt: String, var readSeq: Long) {
    var leftAt: String? = null
    fun json() = obj("user_id" to user.id, "email" to user.email, "role" to role, "joined_at" to joinedAt, "left_at" to leftAt)
}
class Msg(val id: String, val seq: Long, val convId: String, val user: User, val dev: String, val cmid: String,
          val ciphertext: String, val version: Int) {
    val createdAt = now()
    fun json() = obj("id" to id, "conversation_id" to convId, "sender_device_id" to dev, "client_message_id" to cmid,
        "ciphertext" to ciphertext, "encryption_version" to version, "sender_user_id" to user.id,
        "created_at" to createdAt, "deleted_at" to null)
}
class Conv(val id: String, val type: String, var name: String?) {
    val createdAt = now()
    var updatedAt = createdAt
    val members = LinkedHashMap<String, Member>()
    val msgs = ArrayList<Msg>()
    fun has(u: User) = members[u.id]?.let { it.leftAt == null } == true
    fun current() = members.values.filter { it.leftAt == null }
    fun lastSeq() = msgs.lastOrNull()?.seq ?: 0
    fun json(me: User) = obj("id" to id, "type" to type, "name" to name,
        "peer" to if (type == "direct") members.values.first { it.user != me }.user.public() else null,
        "unread_count" to members[me.id]!!.readSeq.let { r -> msgs.count { it.seq > r && it.user != me } },
        "created_at" to createdAt, "updated_at" to updatedAt)
}

/** One request: its JSON body, the caller's device (null on open routes), and work to do after the lock. */
class Ctx(val call: ApplicationCall, val body: JsonObject, private val device: Device?) {
    val dev get() = device!!
    val me get() = dev.user
    val later = ArrayList<suspend () -> Unit>()
    fun p(name: String) = call.parameters[name]!!
    fun q(name: String) = call.request.queryParameters[name]
}

class Backend(private val accessTtlSeconds: Long) {
    private val users = LinkedHashMap<String, User>()
    private val byEmail = HashMap<String, User>()
    private val devices = LinkedHashMap<String, Device>()
    private val access = HashMap<String, Access>()
    private val refresh = HashMap<String, Device>()
    private val convs = LinkedHashMap<String, Conv>()
    private val sockets = ArrayList<Pair<Device, DefaultWebSocketServerSession>>()
    private var seq = 0L
    private var nextExtension = 20000

    private fun auth(token: String?): Device {
        val a = token?.let { access[it] } ?: fail(401, "not authenticated")
        if (a.expires < System.currentTimeMillis() || !a.dev.active) {
            access.remove(token); fail(401, "token expired")
        }
        return a.dev.also { it.lastSeen = now() }
    }

    private fun issue(d: Device) = obj(
        "access_token" to token().also { access[it] = Access(d, System.currentTimeMillis() + accessTtlSeconds * 1000) },
        "refresh_token" to token().also { refresh[it] = d })

    private fun addDevice(u: User, name: String, platform: String, ident: String) =
        Device(newId(), u, name, platform, ident).also { devices[it.id] = it }

    private fun Ctx.own(id: String) = devices[id]?.takeIf { it.user == me } ?: fail(404, "device not found")
    private fun conv(id: String) = convs[id] ?: fail(404, "conversation not found")
    private fun Ctx.member(c: Conv) = c.members[me.id]?.takeIf { c.has(me) } ?: fail(403, "not a member")
    private fun Ctx.admin(c: Conv) = member(c).also { if (it.role != "admin") fail(403, "admins only") }
    private fun user(id: String) = users[id] ?: fail(404, "user not found")
    private fun join(c: Conv, u: User, role: String) = c.members.getOrPut(u.id) { Member(u, role, now(), c.lastSeq()) }
        .also { if (it.leftAt != null) { it.leftAt = null; it.joinedAt = now(); it.role = role; it.readSeq = c.lastSeq() } }

    /** Queues [type] for every socket of every current member of [c] (taken now, before any change). */
    private fun Ctx.emit(c: Conv, type: String, vararg p: Pair<String, Any?>) {
        val to = c.current().map { it.user }
        val text = obj("type" to type, "conversation_id" to c.id, *p).toString()
        val targets = sockets.filter { it.first.user in to }.map { it.second }
        later.add { targets.forEach { runCatching { it.outgoing.send(Frame.Text(text)) } } }
    }

    private fun Route.api(method: HttpMethod, path: String, open: Boolean = false, h: Ctx.() -> Any?) =
        route(path, method) {
            handle {
                val reply = try {
                    // A request without Content-Length or Transfer-Encoding has no body (never wait for one).
                    val h = call.request.headers
                    val text = if (h[HttpHeaders.ContentLength] == null && h[HttpHeaders.TransferEncoding] == null) ""
                    else call.receiveText()
                    val body = if (text.isBlank()) JsonObject(emptyMap())
                    else Json.parseToJsonElement(text) as? JsonObject ?: fail(422, "body must be a JSON object")
                    val bearer = call.request.headers["Authorization"]?.removePrefix("Bearer ")?.trim()
                    val ctx: Ctx
                    val r = synchronized(this@Backend) {
                        ctx = Ctx(call, body, if (open) null else auth(bearer))
                        ctx.h()
                    }
                    ctx.later.forEach { it() }
                    when (r) {
                        is Reply -> r
                        is JsonElement -> Reply(HttpStatusCode.OK, r)
                        else -> Reply(HttpStatusCode.NoContent, null)
                    }
                } catch (e: Fail) {
                    Reply(HttpStatusCode.fromValue(e.status), obj("detail" to e.message))
                } catch (e: SerializationException) {
                    Reply(HttpStatusCode.UnprocessableEntity, obj("detail" to "malformed JSON"))
                }
                if (reply.body == null) call.respond(reply.status)
                else call.respondText(reply.body.toString(), ContentType.Application.Json, reply.status)
            }
        }

    fun install(app: Application) = app.run {
        install(WebSockets)
        val wsDevice = AttributeKey<Device>("device")
        // The socket is refused (401) before the upgrade when the token or device_id is not valid.
        intercept(ApplicationCallPipeline.Plugins) {
            if (context.request.path() != "/api/v1/ws") return@intercept
            val q = context.request.queryParameters
            val d = synchronized(this@Backend) {
                runCatching { auth(q["token"]) }.getOrNull()
                    ?.takeIf { d -> q["device_id"].let { it == null || it == d.id || it == d.ident } }
            }
            if (d == null) {
                context.respondText(obj("detail" to "not authenticated").toString(), ContentType.Application.Json,
                    HttpStatusCode.Unauthorized)
                finish()
            } else context.attributes.put(wsDevice, d)
        }
        routing {
            webSocket("/api/v1/ws") {
                val d = call.attributes[wsDevice]
                send(Frame.Text(obj("type" to "connected").toString()))
                synchronized(this@Backend) { sockets += d to this }
                try {
                    for (f in incoming) if (f is Frame.Text && f.readText() == "ping") send(Frame.Text("pong"))
                } finally {
                    synchronized(this@Backend) { sockets.removeIf { it.second === this } }
                }
            }
            routes()
        }
    }

    private fun Route.routes() {
        val get = HttpMethod.Get; val post = HttpMethod.Post; val put = HttpMethod.Put
        val patch = HttpMethod.Patch; val delete = HttpMethod.Delete
        val v1 = "/api/v1"

        // ---- auth and users
        api(post, "$v1/auth/register", open = true) {
            val email = body.s("email").trim().lowercase()
            val pw = body.s("password")
            val d = body["device"] as? JsonObject ?: fail(422, "device is required")
            val (name, platform, ident) = listOf(d.s("name"), d.s("platform"), d.s("device_identifier"))
            if (!EMAIL.matches(email)) fail(422, "not a valid email")
            if (pw.length < 8) fail(422, "password must have at least 8 characters")
            if (email in byEmail) fail(409, "email already registered")
            val salt = randomBytes(16)
            val u = User(newId(), email, salt, hash(pw, salt), now()).also { users[it.id] = it; byEmail[email] = it }
            Reply(HttpStatusCode.Created, issue(addDevice(u, name, platform, ident)))
        }
        api(post, "$v1/auth/login", open = true) {
            val u = byEmail[body.s("email").trim().lowercase()]
            val pw = body.s("password")
            val ident = body.s("device_identifier")
            if (u == null || !MessageDigest.isEqual(hash(pw, u.salt), u.hash)) fail(401, "invalid email or password")
            issue(devices.values.firstOrNull { it.user == u && it.active && it.ident == ident }
                ?: addDevice(u, "Unknown device", "unknown", ident))
        }
        api(post, "$v1/auth/refresh", open = true) {
            val d = refresh.remove(body.s("refresh_token"))?.takeIf { it.active } ?: fail(401, "invalid refresh token")
            issue(d)
        }
        api(post, "$v1/auth/logout") {
            body.so("refresh_token")?.let { t -> if (refresh[t]?.user == me) refresh.remove(t) }
            null
        }
        api(get, "$v1/users/me") {
            obj("id" to me.id, "email" to me.email, "email_verified" to false, "is_active" to true, "created_at" to me.createdAt)
        }
        api(get, "$v1/users/search") {
            val term = (q("q") ?: "").trim().lowercase()
            val limit = (q("limit")?.toIntOrNull() ?: 20).coerceIn(1, 100)
            j(users.values.filter { it != me && term in it.email }.take(limit).map { it.public() })
        }

        // ---- devices and SIP
        api(get, "$v1/devices") { j(devices.values.filter { it.user == me }.map { it.json() }) }
        api(post, "$v1/devices") {
            val (name, platform, ident) = listOf(body.s("name"), body.s("platform"), body.s("device_identifier"))
            if (devices.values.any { it.user == me && it.active && it.ident == ident }) fail(409, "device already registered")
            Reply(HttpStatusCode.Created, addDevice(me, name, platform, ident).json())
        }
        api(get, "$v1/devices/{id}") { own(p("id")).json() }
        api(delete, "$v1/devices/{id}") {
            val d = own(p("id"))
            d.active = false
            access.values.removeIf { it.dev == d }
            refresh.values.removeIf { it == d }
            val gone = sockets.filter { it.first == d }.map { it.second }
            later.add { gone.forEach { runCatching { it.close() } } }
            null
        }
        api(get, "$v1/devices/{id}/sip") {
            val d = own(p("id"))
            d.sip ?: run {
                if (nextExtension > 29999) fail(503, "no free extension")
                val ext = (nextExtension++).toString()
                obj("extension" to ext, "username" to ext, "sip_password" to token().take(20), "sip_host" to "127.0.0.1",
                    "sip_port" to 5060, "sip_transport" to "udp").also { d.sip = it }
            }
        }

        // ---- crypto
        api(put, "$v1/devices/{id}/crypto") {
            val d = own(p("id"))
            d.keys = obj("key_version" to ++d.keyVersion, "identity_public_key" to body.s("identity_public_key"),
                "signed_prekey" to body.so("signed_prekey"), "key_signature" to body.so("key_signature"),
                "registration_id" to body.io("registration_id"), "created_at" to now())
            null
        }
        api(post, "$v1/devices/{id}/prekeys") {
            val d = own(p("id"))
            val items = (body["prekeys"] as? JsonArray ?: fail(422, "prekeys is required")).map {
                val o = it as? JsonObject ?: fail(422, "prekey must be an object")
                (o.io("prekey_id") ?: fail(422, "prekey_id is required")) to o.s("public_key")
            }
            d.prekeys.putAll(items)
            obj("device_id" to d.id, "count" to d.prekeys.size)
        }
        api(get, "$v1/devices/{id}/prekeys/random") {
            val d = devices[p("id")]?.takeIf { it.active } ?: fail(404, "device not found")
            val id = d.prekeys.keys.randomOrNull() ?: fail(404, "no prekeys left")
            obj("device_id" to d.id, "prekey_id" to id, "public_key" to d.prekeys.remove(id))
        }
        api(get, "$v1/users/{user_id}/crypto") {
            val u = user(p("user_id"))
            obj("user_id" to u.id, "items" to devices.values.filter { it.user == u && it.active && it.keys != null }
                .map { JsonObject(it.keys!! + mapOf("device_id" to j(it.id), "device_name" to j(it.name))) })
        }

        // ---- conversations
        api(get, "$v1/conversations") {
            obj("items" to convs.values.filter { it.has(me) }
                .sortedByDescending { it.updatedAt }.map { it.json(me) })
        }
        api(post, "$v1/conversations/direct") {
            val other = user(body.s("user_id"))
            if (other == me) fail(422, "cannot start a chat with yourself")
            convs.values.firstOrNull { it.type == "direct" && me.id in it.members && other.id in it.members }
                ?.let { c -> c.members.values.forEach { join(c, it.user, "member") }; c.json(me) }
                ?: Conv(newId(), "direct", null).let { c ->
                    convs[c.id] = c; join(c, me, "member"); join(c, other, "member")
                    Reply(HttpStatusCode.Created, c.json(me))
                }
        }
        api(post, "$v1/conversations/group") {
            val name = body.s("name").trim().ifEmpty { fail(422, "name is required") }
            val ids = (body["member_ids"] as? JsonArray ?: fail(422, "member_ids is required"))
                .map { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content ?: fail(422, "member_ids must be ids") }
            val others = ids.distinct().filter { it != me.id }.map { user(it) }
            val c = Conv(newId(), "group", name).also { convs[it.id] = it }
            join(c, me, "admin")
            others.forEach { join(c, it, "member") }
            Reply(HttpStatusCode.Created, c.json(me))
        }
        api(get, "$v1/conversations/{id}") { conv(p("id")).also { member(it) }.json(me) }
        api(patch, "$v1/conversations/{id}") {
            val c = conv(p("id"))
            admin(c)
            if (c.type != "group") fail(400, "only groups have a name")
            c.name = body.so("name")?.trim()?.ifEmpty { null } ?: fail(422, "name is required")
            c.updatedAt = now()
            emit(c, "conversation.updated", "name" to c.name)
            c.json(me)
        }
        api(delete, "$v1/conversations/{id}") {
            val c = conv(p("id"))
            val m = member(c)
            emit(c, "conversation.member_removed", "user_id" to me.id)
            m.leftAt = now()
            null
        }
        api(get, "$v1/conversations/{id}/members") {
            val c = conv(p("id")).also { member(it) }
            obj("items" to c.members.values.map { it.json() })
        }
        api(post, "$v1/conversations/{id}/members") {
            val c = conv(p("id"))
            admin(c)
            val u = user(body.s("user_id"))
            if (c.has(u)) fail(409, "already a member")
            val m = join(c, u, "member")
            emit(c, "conversation.member_added", "user_id" to u.id)
            Reply(HttpStatusCode.Created, m.json())
        }
        api(delete, "$v1/conversations/{id}/members/{user_id}") {
            val c = conv(p("id"))
            admin(c)
            val m = c.members[p("user_id")]?.takeIf { it.leftAt == null } ?: fail(404, "not a member")
            emit(c, "conversation.member_removed", "user_id" to m.user.id)
            m.leftAt = now()
            null
        }

        // ---- messages
        api(get, "$v1/conversations/{id}/messages") {
            val c = conv(p("id")).also { member(it) }
            val limit = (q("limit")?.let { it.toIntOrNull() ?: fail(422, "limit must be a number") } ?: 50).coerceIn(1, 200)
            val end = q("before")?.let { b -> c.msgs.indexOfFirst { it.id == b }.takeIf { it >= 0 } ?: fail(404, "message not found") }
                ?: c.msgs.size
            val page = c.msgs.subList(maxOf(0, end - limit), end)
            obj("items" to page.map { it.json() }, "next_before" to if (end > limit) page.first().id else null)
        }
        api(post, "$v1/conversations/{id}/messages") {
            val c = conv(p("id"))
            member(c)
            val cmid = body.s("client_message_id")
            c.msgs.firstOrNull { it.cmid == cmid }?.let { return@api it.json() }
            val sd = body.s("sender_device_id")
            val dev = devices.values.firstOrNull { it.user == me && it.active && (it.id == sd || it.ident == sd) }
                ?: fail(422, "sender_device_id is not one of your devices")
            val m = Msg(newId(), ++seq, c.id, me, dev.id, cmid, body.s("ciphertext"), body.io("encryption_version") ?: 1)
            c.msgs += m
            c.updatedAt = m.createdAt
            emit(c, "message.created", "message_id" to m.id, "sender_user_id" to me.id, "sender_device_id" to dev.id)
            Reply(HttpStatusCode.Created, m.json())
        }
        api(post, "$v1/conversations/{id}/read") {
            val c = conv(p("id"))
            val m = member(c)
            val id = body.s("message_id")
            val msg = c.msgs.firstOrNull { it.id == id } ?: fail(404, "message not found")
            m.readSeq = maxOf(m.readSeq, msg.seq)
            emit(c, "read.updated", "user_id" to me.id, "message_id" to id)
            obj("conversation_id" to c.id, "message_id" to id, "updated_at" to now())
        }

        // ---- push
        api(put, "$v1/push/token") {
            val d = own(body.s("device_id"))
            val t = body.s("token")
            devices.values.forEach { it.push.remove(t) }
            d.push += t
            null
        }
        api(delete, "$v1/push/token") {
            own(body.s("device_id")).push.remove(body.s("token"))
            null
        }
    }
}

fun main(args: Array<String>) {
    fun opt(name: String) = args.indexOf(name).takeIf { it >= 0 }?.let { args.getOrNull(it + 1) ?: error("$name needs a value") }
    val port = opt("--port")?.toInt() ?: 8080
    val backend = Backend(opt("--access-ttl")?.toLong() ?: 3600)
    val server = embeddedServer(CIO, port = port, host = "127.0.0.1") { backend.install(this) }
    Runtime.getRuntime().addShutdownHook(Thread { server.stop(100, 1000) })
    server.start(wait = false)
    println("fentato backend listening on 127.0.0.1:$port")
    System.out.flush()
    Thread.currentThread().join()
}
