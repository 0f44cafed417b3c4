package com.oblebex.rider.model

/**
 * Rider settings to copy to the account or to the device; a null field is left as it is.
 */
data class SyncInfo(
    val gender: Gender? = null,
    val height: Int? = null,
    val weight: Float? = null,
    val ftp: Int? = null,
    val mhr: Int? = null,
    val birth: Birth? = null,
) {
    enum class Gender { FEMALE, MALE }

    /** A birth date, yyyy-MM-dd. */
    data class Birth(private val date: String) {
        fun getDate(): String = date
    }
}
