package com.welbenia.japa.model

class VoiceItem(val source: String?, val target: String?)

/**
 * The JSON body of the voice translation request; voice is the Base64 audio.
 */
class VoiceParams(val from: String, val to: String, val format: String, val voice: String)

/**
 * The voice translation API's answer; data is absent on an error answer.
 */
class VoiceResult {
    var code: Int = 0
    var msg: String? = null
    var data: Data? = null

    class Data {
        var source: String? = null
        var target: String? = null
        var target_tts: String? = null
    }
}
