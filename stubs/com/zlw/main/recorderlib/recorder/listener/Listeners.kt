/*
 * Stand-in for the zlw recorder library's listener interfaces (the library is not served here).
 */
package com.zlw.main.recorderlib.recorder.listener

import com.zlw.main.recorderlib.recorder.RecordHelper

import java.io.File

interface RecordStateListener {
    fun onStateChange(state: RecordHelper.RecordState)
    fun onError(error: String)
}

fun interface RecordSoundSizeListener {
    fun onSoundSize(soundSize: Int)
}

fun interface RecordResultListener {
    fun onResult(result: File)
}

fun interface RecordFftDataListener {
    fun onFftData(data: ByteArray)
}
