package com.oblebex.rider.entity

/** The link state of a device. */
enum class ConnectState { DISCONNECTED, CONNECTING, CONNECTED, CONNECT_FAIL }
