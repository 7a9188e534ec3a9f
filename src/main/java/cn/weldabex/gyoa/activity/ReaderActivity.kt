/*
 * Shows a local file inside this activity using the TbsReaderView document viewer. onCreate reads
 * the file name and path from the intent, checks the extension, and either opens the file or shows
 * a toast and closes. onDestroy stops the viewer.
 */
package cn.weldabex.gyoa.activity

import android.os.Bundle
import android.os.Environment
import android.support.v7.app.AppCompatActivity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Toast

import cn.weldabex.gyoa.R
import cn.weldabex.gyoa.common.Constants

import com.tencent.smtt.sdk.TbsReaderView

import java.io.File

class ReaderActivity : AppCompatActivity() {

    lateinit var reader: TbsReaderView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_reader)
        val bundle = Bundle()
        val filename = intent.getStringExtra(Constants.FILENAME)
        bundle.putString(Constants.FILE_PATH, intent.getStringExtra(Constants.FILE_PATH))
        // The viewer's temporary directory is the "gyoa" folder under external storage.
        bundle.putString(Constants.TEMP_PATH, File(Environment.getExternalStorageDirectory(), "gyoa").getPath())
        // The callback ignores every event the viewer sends back.
        reader = TbsReaderView(this) {
            _: Int?, _: Any? , _: Any? ->
        }
        this.findViewById<FrameLayout>(R.id.container).addView(reader
                , FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // For "report.docx" lastIndexOf gives 6, so the suffix is "docx". With no dot, -1 + 1 = 0
        // and the suffix is the whole name.
        val suffix = filename.substring(filename.lastIndexOf(".") + 1)
        // preOpen decides from the suffix alone whether the file can be shown. If it can't, the
        // toast says the file can't be previewed and the activity finishes.
        if (reader.preOpen(suffix, false)) {
            reader.openFile(bundle)
        } else {
            Toast.makeText(this, "不支持预览该文件", Toast.LENGTH_LONG).show()
            this.finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // reader is assigned before either branch in onCreate, so it is always initialized here.
        reader.onStop()
    }
}
