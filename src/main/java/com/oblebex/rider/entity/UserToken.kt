package com.oblebex.rider.entity

/**
 * A session: access_token is what the backend takes on later calls. After a third-party sign-in,
 * isBindMobile tells whether the account has its e-mail yet (no token until it does).
 */
data class UserToken(val access_token: String, val isBindMobile: Boolean? = null)
