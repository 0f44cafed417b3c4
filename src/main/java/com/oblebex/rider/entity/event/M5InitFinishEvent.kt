package com.oblebex.rider.entity.event

/** Posted when an M5/M7 has taken the app's unified info after connecting. */
class M5InitFinishEvent
