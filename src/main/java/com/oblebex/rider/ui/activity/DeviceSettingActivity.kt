package com.oblebex.rider.ui.activity

import com.oblebex.rider.base.TitleBarActivity

/** The device settings screen (its title). */
class DeviceSettingActivity : TitleBarActivity()
