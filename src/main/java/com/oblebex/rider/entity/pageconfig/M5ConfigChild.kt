package com.oblebex.rider.entity.pageconfig

import com.squareup.moshi.JsonClass

// 页面子配置信息
@JsonClass(generateAdapter = true)
data class M5ConfigChild(
    // 类型
    val configType: Int,

    val title: String = "",
    val titleEn: String = "",
    // 标题的简写
    val titleShort: String = "",
    val text: String = "",
    val textEn: String = "",
    val unit: String = "",
    val unitEn: String = "",
    val imgName: String = "",
    val imgNameEn: String = "",
    val img31: String = "",
    val img31En: String = "",
    val img51: String = "",
    val img51En: String = "",
    val img52: String = "",
    val img52En: String = "",
    val img53: String = "",
    val img53En: String = "",
    val img54: String = "",
    val img54En: String = "",
    // 配置命令
    val cmdId: Int,
    // 默认选中
    var isSelected: Boolean = false,

    // 是否可用
    var isEnable: Boolean = true
)
