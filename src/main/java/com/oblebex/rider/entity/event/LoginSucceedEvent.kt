package com.oblebex.rider.entity.event

/** Posted when a session starts; the sign-in screens close on it. */
class LoginSucceedEvent
