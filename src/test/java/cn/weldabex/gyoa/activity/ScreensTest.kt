/*
 * Checks the app's smaller screens on their own: the image chooser and its grid spacing, the file
 * chooser, the server-address screen and the reader. The image chooser is fed by a provider
 * registered under MediaStore's authority; the file chooser reads files written to external
 * storage. Lists load in the background, so loaded polls until both the adapter and the laid-out
 * children reach the expected count. Results are read from each activity's shadow once it
 * finishes.
 */
package cn.weldabex.gyoa.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Environment
import android.provider.MediaStore
import android.support.v7.widget.RecyclerView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import cn.weldabex.gyoa.DataProvider
import cn.weldabex.gyoa.R
import cn.weldabex.gyoa.web
import cn.weldabex.gyoa.common.Constants
import cn.weldabex.gyoa.common.ResultCode
import cn.weldabex.gyoa.idle
import cn.weldabex.gyoa.idleUntil
import com.tencent.smtt.sdk.TbsReaderView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ScreensTest {

    /**
     * Waiting on childCount as well as the adapter matters, because the tests then read views and
     * offsets from children that must already be laid out.
     */
    private fun RecyclerView.loaded(count: Int) = idleUntil { adapter?.itemCount == count && childCount == count }

    /**
     * createdFromResId gives the drawable resource an ImageView was set from.
     */
    private fun icon(item: android.view.View) = shadowOf(item.findViewById<ImageView>(R.id.icon).drawable).createdFromResId

    @Test
    fun chooseImageMarksOneAndReturnsItsPath() {
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, DataProvider("/sdcard/a.jpg", "/sdcard/b.png"))
        val controller = Robolectric.buildActivity(ChooseImageActivity::class.java).setup()
        val chooser = controller.get()
        val images = chooser.findViewById<RecyclerView>(R.id.images)
        assertTrue(images.loaded(2))
        // Confirming with nothing chosen keeps the screen open and only toasts.
        chooser.findViewById<TextView>(R.id.confirm).performClick()
        assertEquals("请选择图片", ShadowToast.getTextOfLatestToast())
        assertFalse(chooser.isFinishing)

        images.getChildAt(0).findViewById<ImageView>(R.id.image).performClick()
        // Tapping the second image after the first moves the single mark to it, so only the second
        // shows checked.
        images.getChildAt(1).findViewById<ImageView>(R.id.image).performClick()
        idle()
        val marks = (0..1).map { shadowOf(images.getChildAt(it).findViewById<ImageView>(R.id.check).drawable).createdFromResId }
        assertEquals(listOf(R.drawable.check, R.drawable.checked), marks)
        chooser.findViewById<TextView>(R.id.confirm).performClick()
        // The result carries the CHOOSE_IMAGE code and the chosen image's path.
        assertEquals(ResultCode.CHOOSE_IMAGE, shadowOf(chooser).resultCode)
        assertEquals("/sdcard/b.png", shadowOf(chooser).resultIntent.getStringExtra(Constants.PATH))
        assertTrue(chooser.isFinishing)
    }

    @Test
    fun imageGridSpacesCellsOnlyBetweenThem() {
        // The expected numbers assume five columns: cells 0 to 4 form the first row, and cell 5
        // starts the second.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, DataProvider(*Array(6) { "/sdcard/$it.jpg" }))
        val chooser = Robolectric.buildActivity(ChooseImageActivity::class.java).setup().get()
        val images = chooser.findViewById<RecyclerView>(R.id.images)
        assertTrue(images.loaded(6))
        // Each triple is the gap between a cell and its decorated bounds on the left, right and
        // top.
        val offsets = (0..5).map { Rect().apply { images.getDecoratedBoundsWithMargins(images.getChildAt(it), this) } }
                .zip((0..5).map { images.getChildAt(it) }) { bounds, cell -> listOf(cell.left - bounds.left, bounds.right - cell.right, cell.top - bounds.top) }
        val space = cn.weldabex.gyoa.utils.Utils.dp2px(chooser, 5)
        // Outer edges get nothing: the first column's left and the last column's right are 0, and
        // every cell's two sides sum to four fifths of the space.
        assertEquals(listOf(0, space * 4 / 5, 0), offsets[0])
        assertEquals(listOf(space * 4 / 5, 0, 0), offsets[4])
        // Only the second row is pushed down, by the full space.
        assertEquals(space, offsets[5][2])
        assertTrue(offsets.take(5).all { it[0] + it[1] == space * 4 / 5 })
    }

    @Test
    fun chooseFileListsSupportedFilesWithTheirIcons() {
        val root = Environment.getExternalStorageDirectory()
        // Nine files are written but only seven load: the mp3 and the exe are not listed.
        val names = listOf("a.mp3", "b.txt", "c.docx", "d.ppt", "e.xlsx", "f.zip", "g.png", "h.exe", "i.mp4")
        names.forEach { File(root, "docs/$it").apply { parentFile.mkdirs() }.writeText(it) }
        val chooser = Robolectric.buildActivity(ChooseFileActivity::class.java).setup().get()
        val files = chooser.findViewById<RecyclerView>(R.id.files)
        assertTrue(files.loaded(7))
        val items = (0 until 7).map { files.getChildAt(it) }
        // Names are mapped to icons, so the check does not depend on the order the list shows them
        // in.
        val shown = items.associate { it.findViewById<TextView>(R.id.name).text.toString() to icon(it) }
        assertEquals(mapOf("b.txt" to R.drawable.txt, "c.docx" to R.drawable.word, "d.ppt" to R.drawable.ppt, "e.xlsx" to R.drawable.excle,
                "f.zip" to R.drawable.rar, "g.png" to R.drawable.pic, "i.mp4" to R.drawable.video), shown)
        val item = items.first { it.findViewById<TextView>(R.id.name).text == "c.docx" }
        // Tapping a file returns its path at once, with the CHOOSE_FILE code and no confirm step.
        item.performClick()
        assertEquals(ResultCode.CHOOSE_FILE, shadowOf(chooser).resultCode)
        assertEquals(File(root, "docs/c.docx").path, shadowOf(chooser).resultIntent.getStringExtra(Constants.PATH))

        val other = Robolectric.buildActivity(ChooseFileActivity::class.java).setup().get()
        other.findViewById<TextView>(R.id.cancel).performClick()
        assertTrue(other.isFinishing)
        // Cancel finishes with RESULT_CANCELED and no path.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(other).resultCode)
    }

    @Test
    fun serverAddressIsSavedAndOpened() {
        val index = Robolectric.buildActivity(IndexActivity::class.java).setup().get()
        index.findViewById<EditText>(R.id.url).setText("http://127.0.0.1:9/yh/pda/")
        index.findViewById<TextView>(R.id.confirm).performClick()
        // The typed address is saved in the "gyoa" preferences under "url", and the MainActivity
        // started next loads it.
        assertEquals("http://127.0.0.1:9/yh/pda/", index.getSharedPreferences("gyoa", Context.MODE_PRIVATE).getString("url", null))
        assertTrue(index.isFinishing)
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(index).nextStartedActivity).setup().get()
        assertEquals("http://127.0.0.1:9/yh/pda/", main.web.url)
    }

    @Test
    fun readerRefusesWhatItCannotPreview() {
        // The reader view is added to the container, then the screen toasts that it cannot preview
        // this file and finishes.
        val intent = Intent().putExtra(Constants.FILENAME, "report.v2.docx").putExtra(Constants.FILE_PATH, "/sdcard/gyoa/report.v2.docx")
        val reader = Robolectric.buildActivity(ReaderActivity::class.java, intent).setup().get()
        assertTrue(reader.findViewById<FrameLayout>(R.id.container).getChildAt(0) is TbsReaderView)
        assertEquals("不支持预览该文件", ShadowToast.getTextOfLatestToast())
        assertTrue(reader.isFinishing)
    }
}
