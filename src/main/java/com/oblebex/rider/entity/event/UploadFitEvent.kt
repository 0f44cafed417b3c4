package com.oblebex.rider.entity.event

/** Posted when a ride file of that month has been uploaded. */
class UploadFitEvent(val year: Int, val month: Int)
