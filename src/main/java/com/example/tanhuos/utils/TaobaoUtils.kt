/*
 * Keeps one hidden WebView that loads a helper HTML page and calls JavaScript functions on that
 * page to turn share codes into words, pull item ids out of text and resolve item requests.
 * instance() builds the WebView once; when the page finishes loading it sets finished, runs the
 * load listener and starts any request queued by getUrl. A request goes from doGetUrl (the page's
 * getUrlPath gives a request spec) to doGetData (an HTTP call through EHttp) to dealData (the
 * page's androidTaoBao parses the response), and ends in cbListener or goes back to doGetData when
 * the page returns a url. isLoading blocks new requests while one runs and is cleared on error
 * branches and when the page answers.
 */
package com.example.tanhuos.utils

import android.content.Context
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebView
import android.webkit.WebViewClient
import com.example.tanhuos.api.ResponseBody
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.huawei.hms.framework.common.Utils
import com.rayhahah.library.core.EHttp

class TaobaoUtils {
    companion object {
        private var mInstance: TaobaoUtils? = null

        /**
         * Has no lock of its own and is only called from the synchronized instance().
         */
        private fun getMInstance(): TaobaoUtils {
            if (mInstance == null) mInstance = TaobaoUtils()
            return mInstance!!
        }

        @Synchronized
        fun instance(context: Context): TaobaoUtils {
            val tao = getMInstance()
            if (tao.webView == null) {
                // The application context keeps the WebView from holding on to an Activity.
                tao.webView = WebView(context.applicationContext)
                tao.webView!!.settings.javaScriptEnabled = true
                tao.webView!!.settings.domStorageEnabled = true
                tao.webView!!.settings.databaseEnabled = true
                tao.webView!!.webViewClient = object : WebViewClient() {
                    override fun onPageFinished(view: WebView?, url: String?) {
                        super.onPageFinished(view, url)
                        // finished is set first, so a listener or getUrl call made from here runs
                        // at once instead of waiting.
                        tao.finished = true
                        tao.webLoadListener()
                        // Run a request that was queued before the page was ready
                        if (!tao.isLoading && tao.urlParams != "") tao.doGetUrl(tao.urlParams)
                    }
                }
                tao.webView!!.loadUrl("https://static.app.example/h5/html/taobao_info/index.html?v=" + Utils.getCurrentTime(true))
            }
            return getMInstance()
        }
    }

    var cookie = ""
    internal var finished = false
    /**
     * Holds the last params passed to getUrl; the empty string means nothing is queued.
     */
    internal var urlParams: Any = ""
    private var itemIdInfo = ""
    private var webView: WebView? = null
    /**
     * Gets either a parsed item or a login or verification response with its url added.
     */
    private var cbListener: (JsonObject) -> Unit = {}
    internal var webLoadListener: () -> Unit = {}
    private var isLoading = false

    /**
     * When the page is ready the request starts now; otherwise only params and cb are stored and
     * onPageFinished starts it. While a request runs, the whole call is ignored, including cb.
     */
    fun getUrl(params: Any, cb: (JsonObject) -> Unit): TaobaoUtils {
        if (!isLoading) {
            if (finished) {
                doGetUrl(params)
            }
            this.urlParams = params
            this.cbListener = cb
        }
        return this
    }

    /**
     * Newlines, carriage returns and both quote marks are removed so the code fits inside the
     * double-quoted JS string. Nothing happens, and cb is never called, while loading or before
     * the page is ready.
     */
    fun getCodeWord(code: String, cb: (String) -> Unit) {
        if (!isLoading) {
            if (finished) {
                this.webView!!.evaluateJavascript(
                    "javascript:window.getTaobaoWord(\"${
                        code.replace("\n", "")
                            .replace("\r", "")
                            .replace("'", "")
                            .replace("\"", "")
                    }\")", ValueCallback<String> { value -> cb(value) }
                )
            }
        }
    }

    fun getDouCodeWord(code: String, cb: (String) -> Unit) {
        if (!isLoading) {
            if (finished) {
                this.webView!!.evaluateJavascript(
                    "javascript:window.getDouyinWord(\"${
                        code.replace("\n", "")
                            .replace("\r", "")
                            .replace("'", "")
                            .replace("\"", "")
                    }\")", ValueCallback<String> { value -> cb(value) }

                )
            }
        }
    }
    /**
     * Works like getCodeWord but calls the page's getJingdongWord.
     */
    fun getJingCodeWord(code: String, cb: (String) -> Unit) {
        if (!isLoading) {
            if (finished) {
                this.webView!!.evaluateJavascript(
                        "javascript:window.getJingdongWord(\"${
                            code.replace("\n", "")
                                    .replace("\r", "")
                                    .replace("'", "")
                                    .replace("\"", "")
                        }\")", ValueCallback<String> { value -> cb(value) }

                )
            }
        }
    }


    /**
     * str is the JSON request spec returned by the page, with a url and an optional header object.
     */
    private fun doGetData(str: String) {
        var resData = JsonObject()
        try {
            resData = Gson().fromJson(str, JsonObject::class.java)
        } catch (e: Exception) {
            isLoading = false
            return
        }

        // A flag is appended to the url: user_level 2.0 gives "...1", and 0 or a missing value
        // gives "...0".
        val url = resData.get("url").asString +
                if (PreferencesUtil.getFloat("user_level") > 0) "1" else "0"

        val headers: HashMap<String, String> = HashMap()
        if (resData.has("header")) {
            resData.get("header").asJsonObject.keySet().forEach {
                headers[it] = resData.get("header").asJsonObject.get(it).asString
            }
        }

        EHttp {
            baseUrl = url
            src = ""
            header = {
                headers.forEach { (key, value) -> key - value }
            }
        }.go<ResponseBody>(resNext = { res ->
            if ("${res.data}".indexOf("login") >= 0 || "${res.data}".indexOf("x5secdata") >= 0) {
                isLoading = false
                val result = Gson().fromJson(res.data, JsonObject::class.java)
                result.addProperty("url", url)
                cbListener(result)
            } else {
                dealData(res.data)
            }
        },
                resError = { _, _ -> isLoading = false },
                resProgress = { _, _ -> }
        )
    }

    fun dealData(data: Any) {
        val payload = try {
            // Parsing and serializing again turns the body into a JSON literal that can be placed
            // as the argument of the JS call.
            Gson().toJson(Gson().fromJson("$data", JsonElement::class.java))
        } catch (e: Exception) {
            isLoading = false
            return
        }
        this.webView!!.evaluateJavascript(
                "javascript:window.androidTaoBao(${payload})",
                object : ValueCallback<String> {
                    override fun onReceiveValue(res: String?) {
                        isLoading = false
                        // evaluateJavascript passes the text "null" when the JS result is null or
                        // undefined.
                        if (res != "null") {
                            try {
                                val data = Gson().fromJson(res, JsonObject::class.java)
                                // The callback only fires for a result whose item has a non-empty
                                // itemId.
                                if (data.has("item") && data.get("item").asJsonObject.get("itemId").asString.isNotEmpty()) {
                                    cbListener(data)
                                }
                                // One result can do both: with an item and a url, it fires the
                                // callback and then starts another fetch.
                                if (data.has("url")) doGetData(res!!)//有重定向链接
                            } catch (e: Exception) {
                            }
                        }
                    }
                })
    }

    internal fun doGetUrl(params: Any) {
        // Set before the async JS call so that getUrl calls made meanwhile are ignored.
        isLoading = true
        this.webView!!.evaluateJavascript(
                "javascript:window.getUrlPath(${Gson().toJson(params)})",
                object : ValueCallback<String> {
                    override fun onReceiveValue(str: String?) {
                        if (str != "null" && str != null) {
                            doGetData(str)
                        } else {
                            isLoading = false
                        }
                    }
                })
    }

    /**
     * Unlike the code-word methods, this one does not check finished or isLoading before calling
     * the page.
     */
    fun getItemId(s: String, cb: (String) -> Unit) {
        this.webView!!.evaluateJavascript(
                "javascript:window.getTaobaoItemId(\"${Uri.encode(s, "urf-8")}\")",
                ValueCallback<String> { value -> cb(value) }
        )
    }

    /**
     * Only one listener is kept; it runs now if the page has loaded, otherwise onPageFinished runs
     * it.
     */
    fun registerLoadListener(cb: () -> Unit) {
        this.webLoadListener = cb
        if (finished) this.webLoadListener()
    }
}
