package com.oblebex.rider.model

/** The kinds of segment lists a device keeps: its routes and its stages. */
enum class SegmentType { ROUTE, STAGE }
