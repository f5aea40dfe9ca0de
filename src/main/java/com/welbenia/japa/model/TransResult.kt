package com.welbenia.japa.model

/**
 * The text translation API's answer; error_code is set only on an error answer.
 */
class TransResult {
    var error_code: String? = null
    var error_msg: String? = null
    var trans_result: List<Item> = emptyList()

    class Item {
        var src: String? = null
        var dst: String? = null
        var src_tts: String? = null
        var dst_tts: String? = null
    }
}
