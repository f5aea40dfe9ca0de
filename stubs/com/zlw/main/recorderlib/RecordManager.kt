/*
 * Stand-in for the zlw recorder library (not served here): records mono PCM with AudioRecord into
 * a new .pcm file on a background thread and reports states, sound size, spectrum and the file.
 */
package com.zlw.main.recorderlib

import android.app.Application
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper

import com.zlw.main.recorderlib.recorder.RecordConfig
import com.zlw.main.recorderlib.recorder.RecordHelper.RecordState
import com.zlw.main.recorderlib.recorder.listener.RecordFftDataListener
import com.zlw.main.recorderlib.recorder.listener.RecordResultListener
import com.zlw.main.recorderlib.recorder.listener.RecordSoundSizeListener
import com.zlw.main.recorderlib.recorder.listener.RecordStateListener

import java.io.File

import kotlin.concurrent.thread
import kotlin.math.hypot
import kotlin.math.log10
import kotlin.math.sqrt

/**
 * Records on a background thread into a new .pcm file and posts each buffer's loudness and
 * spectrum to the main thread. Once stop() ends the loop, it posts STOP, then FINISH, then the
 * file.
 */
class RecordManager private constructor() {
    var recordConfig = RecordConfig()
    private var recordDir = ""
    private var stateListener: RecordStateListener? = null
    private var soundSizeListener: RecordSoundSizeListener? = null
    private var resultListener: RecordResultListener? = null
    private var fftListener: RecordFftDataListener? = null
    @Volatile
    private var recording = false

    /**
     * Ignores both arguments in this stub, whereas the library's init keeps the application and
     * switches its logging on or off.
     */
    fun init(application: Application, showLog: Boolean) {
    }

    /**
     * Only PCM can be chosen in this stub, which always writes raw PCM, while the library also
     * records MP3 and WAV.
     */
    fun changeFormat(format: RecordConfig.RecordFormat) {
        recordConfig.format = format
    }

    fun changeRecordConfig(config: RecordConfig) {
        recordConfig = config
    }

    fun changeRecordDir(dir: String) {
        recordDir = dir
    }

    fun setRecordStateListener(listener: RecordStateListener) {
        stateListener = listener
    }

    fun setRecordSoundSizeListener(listener: RecordSoundSizeListener) {
        soundSizeListener = listener
    }

    fun setRecordResultListener(listener: RecordResultListener) {
        resultListener = listener
    }

    fun setRecordFftDataListener(listener: RecordFftDataListener) {
        fftListener = listener
    }

    fun start() {
        if (recording) return
        val config = recordConfig
        val size = AudioRecord.getMinBufferSize(config.sampleRate, AudioFormat.CHANNEL_IN_MONO, config.encoding)
        val record = AudioRecord(MediaRecorder.AudioSource.MIC, config.sampleRate, AudioFormat.CHANNEL_IN_MONO, config.encoding, size)
        if (size <= 0 || record.state != AudioRecord.STATE_INITIALIZED) {
            record.release()
            stateListener?.onError("AudioRecord could not be initialised")
            return
        }
        val main = Handler(Looper.getMainLooper())
        val file = File(recordDir, "record_${System.currentTimeMillis()}.pcm")
        recording = true
        record.startRecording()
        stateListener?.onStateChange(RecordState.RECORDING)
        thread {
            val buffer = ByteArray(size)
            file.outputStream().use { out ->
                while (recording) {
                    val read = record.read(buffer, 0, size)
                    if (read <= 0) continue
                    out.write(buffer, 0, read)
                    val samples = ShortArray(read / 2) { ((buffer[2 * it + 1].toInt() shl 8) or (buffer[2 * it].toInt() and 0xFF)).toShort() }
                    main.post {
                        soundSizeListener?.onSoundSize(soundSize(samples))
                        fftListener?.onFftData(spectrum(samples))
                    }
                }
            }
            record.stop()
            record.release()
            main.post {
                stateListener?.onStateChange(RecordState.STOP)
                stateListener?.onStateChange(RecordState.FINISH)
                resultListener?.onResult(file)
            }
        }
    }

    fun stop() {
        recording = false
    }

    /** Loudness in decibels of the buffer's root mean square. */
    private fun soundSize(samples: ShortArray): Int {
        val rms = sqrt(samples.sumOf { it.toDouble() * it } / samples.size.coerceAtLeast(1))
        return if (rms < 1) 0 else (20 * log10(rms)).toInt()
    }

    /** Magnitudes of the first 64 frequency bins of up to 128 samples, scaled to 0..255. */
    private fun spectrum(samples: ShortArray): ByteArray {
        val n = samples.size.coerceAtMost(128)
        return ByteArray(n / 2) { k ->
            var re = 0.0
            var im = 0.0
            for (t in 0 until n) {
                val angle = 2 * Math.PI * k * t / n
                re += samples[t] * Math.cos(angle)
                im -= samples[t] * Math.sin(angle)
            }
            (hypot(re, im) / n / 128).coerceAtMost(255.0).toInt().toByte()
        }
    }

    companion object {
        private val instance = RecordManager()
        fun getInstance() = instance
    }
}
