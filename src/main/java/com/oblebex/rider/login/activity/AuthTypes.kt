package com.oblebex.rider.login.activity

/** What an AuthActivity is opened for; its ordinal travels in the intent. */
enum class AuthType { LOGIN, SIGN_UP, BIND_EMAIL, FORGET_PASSWORD, RESET_EMAIL, RESET_PASSWORD }

/** The purpose a verification code is sent and checked for. */
enum class EmailVerifyType { REGISTER, FORGET_PASSWORD, RESET_PASSWORD, RESET_EMAIL, BIND_EMAIL }

/** The page an EmailCodeFragment shows. */
enum class PageType { SIGN_UP, VERITY_EMAIL, BIND_EMAIL }
