// Part of the sign-in stand-ins: the tokens they issue for an account, in the three-part shape of an ID token
// (unsigned: header.payload.), whose payload the backend stand-in reads.
package com.oblebex.stubs.signin

import org.json.JSONObject
import java.util.Base64
import java.util.UUID

internal object IdToken {
    fun issue(issuer: String, email: String, audience: String, nonce: String?): String {
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val header = JSONObject().put("alg", "none").toString()
        val payload = JSONObject().put("iss", issuer).put("aud", audience).put("email", email)
            .put("sub", UUID.nameUUIDFromBytes("$issuer/$email".toByteArray()).toString())
            .apply { if (nonce != null) put("nonce", nonce) }.toString()
        return encoder.encodeToString(header.toByteArray()) + "." + encoder.encodeToString(payload.toByteArray()) + "."
    }
}
