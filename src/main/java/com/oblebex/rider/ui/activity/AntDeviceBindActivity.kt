package com.oblebex.rider.ui.activity

import com.oblebex.rider.base.TitleBarActivity

/** Binding ANT+ sensors to the device (its title). */
class AntDeviceBindActivity : TitleBarActivity()
