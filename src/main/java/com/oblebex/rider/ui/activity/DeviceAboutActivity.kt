package com.oblebex.rider.ui.activity

import com.oblebex.rider.base.TitleBarActivity

/** The device's hardware and software (its title). */
class DeviceAboutActivity : TitleBarActivity()
