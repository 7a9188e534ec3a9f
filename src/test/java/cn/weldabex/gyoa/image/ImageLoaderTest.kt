/*
 * Checks ImageLoader's two sources. A PNG copied into a temp folder must show as a bitmap. A URL
 * served by OfficeServer must replace the placeholder, with the app's Glide module routing
 * GlideUrls through OkHttpGlideUrlLoader. Glide.tearDown first drops any Glide instance left by an
 * earlier test, so the module is registered afresh.
 */
package cn.weldabex.gyoa.image

import android.app.Activity
import android.graphics.drawable.BitmapDrawable
import android.view.ViewGroup
import android.widget.ImageView
import cn.weldabex.gyoa.R
import cn.weldabex.gyoa.idleUntil
import cn.weldabex.gyoa.server.OfficeServer
import cn.weldabex.gyoa.utils.FileUtil
import com.bumptech.glide.Glide
import com.bumptech.glide.load.model.GlideUrl
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class ImageLoaderTest {

    @Test
    fun filesAndNetworkImagesLandThroughTheModule() {
        Glide.tearDown()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val folder = Files.createTempDirectory("images").toFile()
        val png = activity.resources.openRawResource(R.drawable.pic).readBytes()
        File(folder, "pic.png").writeBytes(png)
        // Fixed 48×48 layout params give Glide a target size without the view ever being laid out.
        val local = ImageView(activity).apply { layoutParams = ViewGroup.LayoutParams(48, 48) }
        ImageLoader(activity).displayImage(File(folder, "pic.png"), local)
        assertTrue(idleUntil { local.drawable is BitmapDrawable })

        val loaders = Glide.get(activity).registry.getModelLoaders(GlideUrl("http://127.0.0.1/"))
        // single() also fails if more than one loader is registered for GlideUrl.
        assertTrue(loaders.single() is OkHttpGlideUrlLoader)
        OfficeServer(folder, listOf()).use { server ->
            val remote = ImageView(activity).apply { layoutParams = ViewGroup.LayoutParams(48, 48) }
            ImageLoader(activity).displayImage("${server.address}/pic.png", remote, R.drawable.rar)
            // The load counts as done once the drawable is no longer the rar placeholder and
            // FileUtil.mediaDirectory lists more than one entry.
            assertTrue(idleUntil { shadowOf(remote.drawable).createdFromResId != R.drawable.rar && FileUtil.mediaDirectory.list()!!.size > 1 })
        }
    }
}
