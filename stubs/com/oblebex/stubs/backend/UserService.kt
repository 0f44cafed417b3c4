// Part of the backend stand-in (see BackendServer): accounts, sign-in, verification codes mailed to an outbox that
// the person (or test) reads, passwords, e-mail and third-party bindings. Third-party tokens are the ones the
// sign-in stand-ins issue: three dot-separated parts whose middle one is base64url JSON with "sub" and "email".
package com.oblebex.stubs.backend

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID

class Account(val userId: Long, var mail: String?, var password: String?, var googleSub: String? = null) {
    /** The rider's profile fields (sex, height, weight, ftp, mhr, birthday, modifyType), as given. */
    val profile = JsonObject()
}

class UserService(private val server: BackendServer) {
    private class Code(val value: String, val sentAt: Long)
    private class Ticket(val email: String, val purpose: String)

    private val accounts = mutableListOf<Account>()
    private val sessions = mutableMapOf<String, Account>()
    private val codes = mutableMapOf<Pair<String, String>, Code>()
    private val tickets = mutableMapOf<String, Ticket>()
    private val outbox = mutableMapOf<String, MutableList<String>>()
    private val random = SecureRandom()

    /** Time source, in ms; a test may move it on to see codes expire. */
    var clock: () -> Long = System::currentTimeMillis

    /** The codes mailed to [email], oldest first. */
    @Synchronized
    fun codesSentTo(email: String): List<String> = outbox[email].orEmpty().toList()

    @Synchronized
    fun account(email: String): Account? = accounts.find { it.mail == email }

    fun accountOf(token: String?): Account? = token?.let { sessions[it] }

    fun register() = with(server) {
        route("user/login") { login(it.string("account"), it.string("password")) }
        route("user/third/login") { thirdLogin(googleSub(it.string("token"))) }
        route("user/code/send") { sendCode(it.string("email"), it.string("type"), it.account) }
        route("user/code/verify") { call ->
            call.string("email").also { checkCode(it, call.string("type"), call.string("code")) }
                .let { email -> UUID.randomUUID().toString().also { tickets[it] = Ticket(email, call.string("type")) } }
        }
        route("user/register") { call ->
            checkCode(call.string("email"), REGISTER, call.string("code"))
            createAccount(call.string("email"), call.string("password")); null
        }
        route("user/password/reset") { call ->
            checkCode(call.string("email"), FORGET_PASSWORD, call.string("code"))
            existing(call.string("email")).password = call.string("password"); null
        }
        route("user/email/register") { call ->
            useTicket(call.string("uuid"), call.string("email"), REGISTER)
            session(createAccount(call.string("email"), call.string("password")))
        }
        route("user/email/password") { call ->
            useTicket(call.string("uuid"), call.string("email"), FORGET_PASSWORD, RESET_PASSWORD)
            existing(call.string("email")).password = call.string("password"); null
        }
        route("user/email/bind/code") { call ->
            call.signedIn()
            if (account(call.string("email")) != null) throw ApiError(EMAIL_BOUND, "This e-mail is already bound")
            sendCode(call.string("email"), NEW_EMAIL, call.account)
        }
        route("user/email/reset") { call ->
            val me = call.signedIn()
            useTicket(call.string("uuid"), me.mail ?: "", RESET_EMAIL)
            checkCode(call.string("email"), NEW_EMAIL, call.string("code"))
            me.mail = call.string("email")
            sessions.values.removeAll { it === me }; null
        }
        route("user/email/first-bind") { call ->
            val email = call.string("email")
            checkCode(email, BIND_EMAIL, call.string("code"))
            val me = accounts.find { it.googleSub == googleSub(call.string("token")) && it.mail == null }
                ?: throw ApiError(USER_NOT_EXISTS, "No account to bind")
            if (account(email) != null) throw ApiError(ACCOUNT_EXISTS, "This e-mail is already registered")
            me.mail = email
            session(me)
        }
        route("user/third/bind") { call ->
            val me = call.signedIn()
            val sub = googleSub(call.string("token"))
            if (accounts.any { it.googleSub == sub && it !== me }) throw ApiError(GOOGLE_BOUND, "This Google account is bound to another user")
            me.googleSub = sub; null
        }
        route("user/third/unbind") { call -> call.signedIn().googleSub = null; null }
        route("user/info/update") { call ->
            val me = call.signedIn()
            PROFILE.filter { call.body.has(it) && !call.body.get(it).isJsonNull }.forEach { me.profile.add(it, call.body.get(it)) }
            null
        }
        route("user/info") { call ->
            val me = call.signedIn()
            me.profile.entrySet().associate { it.key to it.value } + mapOf(
                "userId" to me.userId, "nickName" to (me.mail?.substringBefore('@') ?: "rider${me.userId}"),
                "mail" to me.mail, "isBindMail" to (me.mail != null), "isPwd" to (me.password != null),
                "isBindGoogleId" to (me.googleSub != null),
            )
        }
    }

    private fun login(email: String, password: String): Map<String, Any> {
        checkFormat(email)
        val account = existing(email)
        if (account.password == null || account.password != password) throw ApiError(WRONG_PASSWORD, "Wrong password")
        return session(account)
    }

    /** An account already linked to this Google user signs in; one without an e-mail must bind one first. */
    private fun thirdLogin(sub: String): Map<String, Any> {
        val account = accounts.find { it.googleSub == sub } ?: Account(nextId(), null, null, sub).also { accounts += it }
        return if (account.mail == null) mapOf("access_token" to "", "isBindMobile" to false)
        else session(account) + ("isBindMobile" to true)
    }

    private fun sendCode(email: String, purpose: String, me: Account?): Any? {
        checkFormat(email)
        when (purpose) {
            REGISTER, BIND_EMAIL -> if (account(email) != null) throw ApiError(ACCOUNT_EXISTS, "This e-mail is already registered")
            FORGET_PASSWORD -> existing(email)
            RESET_PASSWORD, RESET_EMAIL -> if (me == null || me.mail != email) throw ApiError(BackendServer.NOT_SIGNED_IN, "Please sign in again")
            NEW_EMAIL -> {}
            else -> throw ApiError(UNKNOWN_PURPOSE, "Unknown code purpose: $purpose")
        }
        val last = codes[email to purpose]
        if (last != null && clock() - last.sentAt < RESEND_MS) throw ApiError(SEND_FAILED, "Please wait before asking for another code")
        val value = (random.nextInt(900_000) + 100_000).toString()
        codes[email to purpose] = Code(value, clock())
        outbox.getOrPut(email) { mutableListOf() } += value
        println("[backend] mail to $email: your verification code is $value")
        return null
    }

    private fun checkCode(email: String, purpose: String, value: String) {
        val code = codes[email to purpose]
        if (code == null || code.value != value) throw ApiError(WRONG_CODE, "Wrong verification code")
        if (clock() - code.sentAt > CODE_LIFE_MS) throw ApiError(CODE_EXPIRED, "The verification code has expired")
        codes.remove(email to purpose)
    }

    private fun useTicket(uuid: String, email: String, vararg purposes: String) {
        val ticket = tickets[uuid]
        if (ticket == null || ticket.email != email || ticket.purpose !in purposes) throw ApiError(CODE_EXPIRED, "Please verify the e-mail again")
        tickets.remove(uuid)
    }

    private fun createAccount(email: String, password: String): Account {
        if (account(email) != null) throw ApiError(ACCOUNT_EXISTS, "This e-mail is already registered")
        return Account(nextId(), email, password).also { accounts += it }
    }

    private fun existing(email: String) = account(email) ?: throw ApiError(USER_NOT_EXISTS, "This account does not exist")

    private fun checkFormat(email: String) {
        if (!EMAIL.matches(email)) throw ApiError(FORMAT_ERROR, "The e-mail address is not valid")
    }

    private fun session(account: Account): Map<String, Any> =
        mapOf("access_token" to UUID.randomUUID().toString().also { sessions[it] = account })

    private fun nextId() = (accounts.maxOfOrNull { it.userId } ?: 10_000L) + 1

    private fun googleSub(token: String): String {
        val payload = token.split('.').getOrNull(1) ?: throw ApiError(AUTH_FAILED, "Not a third-party token")
        val json = Gson().fromJson(String(Base64.getUrlDecoder().decode(payload)), JsonObject::class.java)
        return json.get("sub")?.asString ?: throw ApiError(AUTH_FAILED, "Not a third-party token")
    }

    companion object {
        private val PROFILE = listOf("sex", "height", "weight", "ftp", "mhr", "birthday", "modifyType")
        const val REGISTER = "REGISTER"
        const val FORGET_PASSWORD = "FORGET_PASSWORD"
        const val RESET_PASSWORD = "RESET_PASSWORD"
        const val RESET_EMAIL = "RESET_EMAIL"
        const val BIND_EMAIL = "BIND_EMAIL"
        private const val NEW_EMAIL = "NEW_EMAIL"

        const val WRONG_CODE = "1003003"
        const val EMAIL_BOUND = "1003009"
        const val CODE_EXPIRED = "1003013"
        const val GOOGLE_BOUND = "1003014"
        const val USER_NOT_EXISTS = "1007001"
        const val WRONG_PASSWORD = "1007002"
        const val ACCOUNT_EXISTS = "1007006"
        const val FORMAT_ERROR = "1007007"
        const val SEND_FAILED = "1009002"
        const val AUTH_FAILED = "1002001"
        const val UNKNOWN_PURPOSE = "1009001"

        private const val RESEND_MS = 60_000L
        private const val CODE_LIFE_MS = 10 * 60_000L
        private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
    }
}
