/*
 * Builds a new OkHttp client on every call. Each client uses 15-second connect, read and write
 * timeouts, retries on connection failure, and applies ParamInterceptor to every request.
 */
package cn.weldabex.gyoa.net

import cn.weldabex.gyoa.net.interceptor.ParamInterceptor
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

object OkHttpFactory {
    // 网络连接超时时间，秒
    private const val NETWORK_TIMEOUT = 15L

    fun createOkHttpClient(): OkHttpClient {
        val builder = OkHttpClient.Builder()
        builder.retryOnConnectionFailure(true)
                .connectTimeout(NETWORK_TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(NETWORK_TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(NETWORK_TIMEOUT, TimeUnit.SECONDS)
                .addInterceptor(ParamInterceptor())
        return builder.build()
    }
}
