/*
 * Logs each outgoing request's URL together with its parameters, then proceeds with the same
 * request object. GET parameters are taken from the text after the last '?' in the URL string.
 * Other methods contribute fields only when the body is a form. Everything goes into one map that
 * is logged once per request.
 */
package cn.weldabex.gyoa.net.interceptor

import cn.weldabex.gyoa.utils.LogUtils

import okhttp3.FormBody
import okhttp3.Interceptor
import okhttp3.Response

class ParamInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val map = HashMap<String, String>()
        val request = chain.request()
        val method = request.method()
        val url = request.url()
        val path = url.toString()
        // The URL sits under a fixed key in the same map, so a parameter with that exact name
        // would replace it.
        map["请求路径"] = path
        if (method == "GET") {
            if (path.lastIndexOf("?") != -1) {
                val query = path.substring(path.lastIndexOf("?") + 1)
                val params = query.split("&".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                for (param in params) {
                    // Trailing empty parts are dropped, so "a=1" is kept, while "a=" (one part)
                    // and "a=1=2" (three parts) are skipped; a repeated name keeps its last value.
                    val pair = param.split("=".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    if (pair.size == 2) {
                        map[pair[0]] = pair[1]
                    }
                }
            }
        } else {
            val body = request.body()
            // JSON, multipart or empty bodies add nothing beyond the URL.
            if (body is FormBody) {
                for (i in 0 until body.size()) {
                    map[body.name(i)] = body.value(i)
                }
            }
        }
        LogUtils.debug(map)
        return chain.proceed(request)
    }

}
