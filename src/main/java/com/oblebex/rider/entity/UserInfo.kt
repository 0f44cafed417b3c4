package com.oblebex.rider.entity

/**
 * The signed-in account's profile (sex as a SyncInfo.Gender ordinal) and how it can sign in.
 */
data class UserInfo(
    val userId: Long = 0,
    val nickName: String = "",
    val mail: String? = null,
    val isBindMail: Boolean? = null,
    val isPwd: Boolean? = null,
    val isBindGoogleId: Boolean? = null,
    val sex: String? = null,
    val height: Int? = null,
    val weight: Float? = null,
    val ftp: Int? = null,
    val mhr: Int? = null,
    val birthday: String? = null,
    val modifyType: String? = null,
)
