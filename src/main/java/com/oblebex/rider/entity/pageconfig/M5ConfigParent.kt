package com.oblebex.rider.entity.pageconfig

import com.squareup.moshi.JsonClass

/** A group of the data fields an M5 page can show (the catalog is a list of these). */
@JsonClass(generateAdapter = true)
data class M5ConfigParent(val groupId: Int, val children: List<M5ConfigChild>)
