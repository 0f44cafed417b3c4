package com.oblebex.rider.ui.activity

import com.oblebex.rider.base.TitleBarActivity

/** The device's ride files (its title). */
class FitRecordListActivity : TitleBarActivity()
