/*
 * Asks the daily API for the sentence of the device's current local date and parses the answer
 * into DailyInfo. On the main thread, it shows the content, the note and the picture. A failed
 * request only prints its stack trace and leaves the views as laid out.
 */
package com.welbenia.japa.act

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide
import com.welbenia.japa.R
import com.welbenia.japa.model.DailyInfo

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

import java.text.SimpleDateFormat
import java.util.Date

import kotlinx.android.synthetic.main.activity_daily.*

import rxhttp.wrapper.param.RxHttp

/**
 * Today's daily sentence, its translation and its picture.
 */
class DailyAct : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_daily)
        // The yyyy-MM-dd pattern zero-pads, so the query date reads like LocalDate's own form,
        // which the tests compare against.
        RxHttp.get("http://open.iciba.com/dsapi/?date=" + SimpleDateFormat("yyyy-MM-dd").format(Date()))
            .asClass(DailyInfo::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ daily ->
                tv_content.text = daily.content
                tv_note.text = daily.note
                Glide.with(this).load(daily.fenxiang_img).into(iv_pic)
            }, { it.printStackTrace() })
    }
}
