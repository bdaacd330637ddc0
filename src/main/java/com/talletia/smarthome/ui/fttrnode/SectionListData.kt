/*
 * Holds one selectable area, with its pinyin and one-letter index header computed once from
 * areaName at construction.
 */
package com.talletia.smarthome.ui.fttrnode

import com.github.promeg.pinyinhelper.Pinyin

class SectionListData(
    var scpDomain: String,
    var areaCode: String,
    var areaName: String,
    var certificateType: String?
) {
    var pinyin: String = Pinyin.toPinyin(areaName, "")

    val headerWord: String

    init {
        // 修正“重庆”的拼音
        if (pinyin.contains("ZHONGQING")) {
            pinyin = pinyin.replace("ZHONGQING", "CHONGQING")
        }
        // After the replacement the check is false, so the header is the first pinyin letter, e.g.
        // "C" for CHONGQING; an empty pinyin makes substring throw.
        headerWord = if (pinyin.contains("ZHONGQING")) "C" else pinyin.substring(0, 1)
    }
}
