package com.oblebex.rider.ui.device.setting

import com.oblebex.rider.base.TitleBarActivity

/** The device's other settings (its title). */
class OtherSettingActivity : TitleBarActivity()
