/*
 * Lets Glide fetch network images through OkHttp. The Factory builds one OkHttpClient when it is
 * created and hands that same client to every loader it builds. Each loader turns a GlideUrl into
 * an OkHttpStreamFetcher keyed by that URL.
 */
package cn.weldabex.gyoa.image

import com.bumptech.glide.integration.okhttp3.OkHttpStreamFetcher
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import java.io.InputStream
import java.util.concurrent.TimeUnit
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient

class OkHttpGlideUrlLoader(private val okHttpClient: OkHttpClient) : ModelLoader<GlideUrl, InputStream> {

    override fun buildLoadData(glideUrl: GlideUrl, width: Int, height: Int, options: Options): ModelLoader.LoadData<InputStream>? {
        // The GlideUrl doubles as the cache key, so equal URLs share cached results regardless of
        // width, height or options.
        return ModelLoader.LoadData(glideUrl, OkHttpStreamFetcher(okHttpClient, glideUrl))
    }

    override fun handles(glideUrl: GlideUrl): Boolean {
        return true
    }

    class Factory : ModelLoaderFactory<GlideUrl, InputStream> {

        private val okHttpClient: OkHttpClient

        init {
            val okHttpClientBuilder = OkHttpClient.Builder()
            // Write, read and connect timeouts are 30 seconds each. The pool keeps at most 10 idle
            // connections, each for up to one hour.
            okHttpClientBuilder.writeTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .connectionPool(ConnectionPool(10, 1, TimeUnit.HOURS))
            okHttpClient = okHttpClientBuilder.build()
        }

        override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<GlideUrl, InputStream> {
            return OkHttpGlideUrlLoader(okHttpClient)
        }

        override fun teardown() {}

    }
}
