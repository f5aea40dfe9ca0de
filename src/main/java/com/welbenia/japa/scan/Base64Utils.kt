package com.welbenia.japa.scan

import com.blankj.utilcode.util.EncodeUtils
import com.blankj.utilcode.util.EncryptUtils

object Base64Utils {
    /**
     * Base64 of the HMAC-SHA256 of text under secretKey, as the voice API's X-Sign header wants.
     */
    fun sign(secretKey: String, text: String): String =
        EncodeUtils.base64Encode2String(EncryptUtils.encryptHmacSHA256(text.toByteArray(), secretKey.toByteArray()))
}
