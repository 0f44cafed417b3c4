package com.oblebex.rider.entity

/**
 * The signed-in account's profile and how it can sign in.
 */
data class UserInfo(
    val userId: Long = 0,
    val nickName: String = "",
    val mail: String? = null,
    val isBindMail: Boolean? = null,
    val isPwd: Boolean? = null,
    val isBindGoogleId: Boolean? = null,
)
