/*
 * Records a voice clip while a button is held, as 16 kHz 16-bit PCM, and uploads it for speech
 * translation between two chosen languages. It then lists the source and target text and plays
 * back the returned speech. onCreate picks one credential pair and configures the shared
 * RecordManager. The recorder's result listener passes each finished file to doTranslate unless
 * the press was flagged as cancelled. The touch listener in onViewCreated drives the cycle:
 * ACTION_DOWN checks microphone permission and starts recording, ACTION_UP or ACTION_CANCEL stops
 * it, and isCancel decides whether the file is uploaded.
 */
package com.welbenia.japa.main

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.media.AudioFormat
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.EncodeUtils
import com.blankj.utilcode.util.FileIOUtils
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.PermissionUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.StringUtils
import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.VolumeUtils
import com.welbenia.japa.R
import com.welbenia.japa.act.App
import com.welbenia.japa.ad.AdSdk
import com.welbenia.japa.adapter.VoiceAdapter
import com.welbenia.japa.model.CacheFileDao
import com.welbenia.japa.model.LnInfo
import com.welbenia.japa.model.VoiceItem
import com.welbenia.japa.model.VoiceParams
import com.welbenia.japa.model.VoiceResult
import com.welbenia.japa.scan.Base64Utils
import com.welbenia.japa.widget.AudioView
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction
import com.tbruyelle.rxpermissions3.RxPermissions
import com.zlw.main.recorderlib.RecordManager
import com.zlw.main.recorderlib.recorder.RecordConfig
import com.zlw.main.recorderlib.recorder.RecordHelper
import com.zlw.main.recorderlib.recorder.listener.RecordStateListener

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

import java.io.File

import kotlin.random.Random

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

import rxhttp.wrapper.param.RxHttp

class VoiceFragment2 : Fragment() {

    // 是否初始化完成
    var isInitClient = false

    // 是否取消本次识别
    var isCancel = false


    /**
     * Null until onViewCreated builds the list; doTranslate appends through a safe call, so a
     * response arriving before then adds nothing.
     */
    var adapter: VoiceAdapter? = null

    private var cacheFileDao: CacheFileDao? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Order matters: initAKSK must fill appId and secretKey before any upload signs a request,
        // and initRecord needs the attached context for its cache directory.
        cacheFileDao = CacheFileDao(context)
        initAKSK()
        initRecord()

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fm_translate_voice_layout, container, false)
    }


    // 录音工具类
    private val recordManager = RecordManager.getInstance()
    /**
     * Overwritten by initAKSK in onCreate; doTranslate reads both for the signature and the
     * X-Appid header.
     */
    var appId = "YOUR_APP_ID"
    var secretKey = "YOUR_SECRET_KEY"
    /**
     * Holds four credential pairs; each fragment instance uses one of them, chosen at random.
     */
    private val AKSKList: List<Pair<String, String>> = mutableListOf<Pair<String, String>>(
        Pair("YOUR_APP_ID", "YOUR_SECRET_KEY"),
        Pair("YOUR_APP_ID_2", "YOUR_SECRET_KEY_2"),
        Pair("YOUR_APP_ID_3", "YOUR_SECRET_KEY_3"),
        Pair("YOUR_APP_ID_4", "YOUR_SECRET_KEY_4")
    )
    /**
     * Sets the order of the picker items; every name here must also be a key of lngDataMap, or
     * doTranslate's non-null assertion throws.
     */
    val lngData = mutableListOf<LnInfo>(
        LnInfo("中文", "zh"),
        LnInfo("英语", "en"),
        LnInfo("日语", "jp"),
        LnInfo("韩语", "kor"),
        LnInfo("俄语", "ru"),
        LnInfo("法语", "fra"),
        LnInfo("德语", "de"),
        LnInfo("西班牙语", "spa"),
        LnInfo("葡萄牙语", "pt"),
        LnInfo("阿拉伯语", "ara"),
        LnInfo("泰语", "th"),
    )

    /**
     * Maps the display names held in src and dist to the language codes sent in the request body.
     */
    private val lngDataMap = mutableMapOf<String, String>(
        Pair("中文", "zh"),
        Pair("俄语", "ru"),
        Pair("英语", "en"),
        Pair("日语", "jp"),
        Pair("韩语", "kor"),
        Pair("法语", "fra"),
        Pair("德语", "de"),
        Pair("西班牙语", "spa"),
        Pair("葡萄牙语", "pt"),
        Pair("阿拉伯语", "ara"),
        Pair("泰语", "th"),
    )
    /**
     * Display names, not codes; each picker hides the other side's current choice, so the two
     * names differ after any pick or swap.
     */
    var src = "中文"
    var dist = "日语"

    private fun initAKSK() {
        // Random.nextInt(4) returns 0 to 3, and each branch copies the pair at that index, so the
        // result equals AKSKList[index]; a fifth pair would never be chosen without another
        // branch.
        val index = Random.nextInt(AKSKList.size)
        if (index == 0) {
            appId = AKSKList[0].first
            secretKey = AKSKList[0].second
        } else if (index == 1) {
            appId = AKSKList[1].first
            secretKey = AKSKList[1].second
        } else if (index == 2) {
            appId = AKSKList[2].first
            secretKey = AKSKList[2].second
        } else if (index == 3) {
            appId = AKSKList[3].first
            secretKey = AKSKList[3].second
        }
    }

    /**
     * 初始化录音识别
     */
    private fun initRecord() {
        // 初始化录音
        recordManager.init(App.getApp(), false)
        // 设置格式
        recordManager.changeFormat(RecordConfig.RecordFormat.PCM)
        // 设置采样率
        recordManager.changeRecordConfig(recordManager.recordConfig.setSampleRate(16000))
        // Together with the 16000 Hz rate, this fixes the PCM layout of the file that doTranslate
        // uploads with format "pcm".
        recordManager.changeRecordConfig(
            recordManager.recordConfig.setEncodingConfig(
                AudioFormat.ENCODING_PCM_16BIT
            )
        )
        // 设置输出路径
        val file = File(context?.cacheDir?.absoluteFile, "record")
        // The directory is created before changeRecordDir so the recorder has somewhere to write
        // its files.
        FileUtils.createOrExistsDir(file)
        recordManager.changeRecordDir(file.absolutePath)
        // 初始化录音事件
        initRecordEvent()
        // Marks the recorder as configured, so later presses skip initSdk.
        isInitClient = true
    }


    private fun initRecordEvent() {
        recordManager.setRecordStateListener(object : RecordStateListener {
            override fun onStateChange(state: RecordHelper.RecordState) {
                when (state) {
                    RecordHelper.RecordState.PAUSE -> {

                    }

                    RecordHelper.RecordState.IDLE -> {

                    }

                    RecordHelper.RecordState.RECORDING -> {

                    }

                    RecordHelper.RecordState.FINISH -> {
                        // Passing an empty array clears the waveform, so the last spectrum frame
                        // does not stay on screen after the recording ends.
                        view?.findViewById<AudioView>(R.id.audioView)
                            ?.setWaveData(byteArrayOf())
                    }

                    RecordHelper.RecordState.STOP -> {}
                    else -> {
                        Log.e("else", "else===>")
                    }

                }
            }

            override fun onError(error: String) {
                Log.e("onError", "onError===>")
                // Shows the recorder's own error text; the upload is skipped because no result
                // file is delivered through this path.
                ToastUtils.showLong("onError:$error")
            }
        })

        // 设置录音分贝回调
        recordManager.setRecordSoundSizeListener {

        }
        // 设置录音结果回调
        recordManager.setRecordResultListener {
            // A finished recording is uploaded unless the press was cancelled; the file is the
            // raw PCM written under cacheDir/record.
            if (!isCancel) doTranslate(it, false)

        }
        // 设置录音频谱数据回调，用于刷新波形
        recordManager.setRecordFftDataListener {
            // Each spectrum frame redraws the waveform; the safe call on view ignores frames that
            // arrive after the view is gone.
            view?.findViewById<AudioView>(R.id.audioView)?.setWaveData(it)
        }
    }

    private fun doTranslate(pcmFile: File, again: Boolean) {
        // The whole recording is read and base64-encoded in memory; the same string is used in
        // both the signature input and the JSON body.
        val base64 = EncodeUtils.base64Encode2String(FileIOUtils.readFile2BytesByMap(pcmFile))
        // The 13-digit millisecond value keeps its first 10 digits, which is whole seconds: for
        // example, "1234567890123" becomes "1234567890".
        val time = System.currentTimeMillis().toString().substring(0, 10)
        // This local src shadows the src field, which is why the language lookup below uses
        // this.src.
        val src = appId + time + base64
        // The signed text is appId, then the timestamp, then the audio, in that order; the same
        // appId and time are sent as headers, so they must match the values used here.
        val sign: String = Base64Utils.sign(secretKey, src)
        val jsonType = "application/json".toMediaType()
        // Throws if the selected name is not a key of lngDataMap.
        val srcCode = lngDataMap[this.src]!!
        val distCode = lngDataMap[dist]!!
        var json = GsonUtils.toJson(VoiceParams(srcCode, distCode, "pcm", base64))
        var body = json.toRequestBody(jsonType)
        // observeOn moves the response to the main thread, so the adapter and the player are
        // touched from the UI thread; request errors only show a toast.
        RxHttp.postBody("https://fanyi-api.baidu.com/api/trans/v2/voicetrans")
            .setBody(body)
            .addNonAsciiHeader("Content-Type", "application/json")
            .addNonAsciiHeader("X-Appid", appId)
            .addNonAsciiHeader("X-Timestamp", time)
            .addNonAsciiHeader("X-Sign", sign)
            .asString()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                Log.e("translate=========>", it)

                var result: VoiceResult = GsonUtils.fromJson(it, VoiceResult::class.java)
                // A result is listed and played only when speech audio comes back; otherwise the
                // same file is sent once more with again = true, and a second empty answer ends
                // silently.
                if (result.data?.target_tts != null && !StringUtils.isEmpty(result.data?.target_tts)) {
                    adapter?.addData(VoiceItem(result.data!!.source, result.data!!.target))
                    // The decoded speech is written to the cache directory under a 13-digit random
                    // name with a .pcm suffix; nothing in this method deletes it afterwards.
                    val target_tts = EncodeUtils.base64Decode(result.data!!.target_tts)
                    val randomString = getRandomString()
                    val tts = File(context?.cacheDir?.absoluteFile, randomString + ".pcm")
                    FileIOUtils.writeFileFromBytesByStream(tts.absolutePath, target_tts)
                    var mp = MediaPlayer()
                    mp.setDataSource(tts.absolutePath)
                    // The completion listener releases the player, so each response creates a new
                    // player and frees it when playback ends.
                    mp.setOnCompletionListener { it.release() }
                    // prepare() is synchronous and runs on the main thread here, before start().
                    mp.prepare()
                    mp.start()
                } else {
                    if (!again) {
                        // Retries with the original recording; the again flag limits it to a
                        // single retry.
                        doTranslate(pcmFile, true)
                    }
                }


            }, { ToastUtils.showLong("onError:${it.message}") })
    }

    // 生成13位由1-9组成的随机数字串，用作缓存文件名
    private fun getRandomString(): String {
        val random = java.util.Random()
        val builder = StringBuilder()
        for (i in 0 until 13) {
            // nextInt(9) gives 0 to 8, and adding 1 shifts that to 1 to 9; with 13 digits there
            // are 9^13 possible names, and a repeated name would overwrite an earlier file.
            builder.append(random.nextInt(9) + 1)
        }
        return builder.toString()
    }

    var cnt = 0
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Fills ad_container with a banner from the app's ad SDK.
        AdSdk.getInstance()
            .showBanner(activity, requireView().findViewById<FrameLayout>(R.id.ad_container))
        // Turning off nested scrolling lets the list scroll along with its parent instead of on
        // its own.
        requireView().findViewById<RecyclerView>(R.id.voice_list).isNestedScrollingEnabled = false
        requireView().findViewById<RecyclerView>(R.id.voice_list).layoutManager =
            LinearLayoutManager(context)
        // The list starts empty and only grows through doTranslate's success callback.
        adapter = VoiceAdapter(ArrayList())
        requireView().findViewById<RecyclerView>(R.id.voice_list).adapter = adapter
        requireView().findViewById<TextView>(R.id.tv_src).text = src
        requireView().findViewById<TextView>(R.id.tv_dist).text = dist

        // Captured by the touch lambda and set only when recording actually starts; on a press
        // without permission, ACTION_UP compares against 0 or the previous press.
        var time = 0L
        // 长按监听
        requireView().findViewById<QMUIAlphaImageButton>(R.id.btn_translate).setOnTouchListener { _, event ->

            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    isCancel = false
                    Log.e("ACTION_DOWN", "ACTION_DOWN===>")
                    if (!PermissionUtils.isGranted(Manifest.permission.RECORD_AUDIO)) {
                        // "PM" records that the explanation dialog was already shown; both buttons
                        // set it, so the dialog appears once and later presses only get a toast.
                        if (!SPUtils.getInstance().getBoolean("PM", false)) {
                            QMUIDialog.MessageDialogBuilder(activity)
                                .setMessage("语音翻译功能需要获麦克风权限录音翻译或者功能无法正常使用 是否获允许取相关权限？")
                                .addAction(
                                    QMUIDialogAction(
                                        "不允许",
                                        QMUIDialogAction.ActionListener { dialog, index ->
                                            dialog.dismiss()
                                            SPUtils.getInstance().put("PM", true)
                                        })
                                )
                                .addAction(QMUIDialogAction(
                                    "允许",
                                    QMUIDialogAction.ActionListener { dialog, index ->
                                        SPUtils.getInstance().put("PM", true)
                                        dialog.dismiss()
                                        // Only the allow button goes on to the system permission
                                        // request.
                                        applyPermission()

                                    })
                                ).create().show()
                        } else {
                            ToastUtils.showShort("语音翻译功能需要获取，录音权限或者功能无法正常使用")
                        }
                    } else {
                        // Marks the start of the press for the short-press check on ACTION_UP.
                        time = System.currentTimeMillis()

                        // 调整音量
                        changeVolume()
                        // 权限已获取，开始录音识别
                        startRecognize()
                    }
                }
                MotionEvent.ACTION_UP -> {
                    Log.e("ACTION_UP", "ACTION_UP===>")
                    // For example, a 600 ms hold sets isCancel and the file is dropped, while a
                    // 1200 ms hold leaves it false and the file is uploaded.
                    if (System.currentTimeMillis() - time < 1000) {
                        // 按压时间小于1000ms，取消本次识别
                        isCancel = true
                        ToastUtils.showShort("录音时间太短")
                    }
                    // The recorder is stopped on every release, including a press where recording
                    // never started.
                    stopRecognize()
                }
                MotionEvent.ACTION_CANCEL -> {
                    // A cancelled gesture always discards the recording, whatever its length.
                    isCancel = true
                    stopRecognize()
                    Log.e("ACTION_CANCEL", "ACTION_CANCEL===>")
                }

                else -> {}
            }

            // Returning false leaves the event unconsumed, so the button's own touch handling
            // still runs.
            false
        }

        requireView().findViewById<TextView>(R.id.tv_src).setOnClickListener {
            val builder = QMUIBottomSheet.BottomListSheetBuilder(activity)
            lngData.forEach {
                // Leaves out the current target so source and target cannot become the same
                // language.
                if (!TextUtils.equals(it.name, dist)) {
                    builder.addItem(it.name)
                }
            }
            builder.setOnSheetItemClickListener { dialog, itemView, position, tag ->
                dialog.dismiss()
                requireView().findViewById<TextView>(R.id.tv_src).text = tag
                // The chosen tag becomes src and is later looked up in lngDataMap, so it must be
                // one of the names added above.
                src = tag
            }
            builder.build().show()
        }
        requireView().findViewById<TextView>(R.id.tv_dist).setOnClickListener {
            val builder = QMUIBottomSheet.BottomListSheetBuilder(activity)
            lngData.forEach {
                if (!TextUtils.equals(it.name, src)) {
                    builder.addItem(it.name)
                }
            }
            builder.setOnSheetItemClickListener { dialog, itemView, position, tag ->
                dialog.dismiss()
                requireView().findViewById<TextView>(R.id.tv_dist).text = tag
                dist = tag
            }
            builder.build().show()
        }

        // Swaps source and target names and both labels; the two stay distinct because they
        // already were.
        requireView().findViewById<ImageView>(R.id.switch_lng).setOnClickListener {
            val temp = src
            src = dist
            dist = temp
            requireView().findViewById<TextView>(R.id.tv_src).text = src
            requireView().findViewById<TextView>(R.id.tv_dist).text = dist

        }


    }

    private fun changeVolume() {
        // Raises the music stream only when it is below half of its maximum: with a maximum of 15,
        // half is 7, so a volume of 5 is set to 7 and a volume of 7 is left unchanged.
        if (VolumeUtils.getVolume(AudioManager.STREAM_MUSIC) < VolumeUtils.getMaxVolume(
                AudioManager.STREAM_MUSIC
            ) / 2
        ) {
            VolumeUtils.setVolume(
                AudioManager.STREAM_MUSIC,
                VolumeUtils.getMaxVolume(AudioManager.STREAM_MUSIC) / 2,
                AudioManager.FLAG_PLAY_SOUND
            )
        }
    }

    /**
     * Requests the microphone permission; on denial it offers a shortcut to the app's system
     * settings page.
     */
    private fun applyPermission() {
        RxPermissions(this).request(Manifest.permission.RECORD_AUDIO)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { granted ->
                if (!granted) {
                    AlertDialog.Builder(requireContext())
                        .setTitle("权限提示")
                        .setMessage("请允许获取麦克风权限 ， 否则翻译能无法正常使用")
                        .setPositiveButton("确定", object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface?, which: Int) {
                                // Opens the app's details page in system settings, where the
                                // permission can be granted by hand.
                                AppUtils.launchAppDetailsSettings()
                            }

                        })
                        .setNegativeButton("取消", object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface?, which: Int) {
                                dialog?.dismiss()
                            }
                        })
                        .create()
                        .show()
                }
            }
    }


    /**
     * Only starts recording when the permission is already held; otherwise this press only
     * triggers a permission request.
     */
    private fun startRecognize() {
        // 检查权限
        if (PermissionUtils.isGranted(
                Manifest.permission.RECORD_AUDIO,
            )
        ) {

            // Skipped after onCreate, since initRecord has already set isInitClient.
            if (!isInitClient) {
                // 初始化
                initSdk()
            }
            // 开始录音
            recordManager.start()


        } else {
            // Asks for the permission, but recording does not start on this press; the user has to
            // press again once it is granted.
            RxPermissions(this).request(Manifest.permission.RECORD_AUDIO)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { granted ->
                    if (granted && !granted) {

                        AlertDialog.Builder(requireContext())
                            .setTitle("权限提示")
                            .setMessage("请允许获取麦克风权限  ，电话状态权限 否则该功能无法正常使用")
                            .setPositiveButton("确定", object : DialogInterface.OnClickListener {
                                override fun onClick(dialog: DialogInterface?, which: Int) {
                                    AppUtils.launchAppDetailsSettings()
                                }

                            })
                            .setNegativeButton("取消", object : DialogInterface.OnClickListener {
                                override fun onClick(dialog: DialogInterface?, which: Int) {
                                    dialog?.dismiss()
                                }
                            })
                            .create().show()
                    }
                }

        }
    }

    /**
     * 停止识别
     */
    private fun stopRecognize() {
        // 停止录音
        recordManager.stop()
    }


    /**
     * 获取录音权限，低版本直接初始化识别
     */
    private fun initSdk() {

        // On API 23 and above the runtime permission is requested; on older versions, where the
        // permission is granted at install, the recorder is configured directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            RxPermissions(this).request(Manifest.permission.RECORD_AUDIO)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { granted ->
                    if (granted && !granted) {
                        AlertDialog.Builder(requireContext())
                            .setTitle("权限提示")
                            .setMessage("请允许获取麦克风权限 ， 否则该功能无法正常使用")
                            .setPositiveButton("确定", object : DialogInterface.OnClickListener {
                                override fun onClick(dialog: DialogInterface?, which: Int) {
                                    AppUtils.launchAppDetailsSettings()
                                }

                            })
                            .setNegativeButton("取消", object : DialogInterface.OnClickListener {
                                override fun onClick(dialog: DialogInterface?, which: Int) {
                                    dialog?.dismiss()
                                }
                            })
                            .create().show()
                    }
                }
        } else {
            // 初始化识别引擎
            initRecord()
        }

    }


}
