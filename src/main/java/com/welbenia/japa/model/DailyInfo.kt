package com.welbenia.japa.model

/**
 * The daily sentence as the daily API returns it.
 */
class DailyInfo {
    var content: String? = null
    var note: String? = null
    var fenxiang_img: String? = null
}
