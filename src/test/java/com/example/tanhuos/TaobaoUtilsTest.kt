/*
 * Robolectric tests of TaobaoUtils against a local HTTP server on port 18089 that answers with
 * canned JSON wrapped in a data field, picked by item id. After each test, mInstance is cleared by
 * reflection so the next test builds its own instance. Answers come back through the main looper,
 * so helpers idle it and poll until a callback has stored a value.
 */
package com.example.tanhuos

import android.os.Looper
import android.webkit.WebView
import com.example.tanhuos.utils.PreferencesUtil
import com.example.tanhuos.utils.TaobaoUtils
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class TaobaoUtilsTest {
    companion object {
        val asked = mutableListOf<String>()
        var referer: String? = null

        @BeforeClass
        @JvmStatic
        fun serve() = HttpServer.create(InetSocketAddress("localhost", 18089), 0).run {
            val answers = mapOf(
                "1" to """{"item":{"itemId":"1","title":"Cup"}}""",
                "2" to """{"location":"http://localhost:18089/item?id=1&level="}""",
                "3" to """{"action":"login","x5secdata":"x"}"""
            )
            createContext("/") {
                asked += "${it.requestURI}"
                referer = it.requestHeaders.getFirst("Referer")
                // The character after id= picks the answer, so only one-digit ids work: query
                // id=2&level=0 gives 2, the redirect answer.
                val body = """{"data":${answers[it.requestURI.query.substring(3, 4)]}}""".toByteArray()
                it.sendResponseHeaders(200, body.size.toLong())
                it.responseBody.use { out -> out.write(body) }
            }
            start()
        }
    }

    private fun field(name: String) = TaobaoUtils::class.java.getDeclaredField(name).apply { isAccessible = true }
    private val created = field("mInstance")
    /**
     * Read before the next line runs, so it holds the instance App made for the Robolectric
     * application.
     */
    private val byApp = created.get(null)
    private val taobao = TaobaoUtils.instance(RuntimeEnvironment.getApplication())

    @After
    fun forgetInstance() = created.set(null, null)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun <T> await(get: () -> T?): T {
        // Up to 250 tries 20 ms apart, about five seconds, before failing.
        repeat(250) {
            idle()
            get()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("no answer")
    }

    private val got = mutableListOf<JsonObject>()

    private fun details(params: Any): JsonObject {
        // The count before the call makes await wait for this call's answer, not one stored
        // earlier.
        val n = got.size
        taobao.getUrl(params) { got += it }
        return await { got.getOrNull(n) }
    }

    private fun title(params: Any) = details(params)["item"].asJsonObject["title"].asString

    private fun word(ask: (String, (String) -> Unit) -> Unit, text: String): String {
        var word: String? = null
        ask(text) { word = it }
        return await { word }
    }

    @Test
    fun appStartsTheHelperPageAndLoadListenersFire() {
        assertSame(byApp, taobao)
        assertEquals("https", shadowOf(field("webView").get(taobao) as WebView).lastLoadedUrl.take(5))
        var ready = 0
        // The page has not finished yet, so this listener waits for idle; one added after that
        // fires at once, making 1 + 10 = 11.
        taobao.registerLoadListener { ready++ }
        assertEquals(0, ready)
        idle()
        assertEquals(1, ready)
        taobao.registerLoadListener { ready += 10 }
        assertEquals(11, ready)
    }

    @Test
    fun getUrlGivesItemAfterRedirectAndLoginAnswerAndSurvivesTextThatIsNotJson() {
        idle()
        assertEquals("Cup", title(mapOf("itemId" to "1")))
        assertEquals("/item?id=1&level=0", asked.last())
        assertEquals("http://localhost:18089/", referer)
        assertEquals("Cup", title("https://item.example/item.htm?id=2"))
        // Id 2 answers with a location, so a second request follows for id 1, expected with
        // level=0 though the location's level is empty.
        assertEquals(listOf("/item?id=2&level=0", "/item?id=1&level=0"), asked.takeLast(2))
        val login = details(mapOf("itemId" to 3))
        assertEquals("login", login["action"].asString)
        // A login answer is expected back with the url that was asked added to it.
        assertEquals("http://localhost:18089/item?id=3&level=0", login["url"].asString)
        taobao.dealData("not json")
        idle()
        // Three answers so far, from ids 1, 2 and 3; text that is not JSON adds none, and the next
        // request still works.
        assertEquals(3, got.size)
        assertEquals("Cup", title(mapOf("itemId" to "1")))
    }

    @Test
    fun getUrlBeforeThePageHasFinishedRunsOnceItHasWithTheUserLevel() {
        // No idle first: the request is made before the page finishes and must run once it does,
        // with a stored user_level of 2 expected to give level=1.
        PreferencesUtil.preferences.edit().putFloat("user_level", 2f).commit()
        assertEquals("Cup", title(mapOf("itemId" to "1")))
        assertEquals("/item?id=1&level=1", asked.last())
    }

    @Test
    fun shareWordsAndItemIdsComeFromTheText() {
        idle()
        // Each word comes back JSON-quoted; text with no word gives an empty quoted string.
        assertEquals("\"AbCd1234Xy\"", word(taobao::getCodeWord, "Open \uFFE5AbCd1234Xy\uFFE5 to see"))
        assertEquals("\"https://v.douyin.com/iRNBho6/\"", word(taobao::getDouCodeWord, "see https://v.douyin.com/iRNBho6/ now"))
        assertEquals("\"https://u.jd.com/Ab12Cd\"", word(taobao::getJingCodeWord, "see https://u.jd.com/Ab12Cd now"))
        listOf(taobao::getCodeWord, taobao::getDouCodeWord, taobao::getJingCodeWord).forEach {
            assertEquals("\"\"", word(it, "no word here"))
        }
        assertEquals("\"123\"", word(taobao::getItemId, "https://item.example/item.htm?spm=a&id=123"))
    }
}
