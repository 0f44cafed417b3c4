package com.oblebex.rider.model

/**
 * The signed-in session, held in memory for the running app.
 */
object GlobalValue {
    var userToken: String = ""
    var login: Boolean = false
}
