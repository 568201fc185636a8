// Stand-in for the WebView engine under Robolectric: runs the page at stubs/ plus the URL's path in Rhino.
package stubs

import android.os.Handler
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import org.mozilla.javascript.Context
import org.mozilla.javascript.NativeJSON
import org.mozilla.javascript.Scriptable
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView
import java.io.File
import java.net.URI

@Implements(WebView::class)
class ShadowScriptWebView : ShadowWebView() {
    @RealObject
    private lateinit var view: WebView
    private val main = Handler(Looper.getMainLooper())
    /**
     * Unlike a browser WebView, scripts get only Rhino's standard objects, with window naming the
     * global scope itself: no DOM, document or network.
     */
    private val window: Scriptable = Context.enter().use { it.initStandardObjects() }

    init {
        window.put("window", window, window)
    }

    private fun run(script: String): String = Context.enter().use {
        val value = it.evaluateString(window, script, "page", 1, null)
        NativeJSON.stringify(it, window, value, null, null) as? String ?: "null"
    }

    @Implementation
    override fun loadUrl(url: String) {
        super.loadUrl(url)
        // Unlike a real WebView, which fetches the URL, this reads a local file at stubs plus the
        // URL path, ignoring scheme, host and query, and runs only the text of its first script
        // block.
        val page = File("stubs" + URI(url).path).readText()
        run(page.substringAfter("<script>").substringBefore("</script>"))
        main.post { webViewClient.onPageFinished(view, url) }
    }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        val value = run(script)
        main.post { callback?.onReceiveValue(value) }
    }
}
