package com.oblebex.rider.entity

/** What the road-book list shows in place of road books. */
enum class EmptyType { NOTHING, LOADING, EMPTY, LOCATION_DENY }

/** The one row of the road-book list while it has no road books to show. */
data class EmptyRoadBook(val type: EmptyType)
