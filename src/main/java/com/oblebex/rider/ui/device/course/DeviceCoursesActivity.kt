package com.oblebex.rider.ui.device.course

import com.oblebex.rider.base.TitleBarActivity

/** The training courses on the device (its title). */
class DeviceCoursesActivity : TitleBarActivity()
