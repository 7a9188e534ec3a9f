/*
 * Runs RetrofitManager and the GsonConverterFactory against a local OfficeServer. An envelope that
 * carries rtData becomes the entity. One without rtData becomes a failure with rtState as the code
 * and rtMsrg as the message. A dead port and a wrong base path arrive as failure codes, and
 * request bodies go out as the bare entity in UTF-8 JSON.
 */
package cn.weldabex.gyoa.net

import cn.weldabex.gyoa.idleUntil
import cn.weldabex.gyoa.net.callback.SimpleCallback
import cn.weldabex.gyoa.net.entity.App
import cn.weldabex.gyoa.net.service.CommonService
import cn.weldabex.gyoa.server.OfficeServer
import okhttp3.MediaType
import okhttp3.ResponseBody
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class NetworkTest {

    /**
     * Whichever callback fires is added to a list. A list is used instead of a single value so
     * that a second callback seen by then would also show in the assertion.
     */
    private fun latestApp(host: String): List<Any> {
        val results = mutableListOf<Any>()
        val manager = RetrofitManager(host)
        manager.execute(manager.create(CommonService::class.java).getLatestApp(), object : SimpleCallback<App>() {
            override fun onSuccess(data: App) {
                results.add(data.versionName!!)
            }

            override fun onFailure(code: Int, message: String) {
                results.add("$code $message")
            }
        })
        idleUntil { results.isNotEmpty() }
        return results
    }

    @Test
    fun envelopeGivesDataOrItsError() {
        val folder = Files.createTempDirectory("office").toFile()
        val release = App().apply { version = 3; versionName = "1.3" }
        // With base /yh/, the request reaches the server's getLatestApp.act handler, which wraps
        // the release with the highest version in rtData.
        OfficeServer(folder, listOf(release)).use { assertEquals(listOf("1.3"), latestApp("${it.address}/yh/")) }
        // With no releases the envelope has rtState 0 and no rtData. That is reported through
        // onFailure as code 0 plus rtMsrg.
        OfficeServer(folder, listOf()).use { assertEquals(listOf("0 没有可用的版本"), latestApp("${it.address}/yh/")) }
        // Nothing listens on port 9, so the connection fails. The test expects code 1 with the
        // timeout message for that failure.
        assertEquals(listOf("1 网络连接超时"), latestApp("http://127.0.0.1:9/yh/"))
        // With base /oa/ the handler is missed and the server answers 404, which is reported as
        // code 404 with the HTTP status text.
        OfficeServer(folder, listOf(release)).use { assertEquals(listOf("404 HTTP 404 Not Found"), latestApp("${it.address}/oa/")) }
    }

    /**
     * Runs the response converter alone, with no Retrofit call and no server, on a body typed
     * application/json.
     */
    private fun convert(json: String) = GsonConverterFactory.create().responseBodyConverter(App::class.java, arrayOf(), null)!!
            .convert(ResponseBody.create(MediaType.parse("application/json"), json))

    @Test
    fun converterRules() {
        // The converter unwraps rtData. A missing rtData throws ApiException with rtState as the
        // code, a body that is not JSON throws code -1, and a missing rtMsrg is tolerated.
        assertEquals(2, (convert("""{"rtState":0,"rtMsrg":"","rtData":{"version":2}}""") as App).version)
        assertEquals(0, assertThrows(ApiException::class.java) { convert("""{"rtState":0,"rtMsrg":"空"}""") }.code)
        assertEquals(-1, assertThrows(ApiException::class.java) { convert("<html>") }.code)
        assertEquals(5, (convert("""{"rtState":0,"rtData":{"version":5}}""") as App).version)

        val body = GsonConverterFactory.create().requestBodyConverter(App::class.java, arrayOf(), arrayOf(), null)!!
        // The factory returns a converter whose input type is a wildcard, so it is cast to one
        // that accepts an App.
        val request = (body as retrofit2.Converter<App, okhttp3.RequestBody>).convert(App().apply { version = 4 })!!
        assertEquals("application/json; charset=UTF-8", request.contentType().toString())
        // Reading the body back with plain Gson and getting version 4 shows the request is the
        // entity itself, with no envelope around it.
        assertEquals(4, Buffer().also { request.writeTo(it) }.readUtf8().let { com.google.gson.Gson().fromJson(it, App::class.java).version })
    }
}
