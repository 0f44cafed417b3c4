package com.oblebex.rider.utils

import com.oblebex.rider.base.ContextProvider

/**
 * Preference keys and app-wide settings.
 */
object Constant {
    const val TOKEN = "token"
    const val USER_INFO = "user_info"
    const val CONNECTED_DEVICE = "connected_device"
    const val AUTO_SYNC_FIT_FILE = "auto_sync_fit_file"
    const val USE_SYSTEM_DEFAULT_TIMEZONE = "use_system_default_timezone"
    const val UNIT_TYPE = "unit_type"
    const val FTP = "ftp"
    const val MHR = "mhr"

    /** Preference key of the backend address; unset, the app talks to a server on this machine. */
    const val BASE_URL = "base_url"
    private const val DEFAULT_BASE_URL = "http://127.0.0.1:8080/"

    /** The backend's base URL, read from the settings each time it is needed. */
    val baseUrl: String
        get() = PreferenceUtil.getString(ContextProvider.applicationContext, BASE_URL) ?: DEFAULT_BASE_URL
}
