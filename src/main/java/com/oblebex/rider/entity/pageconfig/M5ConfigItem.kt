package com.oblebex.rider.entity.pageconfig

/**
 * One cell of a page: its data field (group and id), how many of the two columns it spans and its height in dp,
 * whether it may be changed, and showStatus (0 normal, 1 shaking while another cell is picked, 2 picked for editing).
 */
open class M5ConfigItemBase(
    val parentId: Int,
    val childId: Int,
    val column: Int = 1,
    val itemHeight: Float,
    val isEnable: Boolean = true,
) {
    var showStatus: Int = 0
}

/** A cell that shows a field's title with its unit, and a sample value. */
class M5ConfigItemText(
    parentId: Int,
    childId: Int,
    column: Int,
    itemHeight: Float,
    isEnable: Boolean,
    val titleUnit: String,
    val text: String,
    val height: Float,
) : M5ConfigItemBase(parentId, childId, column, itemHeight, isEnable)

/** A cell that shows a field as a picture (a drawable's name). */
class M5ConfigItemImg(
    parentId: Int,
    childId: Int,
    column: Int,
    itemHeight: Float,
    isEnable: Boolean,
    val imgName: String,
    val height: Float,
) : M5ConfigItemBase(parentId, childId, column, itemHeight, isEnable)

/** The device's status bar above the cells of a page. */
class M5StatusBarItem
