/*
 * Builds the FieldState for an email input, defaulting to empty text, no autocomplete, the
 * localized email-address hint and no error.
 */
package com.oblebex.rider.login.activity

import com.oblebex.rider.base.ContextProvider
import com.oblebex.rider.lib_sdk_base.R
import com.oblebex.rider.ui.components.CycEditText
import com.oblebex.rider.ui.login.FieldState

fun emailFieldState(
    text: String = "",
    autoComplete: Boolean = false,
    hint: String = ContextProvider.applicationContext.getString(R.string.common_email_address),
    error: String? = null
) = FieldState(text, hint, CycEditText.InputStyle.Email(autoComplete), error)
