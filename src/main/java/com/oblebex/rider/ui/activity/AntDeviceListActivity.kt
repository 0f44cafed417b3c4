package com.oblebex.rider.ui.activity

import com.oblebex.rider.base.TitleBarActivity

/** The screen of the ANT+ sensors paired with the device (its title). */
class AntDeviceListActivity : TitleBarActivity()
