package com.oblebex.rider.ui.login

import com.oblebex.rider.base.ContextProvider
import com.oblebex.rider.lib_sdk_base.R
import com.oblebex.rider.ui.components.CycEditText

/** What a [CycEditText] shows: its text, hint, kind of input and error tip. */
data class FieldState(val text: String, val hint: String, val style: CycEditText.InputStyle, val error: String?)

fun passwordFieldState(hint: String = ContextProvider.applicationContext.getString(R.string.common_password)) =
    FieldState("", hint, CycEditText.InputStyle.Password, null)

fun verifyCodeFieldState() =
    FieldState("", ContextProvider.applicationContext.getString(R.string.common_verify_code), CycEditText.InputStyle.VerifyCode, null)
