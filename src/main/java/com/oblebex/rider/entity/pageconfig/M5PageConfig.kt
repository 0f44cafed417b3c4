package com.oblebex.rider.entity.pageconfig

import java.io.Serializable

/** The kinds of page an M5 keeps: those shown while riding, and those of a staged workout. */
enum class M5PageConfigType { OUTDOOR_RIDE, STAGE }

/** One page: its layout (pageType) and the data field ids of its cells in slot order. */
data class WrappedPageGroupConfig(val id: Long = 0, val pageType: Int, val pageIds: MutableList<Int>) : Serializable

/** A page layout that can be chosen, with the page it would give. */
class M5LayoutItem(
    val m5EditPageType: Int,
    val name: String,
    val selectedResId: Int,
    val unSelectedResId: Int,
    val pageConfigData: WrappedPageGroupConfig,
    val isEnable: Boolean = true,
    var isSelected: Boolean = false,
)

/** The device's pages of each kind (M5PageConfigType's name to its pages, in order), as the device keeps them. */
data class M5PageConfig(val pages: Map<String, List<WrappedPageGroupConfig>>) {
    companion object {
        /** The fields a new page starts with, slot by slot. */
        val DEFAULT_IDS = listOf(1, 2, 3, 4, 5, 6, 7, 8, 9, 10)
    }
}
