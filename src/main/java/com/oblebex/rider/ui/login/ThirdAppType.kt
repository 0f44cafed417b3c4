package com.oblebex.rider.ui.login

/** A third-party account that can sign in or be linked. */
enum class ThirdAppType {
    GOOGLE,
}
