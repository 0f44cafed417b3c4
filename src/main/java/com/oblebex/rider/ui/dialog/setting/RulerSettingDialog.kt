package com.oblebex.rider.ui.dialog.setting

/** The pickers of a whole number from a range (FTP, maximum heart rate): see the ext package's pick functions. */
class RulerSettingDialog private constructor() {
    companion object
}
