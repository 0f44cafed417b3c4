package com.oblebex.rider.entity.event

/** Posted when the older e-mail flow's sign-up succeeds; its earlier screens close on it. */
class RegisterSucceedEvent
