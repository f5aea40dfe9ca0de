/*
 * Sends one signed GET per call to the text translation API and parses the answer into
 * TransResult. The result goes to the callback on the main thread. An error answer or a failed
 * request shows a short toast instead and never reaches the callback.
 */
package com.welbenia.japa.translate

import com.blankj.utilcode.util.EncryptUtils
import com.blankj.utilcode.util.ToastUtils
import com.welbenia.japa.act.Act
import com.welbenia.japa.model.TransResult

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

import java.net.URLEncoder

import rxhttp.wrapper.param.RxHttp

/**
 * The text translation request, signed with MD5 of appid + q + salt + key.
 */
class TransApi(private val appId: String, private val securityKey: String) {
    fun getTransResult(query: String, from: String?, to: String?, callback: Act.FunObj) {
        val salt = System.currentTimeMillis().toString()
        // The sign covers the raw query while the URL carries it encoded. The millisecond salt
        // makes each request's sign differ.
        val sign = EncryptUtils.encryptMD5ToString(appId + query + salt + securityKey).lowercase()
        RxHttp.get(
            "https://fanyi-api.baidu.com/api/trans/vip/translate?q=" + URLEncoder.encode(query, "UTF-8") +
                "&from=$from&to=$to&appid=$appId&salt=$salt&sign=$sign&tts=1"
        )
            .asClass(TransResult::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                if (result.error_code != null) {
                    ToastUtils.showShort(result.error_msg)
                } else {
                    callback.invoke(result)
                }
            }, { ToastUtils.showShort(it.message) })
    }
}
