package com.oblebex.rider.ui.dialog.setting

/** The pickers of a value with its unit (body weight): see the ext package's pick functions. */
class PickerValueSettingDialog private constructor() {
    companion object
}
