// Stand-in for the EHttp HTTP library, which no registry here serves: a GET of baseUrl + src off the
// main thread, its JSON read into T with Gson and handed back on the main looper.
package com.rayhahah.library.core

import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import java.net.HttpURLConnection
import java.net.URL

class EHttp(build: EHttp.() -> Unit) {
    var baseUrl = ""
    var src = ""
    var header: Header.() -> Unit = {}

    init {
        build()
    }

    class Header {
        val values = HashMap<String, String>()

        operator fun String.minus(value: String) {
            values[this] = value
        }
    }

    inline fun <reified T> go(
        crossinline resNext: (T) -> Unit,
        crossinline resError: (Int, String) -> Unit,
        crossinline resProgress: (Long, Long) -> Unit
    ) {
        val main = Handler(Looper.getMainLooper())
        Thread {
            try {
                val connection = URL(baseUrl + src).openConnection() as HttpURLConnection
                Header().apply(header).values.forEach { (key, value) -> connection.setRequestProperty(key, value) }
                val code = connection.responseCode
                if (code >= 400) {
                    main.post { resError(code, connection.responseMessage) }
                } else {
                    val body = connection.inputStream.bufferedReader().readText()
                    main.post { resProgress(body.length.toLong(), connection.contentLengthLong) }
                    val res = Gson().fromJson(body, T::class.java)
                    main.post { resNext(res) }
                }
            } catch (e: Exception) {
                main.post { resError(-1, "$e") }
            }
        }.start()
    }
}
