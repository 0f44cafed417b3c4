package com.oblebex.rider.entity

/** A ride the server keeps, made from an uploaded ride file; isDelete 1 means the rider deleted it. */
data class Record(val id: Long = 0, val fileName: String = "", val isDelete: Int = 0)
