package com.oblebex.rider.entity.event

/** The unit setting (GlobalValue.unitType) changed: distances are to be shown again. */
class UpdateUnitEvent
