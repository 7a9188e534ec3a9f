/*
 * Configures Glide for the whole app. @GlideModule lets Glide's annotation processor generate the
 * GlideApp and GlideRequests that ImageLoader uses. applyOptions sizes the memory pools and caches
 * for the device and puts the disk cache in the media directory. registerComponents routes every
 * GlideUrl load through OkHttpGlideUrlLoader. Manifest parsing is off, so modules declared in the
 * manifest are not loaded.
 */
package cn.weldabex.gyoa.image

import android.content.Context
import android.graphics.Bitmap
import cn.weldabex.gyoa.utils.FileUtil
import com.bumptech.glide.Glide
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.Registry
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.bitmap_recycle.LruArrayPool
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool
import com.bumptech.glide.load.engine.cache.DiskLruCacheFactory
import com.bumptech.glide.load.engine.cache.LruResourceCache
import com.bumptech.glide.load.engine.cache.MemorySizeCalculator
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.request.RequestOptions
import java.io.InputStream

@GlideModule
class AppGlideModule : com.bumptech.glide.module.AppGlideModule() {
    override fun applyOptions(context: Context, builder: GlideBuilder) {
        // Sizes come from MemorySizeCalculator's defaults for this device's memory and screen.
        val calculator = MemorySizeCalculator.Builder(context).build()
        // The disk cache limit is 100L * 1024 * 1024 = 104,857,600 bytes (100 MiB).
        // DiskCacheStrategy.ALL keeps both source data and transformed results, with transformed
        // bitmaps encoded as JPEG.
        builder.setBitmapPool(LruBitmapPool(calculator.bitmapPoolSize.toLong()))
                .setMemoryCache(LruResourceCache(calculator.memoryCacheSize.toLong()))
                .setDiskCache(DiskLruCacheFactory(FileUtil.mediaDirectory.path, 100L * 1024 * 1024))
                .setDefaultRequestOptions(RequestOptions.encodeFormatOf(Bitmap.CompressFormat.JPEG)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .format(DecodeFormat.PREFER_ARGB_8888))
                .setArrayPool(LruArrayPool(calculator.arrayPoolSizeInBytes))
    }

    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        registry.replace(GlideUrl::class.java, InputStream::class.java, OkHttpGlideUrlLoader.Factory())
    }

    override fun isManifestParsingEnabled(): Boolean {
        return false
    }
}
