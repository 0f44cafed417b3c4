package com.oblebex.rider.entity

/** A firmware release: its file (name, address, size), version and what it changes. */
data class FirmwareVersion(
    val name: String,
    val url: String,
    val fileSize: Long,
    val version: String,
    val updateContent: String? = null,
)
