package com.oblebex.rider.entity.event

/** Posted when the older e-mail flow's password reset succeeds; its earlier screens close on it. */
class FindPwdSucceedEvent
