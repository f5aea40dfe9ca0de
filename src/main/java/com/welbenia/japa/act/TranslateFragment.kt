/*
 * Translates the text typed into et_input between two chosen languages, plays the pronunciation
 * audio, and saves each result as a record. src and dist hold language display names. The two
 * pickers and the swap button write them, and doTranslate turns them into codes through lngDataMap
 * for TransApi. A successful result fills both result views, stores a CacheFile through
 * cacheFileDao, posts a RefreshEvent, and leaves the audio URLs in srcTts and distTts for the
 * voice buttons. cacheFileDao is created in onCreate, before onViewCreated wires the listeners
 * that use it, and a daily picture is loaded each time the view is created.
 */
package com.welbenia.japa.act

import android.media.MediaPlayer
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.blankj.utilcode.util.ClipboardUtils
import com.blankj.utilcode.util.TimeUtils
import com.blankj.utilcode.util.ToastUtils
import com.bumptech.glide.Glide
import com.welbenia.japa.R
import com.welbenia.japa.ad.AdSdk
import com.welbenia.japa.model.CacheFile
import com.welbenia.japa.model.CacheFileDao
import com.welbenia.japa.model.DailyInfo
import com.welbenia.japa.model.LnInfo
import com.welbenia.japa.model.TransResult
import com.welbenia.japa.translate.TransApi
import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

import java.text.SimpleDateFormat
import java.util.Date

import kotlinx.android.synthetic.main.fm_translate_layout.view.*

import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.internals.AnkoInternals

import rxhttp.wrapper.param.RxHttp

class TranslateFragment : Fragment() {
    /**
     * Stays null until onCreate. doTranslate uses apply on it, so no record is saved while it is
     * null.
     */
    private var cacheFileDao: CacheFileDao? = null
    var APP_ID = "YOUR_APP_ID"
    var SECURITY_KEY = "YOUR_SECURITY_KEY"
    /**
     * The order of this list sets the order of both picker lists. Each name must also be a key in
     * lngDataMap, or doTranslate passes a null code for it.
     */
    val lngData = mutableListOf<LnInfo>(
        LnInfo("中文", "zh"),
        LnInfo("阿拉伯语", "ara"),
        LnInfo("英语", "en"),
        LnInfo("日语", "jp"),
        LnInfo("韩语", "kor"),
        LnInfo("法语", "fra"),
        LnInfo("德语", "de"),
        LnInfo("西班牙语", "spa"),
        LnInfo("葡萄牙语", "pt"),
        LnInfo("俄语", "ru"),
        LnInfo("越南语", "vie"),
        LnInfo("泰语", "th")
    )
    /**
     * Maps a display name held in src or dist to the language code sent to TransApi.
     */
    private val lngDataMap =
        mutableMapOf<String, String>("中文" to "zh", "俄语" to "ru", "英语" to "en", "日语" to "jp", "韩语" to "kor", "法语" to "fra", "德语" to "de", "西班牙语" to "spa", "葡萄牙语" to "pt", "越南语" to "vie", "泰语" to "th", "阿拉伯语" to "ara")
    /**
     * Holds display names, not codes. The codes are looked up only when a translation runs, so
     * changing these is enough to change the languages.
     */
    var src = "中文"
    var dist = "日语"
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        cacheFileDao = CacheFileDao(context)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fm_translate_layout, container, false)
    }

    /**
     * Builds the request URL from today's date as yyyy-MM-dd and parses the reply into DailyInfo.
     * It then loads fenxiang_img into iv_daily on the main thread. If the view is already gone,
     * the image is skipped, and errors are only printed.
     */
    private fun getDayPic() {
        val date = Date(System.currentTimeMillis())

        RxHttp.get(
            "http://open.iciba.com/dsapi/?date=" + SimpleDateFormat("yyyy-MM-dd").format(date)
        )
            .asClass(DailyInfo::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ daily ->
                view?.let { Glide.with(this).load(daily.fenxiang_img).into(it.iv_daily) }
            }, { it.printStackTrace() })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        getDayPic()
        requireView().tv_src.text = src
        requireView().tv_dist.text = dist
        requireView().iv_more.setOnClickListener {
            AnkoInternals.internalStartActivity(requireActivity(), DailyAct::class.java, arrayOf<Pair<String, Any?>>())
        }

        requireView().btn_translate.setOnClickListener {
            doTranslate()
            // Show a reward ad on every fifth translation
            if (cnt > 0 && cnt % 5 == 0) {
                AdSdk.getInstance().showReward(activity)
            }
            cnt++
        }
        requireView().tv_src.setOnClickListener {
            val builder = QMUIBottomSheet.BottomListSheetBuilder(activity)
            // Leaves out the current target language, so picking from this list cannot make src
            // equal dist. With 12 entries and dist set to one of them, the sheet shows 11 items.
            lngData.forEach {
                if (!TextUtils.equals(it.name, dist)) {
                    builder.addItem(it.name)
                }
            }
            // tag is the item text as it was added, which is the display name, so it can be stored
            // straight into src.
            builder.setOnSheetItemClickListener { dialog, itemView, position, tag ->
                dialog.dismiss()
                requireView().tv_src.text = tag
                src = tag
            }.build().show()
        }
        requireView().tv_dist.setOnClickListener {
            val builder = QMUIBottomSheet.BottomListSheetBuilder(activity)
            // Mirrors the source picker: the current source language is left out of the target
            // list.
            lngData.forEach {
                if (!TextUtils.equals(it.name, src)) {
                    builder.addItem(it.name)
                }
            }
            builder.setOnSheetItemClickListener { dialog, itemView, position, tag ->
                dialog.dismiss()
                requireView().tv_dist.text = tag
                dist = tag
            }.build().show()
        }
        AdSdk.getInstance().showBanner(activity, requireView().ad_contianer)
        // Swaps only the names and labels. The codes follow automatically at the next lookup in
        // doTranslate.
        requireView().switch_lng.setOnClickListener {
            val temp = src
            src = dist
            dist = temp
            requireView().tv_src.text = src
            requireView().tv_dist.text = dist
        }

        requireView().tv_from_result.setOnLongClickListener {
            ClipboardUtils.copyText(requireView().tv_from_result.text.toString())
            ToastUtils.showShort("复制成功！")
            return@setOnLongClickListener true
        }
        requireView().tv_to_result.setOnLongClickListener {
            ClipboardUtils.copyText(requireView().tv_to_result.text.toString())
            ToastUtils.showShort("复制成功！")
            return@setOnLongClickListener true
        }
        // Each tap creates a new MediaPlayer for srcTts. prepareAsync keeps the stream from
        // loading on the main thread, playback starts once prepared, and the player is released
        // when playback completes.
        requireView().iv_from_voice.setOnClickListener {
            MediaPlayer().apply {
                setDataSource(srcTts)
                setOnCompletionListener { it.release() }
                setOnPreparedListener { mediaPlayer ->
                    mediaPlayer?.start()
                }
                prepareAsync()
            }
        }

        requireView().iv_to_voice.setOnClickListener {
            MediaPlayer().apply {
                setDataSource(distTts)
                setOnCompletionListener { it.release() }
                setOnPreparedListener { mediaPlayer ->
                    mediaPlayer?.start()
                }
                prepareAsync()
            }
        }

        requireView().et_input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // Enables the button for any non-empty text. Whitespace-only input still enables
                // it, even though doTranslate trims that input to an empty string.
                requireView().btn_translate.isEnabled = !TextUtils.isEmpty(s.toString())
            }
        })

    }

    /**
     * Counts translate taps for this fragment instance only, and starts again at 0 when the
     * fragment is recreated.
     */
    var cnt = 0
    /**
     * Audio URLs from the most recent result, or null when that result had none. The matching
     * voice button is hidden when its URL is null.
     */
    var srcTts: String? = null
    var distTts: String? = null
    /**
     * Sends the trimmed input with both language codes. The callback casts its argument to
     * TransResult and reads only the first trans_result entry.
     */
    private fun doTranslate() {
        TransApi(APP_ID, SECURITY_KEY).getTransResult(
            requireView().et_input.text.toString().trim(),
            lngDataMap[src],
            lngDataMap[dist],
            Act.FunObj {
                val s = (it as TransResult).trans_result[0]
                requireView().tv_from_result.text = s.src
                requireView().tv_to_result.text = s.dst
                // Stores the source text as name, the translation as result, and the target audio
                // URL as filePath, stamped with the current time as a string.
                cacheFileDao?.apply {
                    val cacheFile = CacheFile()
                    cacheFile.name = s.src
                    cacheFile.result = s.dst
                    cacheFile.filePath = s.dst_tts
                    cacheFile.time = TimeUtils.millis2String(System.currentTimeMillis())
                    add(cacheFile)
                }

                // Tells TranslateRecordFragment, if its view exists, to reload its list now that
                // the new record is stored.
                EventBus.getDefault().post(RefreshEvent())
                // Shows a voice button only when its URL is present, so a tap always has a URL to
                // play.
                if (TextUtils.isEmpty(s.dst_tts)) {
                    distTts = null
                    requireView().iv_to_voice.visibility = View.GONE
                } else {
                    requireView().iv_to_voice.visibility = View.VISIBLE
                    distTts = s.dst_tts
                }

                if (TextUtils.isEmpty(s.src_tts)) {
                    srcTts = null
                    requireView().iv_from_voice.visibility = View.GONE
                } else {
                    srcTts = s.src_tts
                    requireView().iv_from_voice.visibility = View.VISIBLE
                }
            })
    }

}
