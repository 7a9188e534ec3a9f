/*
 * Lets the user pick one file from external storage and returns its path to the caller. onCreate
 * prepares the list and starts GetFilesTask, which walks the whole storage tree off the main
 * thread. onPostExecute then hands the collected files to FileAdapter. Its FileViewHolder shows an
 * icon for each file kind, and on tap it sets the result with the path and finishes.
 */
package cn.weldabex.gyoa.activity

import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import cn.weldabex.gyoa.R
import cn.weldabex.gyoa.adapter.recyclerview.BaseViewHolder
import cn.weldabex.gyoa.adapter.recyclerview.SimpleAdapter
import cn.weldabex.gyoa.common.Constants
import cn.weldabex.gyoa.common.ResultCode
import cn.weldabex.gyoa.utils.FileUtil

import java.io.File

class ChooseFileActivity : AppCompatActivity() {

    private var acceptType: String? = null

    private var fileAdapter: FileAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        acceptType = intent.getStringExtra(Constants.ACCEPT_TYPE)

        setContentView(R.layout.activity_choose_file)

        findViewById<TextView>(R.id.cancel).setOnClickListener { finish() }

        findViewById<RecyclerView>(R.id.files).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.files).addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))

        // The scan starts at the storage root. Its result arrives asynchronously, so the list
        // shows nothing until onPostExecute installs the adapter.
        GetFilesTask().execute(Environment.getExternalStorageDirectory())
    }

    private inner class GetFilesTask : AsyncTask<File, Void, ArrayList<File>>() {

        override fun doInBackground(vararg params: File): ArrayList<File> {
            val root = params[0]

            return loadFiles(root)
        }

        override fun onPostExecute(files: ArrayList<File>?) {
            super.onPostExecute(files)

            // files is not null here because doInBackground returns a list in every case, possibly
            // an empty one.
            fileAdapter = FileAdapter(this@ChooseFileActivity, files!!)
            findViewById<RecyclerView>(R.id.files).adapter = fileAdapter
        }

        // Recursively collects the supported files below the given path
        private fun loadFiles(path: File): ArrayList<File> {
            val result = ArrayList<File>()

            // A regular file is kept only if FileUtil.isValidFile accepts it. Anything else is
            // treated as a directory and descended into depth first, so results follow listFiles
            // order within each directory.
            if (path.isFile) {
                if (FileUtil.isValidFile(path))
                    result.add(path)
            } else {
                // listFiles gives null for unreadable entries. That branch then returns the empty
                // list instead of failing, and the rest of the walk continues.
                val files = path.listFiles() ?: return result

                for (file in files)
                    result.addAll(loadFiles(file))
            }

            return result
        }
    }

    /**
     * Gives SimpleAdapter the row layout and the holder type; each item is bound by
     * FileViewHolder.
     */
    private inner class FileAdapter(context: Context, files: Collection<File>) : SimpleAdapter<File>(context, files) {

        override val contentViewId: Int
            get() = R.layout.item_file

        override fun onCreateViewHolder(itemView: View): BaseViewHolder<File> {
            return FileViewHolder(itemView)
        }
    }

    private inner class FileViewHolder(itemView: View) : BaseViewHolder<File>(itemView) {

        override fun onBind(file: File, position: Int) {
            itemView.findViewById<TextView>(R.id.name).text = file.name

            // The checks run in this order and the first match wins; for a file matching none of
            // them, no icon is set here.
            if (FileUtil.isAudio(file) || FileUtil.isVideo(file))
                itemView.findViewById<ImageView>(R.id.icon).setImageResource(R.drawable.video)
            else if (FileUtil.isText(file))
                itemView.findViewById<ImageView>(R.id.icon).setImageResource(R.drawable.txt)
            else if (FileUtil.isWord(file))
                itemView.findViewById<ImageView>(R.id.icon).setImageResource(R.drawable.word)
            else if (FileUtil.isPowerPoint(file))
                itemView.findViewById<ImageView>(R.id.icon).setImageResource(R.drawable.ppt)
            else if (FileUtil.isExcel(file))
                itemView.findViewById<ImageView>(R.id.icon).setImageResource(R.drawable.excle)
            else if (FileUtil.isRarOrZip(file))
                itemView.findViewById<ImageView>(R.id.icon).setImageResource(R.drawable.rar)
            else if (FileUtil.isImage(file))
                itemView.findViewById<ImageView>(R.id.icon).setImageResource(R.drawable.pic)

            // Tapping a row returns the file path under Constants.PATH with ResultCode.CHOOSE_FILE
            // as the result code, then closes the screen.
            itemView.setOnClickListener({
                val intent = Intent()
                intent.putExtra(Constants.PATH, file.path)
                setResult(ResultCode.CHOOSE_FILE, intent)
                finish()
            })
        }
    }
}
