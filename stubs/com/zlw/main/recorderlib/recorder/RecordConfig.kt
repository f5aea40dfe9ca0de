/*
 * Stand-in for the zlw recorder library's configuration and states (the library is not served here).
 */
package com.zlw.main.recorderlib.recorder

import android.media.AudioFormat

class RecordConfig {
    enum class RecordFormat { PCM }

    var format = RecordFormat.PCM
    var sampleRate = 16000
        private set
    var encoding = AudioFormat.ENCODING_PCM_16BIT
        private set

    fun setSampleRate(sampleRate: Int) = apply { this.sampleRate = sampleRate }

    fun setEncodingConfig(encoding: Int) = apply { this.encoding = encoding }
}

object RecordHelper {
    enum class RecordState { IDLE, RECORDING, PAUSE, STOP, FINISH }
}
