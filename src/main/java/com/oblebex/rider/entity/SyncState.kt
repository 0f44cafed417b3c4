package com.oblebex.rider.entity

/** Where a ride file (or the whole sync) stands between the device and the server. */
enum class SyncState { NOT_SYNCED, PENDING_SYNC, MANUAL_PENDING_SYNC, SYNCING, SYNCED, SYNC_FAIL, DELETED }
