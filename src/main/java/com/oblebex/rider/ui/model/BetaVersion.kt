package com.oblebex.rider.ui.model

import androidx.annotation.ColorRes
import com.oblebex.rider.R

/**
 * The beta channels a device can be in, by the group type the server gives, with their label and colour.
 */
enum class BetaVersion(val groupType: Int, val version: String, @ColorRes val textColor: Int) {
    ALPHA(1, "Alpha", R.color.beta_alpha),
    BETA(2, "Beta", R.color.beta_beta);

    companion object {
        fun from(groupType: Int): BetaVersion? = entries.firstOrNull { it.groupType == groupType }
    }
}
