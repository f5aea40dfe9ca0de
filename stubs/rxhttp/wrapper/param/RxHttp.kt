/*
 * Stand-in for the RxHttp library (not served here): HTTP through OkHttp on RxJava's io scheduler,
 * JSON through Gson. The system property rxhttp.baseUrl, when set, replaces every URL's host.
 */
package rxhttp.wrapper.param

import com.google.gson.Gson

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers

import java.io.IOException

import okhttp3.Headers
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

class RxHttp private constructor(private val url: String, private val method: String) {
    private val headers = Headers.Builder()
    private var body: RequestBody? = null

    fun setBody(body: RequestBody) = apply { this.body = body }

    fun addNonAsciiHeader(name: String, value: String) = apply { headers.addUnsafeNonAscii(name, value) }

    fun asString(): Observable<String> = Observable.fromCallable {
        val request = Request.Builder().url(redirect(url)).headers(headers.build()).method(method, body).build()
        client.newCall(request).execute().use {
            if (!it.isSuccessful) throw IOException("HTTP ${it.code} from $url")
            it.body!!.string()
        }
    }.subscribeOn(Schedulers.io())

    fun <T : Any> asClass(type: Class<T>): Observable<T> = asString().map { Gson().fromJson(it, type) }

    companion object {
        private val client = OkHttpClient()

        fun get(url: String) = RxHttp(url, "GET")

        fun postBody(url: String) = RxHttp(url, "POST")

        /**
         * When the rxhttp.baseUrl property is set, it replaces the scheme, host and port; the real
         * RxHttp reads no such property.
         */
        private fun redirect(url: String): String {
            val base = System.getProperty("rxhttp.baseUrl") ?: return url
            val written = url.toHttpUrl()
            return base.trimEnd('/') + written.encodedPath + (written.encodedQuery?.let { "?$it" } ?: "")
        }
    }
}
