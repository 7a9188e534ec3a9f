/*
 * Shows every image from the device media store in a five-column grid, lets the user mark one and
 * returns its file path on confirm. ImageTask queries the media store off the main thread and
 * builds ImageAdapter from the paths. Each ImageViewHolder draws a check mark when its path equals
 * currentPath and changes currentPath on tap. The selection lives only in currentPath, which the
 * confirm button reads.
 */
package cn.weldabex.gyoa.activity

import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.provider.MediaStore
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.DisplayMetrics
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import cn.weldabex.gyoa.R
import cn.weldabex.gyoa.adapter.recyclerview.BaseViewHolder
import cn.weldabex.gyoa.adapter.recyclerview.SimpleAdapter
import cn.weldabex.gyoa.common.Constants
import cn.weldabex.gyoa.common.ResultCode
import cn.weldabex.gyoa.image.ImageLoader
import cn.weldabex.gyoa.utils.FileUtil
import cn.weldabex.gyoa.utils.Utils
import cn.weldabex.library.ui.decoration.GridViewSpaceItemDecoration

import java.io.File

class ChooseImageActivity : AppCompatActivity() {

    /**
     * Path of the selected image, or null until the first tap. Since it is a single value, only
     * one image is selected at a time.
     */
    private var currentPath: String? = null

    private lateinit var imageAdapter: ImageAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choose_image)

        findViewById<TextView>(R.id.cancel).setOnClickListener { finish() }

        findViewById<TextView>(R.id.confirm).setOnClickListener {
            // Confirming with nothing picked shows a toast and keeps the screen open.
            if (currentPath == null) {
                Toast.makeText(this@ChooseImageActivity, "请选择图片", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }

            val intent = Intent()
            intent.putExtra(Constants.PATH, currentPath)
            setResult(ResultCode.CHOOSE_IMAGE, intent)
            finish()
        }

        // Five columns with 5dp gaps; ImageViewHolder uses the same two numbers when it sizes
        // cells.
        findViewById<RecyclerView>(R.id.images).layoutManager = GridLayoutManager(this, 5)
        findViewById<RecyclerView>(R.id.images).addItemDecoration(GridViewSpaceItemDecoration(5, Utils.dp2px(this, 5)))

        ImageTask().execute()
    }

    inner class ImageTask : AsyncTask<Void, Void, ArrayList<String>>() {

        override fun doInBackground(vararg params: Void): ArrayList<String> {
            val result = ArrayList<String>()

            var cursor: Cursor? = null
            try {
                // Only the DATA column (the file path) is requested, with no selection filter and
                // no sort order.
                cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        arrayOf(MediaStore.Images.Media.DATA), null, null, null)

                // If query returns null, the !! throws and the catch absorbs it, so the grid is
                // shown empty.
                while (cursor!!.moveToNext()) {
                    result.add(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)))
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                FileUtil.close(cursor)
            }

            return result
        }

        override fun onPostExecute(result: ArrayList<String>?) {
            super.onPostExecute(result)

            // result is non-null because doInBackground always returns a list. imageAdapter is
            // assigned here, before any holder click can call notifyDataSetChanged on it.
            imageAdapter = ImageAdapter(this@ChooseImageActivity, result!!)
            findViewById<RecyclerView>(R.id.images).adapter = imageAdapter
        }
    }

    inner class ImageAdapter(context: Context, collection: Collection<String>) : SimpleAdapter<String>(context, collection) {

        override val contentViewId: Int
            get() = R.layout.item_image

        override fun onCreateViewHolder(itemView: View): BaseViewHolder<String> {
            return ImageViewHolder(itemView)
        }
    }

    inner class ImageViewHolder(itemView: View) : BaseViewHolder<String>(itemView) {

        private var size: Int

        init {
            val metrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(metrics)

            // Cell width is (screen width − four 5dp gaps) / 5. For example, a 1080px screen at 3x
            // density gives (1080 − 4·15) / 5 = 204px.
            size = (metrics.widthPixels - Utils.dp2px(this@ChooseImageActivity, 5) * 4) / 5
        }

        override fun onBind(path: String, position: Int) {
            if (path == currentPath)
                itemView.findViewById<ImageView>(R.id.check).setImageResource(R.drawable.checked)
            else
                itemView.findViewById<ImageView>(R.id.check).setImageResource(R.drawable.check)

            // A new ImageLoader is created on each bind and asked to load the file at the computed
            // cell size.
            ImageLoader(this@ChooseImageActivity).displayImage(Uri.fromFile(File(path)),
                    itemView.findViewById<ImageView>(R.id.image), size)

            itemView.findViewById<ImageView>(R.id.image).setOnClickListener {
                currentPath = path
                // Refreshing the whole list rebinds every row, so the previously checked cell goes
                // back to the unchecked icon.
                imageAdapter.notifyDataSetChanged()
            }
        }
    }
}
