/*
 * Utility helpers for an Android app. They build a download target file under external storage,
 * resolve content and document URIs to file system paths, and open local files with a viewer
 * picked from the file name. They also dial, send SMS, convert dp to px, encode URLs, and fetch
 * and install an update package. Path resolution flows from getContentPath to getPath and then to
 * getDataColumn, which queries the MediaStore data column. download and install share one fixed
 * path, and download only enqueues the transfer, so install must run after it has finished.
 */
package cn.weldabex.gyoa.utils

import android.Manifest
import android.annotation.TargetApi
import android.app.DownloadManager
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.support.v4.content.FileProvider
import android.support.v7.app.AlertDialog
import android.widget.Toast
import cn.weldabex.gyoa.R
import java.io.File
import java.net.URLDecoder
import java.util.regex.Pattern
import org.apache.commons.io.FileUtils
import org.apache.commons.lang3.StringUtils

object Utils {

    /**
     * Takes the text after the last slash (the whole string if there is none) and URL-decodes it
     * as the file name. An empty name makes the file equal the folder itself, which fails the
     * check below, so the result is null. Any exception, including a failed folder creation, also
     * gives null.
     */
    fun createFileFromUrl(url: String): File? {
        return try {
            val folder = File(Environment.getExternalStorageDirectory(), "financialSystem")
            FileUtils.forceMkdir(folder)
            val fileName = url.substring(url.lastIndexOf("/") + 1)
            val name = URLDecoder.decode(fileName, "UTF-8")
            val file = File(folder, name)
            // The canonical comparison rejects decoded names that leave the folder; for example
            // "..%2Fx" decodes to "../x", resolves outside "financialSystem" and yields null.
            if (file.canonicalPath.startsWith(folder.canonicalPath + File.separator)) file else null
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Resolves a file system path for the given uri, handling document provider uris.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    fun getContentPath(context: Context, uri: Uri): String? {
        // Non-document URIs: file URIs give their path directly, and anything else is looked up
        // through the content resolver.
        if (!DocumentsContract.isDocumentUri(context, uri)) {
            return when {
                StringUtils.equalsIgnoreCase("file", uri.scheme) -> uri.path
                else -> getPath(context, uri)
            }
        }
        if (StringUtils.equals("com.android.externalstorage.documents", uri.authority)) {
            val docId = DocumentsContract.getDocumentId(uri)
            // An id such as "primary:Download/a.pdf" splits into the volume and the relative path;
            // only the primary volume is mapped to a path, and other volumes return null.
            val split = docId.split(":")
                    .dropLastWhile(String::isEmpty)
                    .toTypedArray()
            return when {
                split[0].equals("primary", ignoreCase = true) -> Environment.getExternalStorageDirectory().toString() + "/" + split[1]
                else -> null
            }
        } else if (StringUtils.equals("com.android.providers.media.documents", uri.authority)) {
            val docId = DocumentsContract.getDocumentId(uri)
            val split = docId.split(":")
                    .dropLastWhile(String::isEmpty)
                    .toTypedArray()
            val type = split[0]
            // An id such as "image:42" selects the images table and queries row _ID 42; unknown
            // types fall back to the generic external files table.
            val contentUri = when (type) {
                "image" -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                "video" -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                "audio" -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                else -> MediaStore.Files.getContentUri("external")
            }
            val selection = MediaStore.MediaColumns._ID + "=?"
            val selectionArgs = arrayOf(split[1])
            return getDataColumn(context, contentUri, selection, selectionArgs)
        } else if (StringUtils.equals("com.android.providers.downloads.documents", uri.authority)) {
            val id = DocumentsContract.getDocumentId(uri)
            // A "raw:" prefix carries an absolute path that is returned as is; otherwise the id
            // must be numeric, and a non-numeric id yields null through toLongOrNull.
            if (id.startsWith("raw:")) return id.substring("raw:".length)
            val contentUri = Uri.parse("content://downloads/public_downloads")
            return id.toLongOrNull()?.let { getDataColumn(context, ContentUris.withAppendedId(contentUri, it)) }
        }
        return getPath(context, uri)
    }

    /**
     * Queries only the DATA column and returns its value from the first row. It returns null when
     * the resolver gives no cursor or no rows. Query exceptions propagate to the caller, but the
     * cursor is still closed in the finally block.
     */
    fun getDataColumn(context: Context, uri: Uri?, selection: String? = null,
                              selectionArgs: Array<String>? = null): String? {
        var cursor: Cursor? = null
        val column = MediaStore.MediaColumns.DATA
        val projection = arrayOf(column)
        try {
            cursor = context.contentResolver.query(uri, projection, selection, selectionArgs, null)
            if (cursor != null && cursor.moveToFirst()) {
                val columnIndex = cursor.getColumnIndexOrThrow(column)
                return cursor.getString(columnIndex)
            }
        } finally {
            cursor?.close()
        }
        return null
    }

    fun getPath(context: Context, uri: Uri, selection: String? = null,
                        selectionArgs: Array<String>? = null): String? {
        when {
            // URIs from this photos authority are not queried; their last path segment is returned
            // in its place.
            StringUtils.equals("com.google.android.apps.photos.content", uri.authority) -> return uri.lastPathSegment
            else -> return getDataColumn(context, uri, selection, selectionArgs)
        }

    }

    fun createUri(context: Context, file: File): Uri {
        val uri: Uri
        // From N on, a FileProvider content URI is built, and its authority must match the
        // provider the app declares. Older versions get a plain file URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, "cn.weldabex.gyoa.fileprovider", file)
        } else {
            uri = Uri.fromFile(file)
        }
        return uri
    }

    fun openFile(context: Context, file: File?, extension: String? = null) {
        if (file == null) {
            return
        }

        if (!file.exists()) {
            return
        }

        val name: String = file.name
        val intent = Intent(Intent.ACTION_VIEW)
        intent.addCategory(Intent.CATEGORY_DEFAULT)

        val uri = createUri(context, file)

        // Checks run in order, and the first match wins. A non-blank extension argument is used
        // verbatim as the MIME type. Matching is case-sensitive, so "report.docx" gives
        // application/msword, while "REPORT.PDF" and audio files fall through to text/plain.
        val mimeType = when {
            StringUtils.isNotBlank(extension) -> extension!!
            isImage(name) -> "image/*"
            isWord(name) -> "application/msword"
            isExcel(name) -> "application/vnd.ms-excel"
            isPowerPoint(name) -> "application/vnd.ms-powerpoint"
            isVideo(name) -> "video/*"
            isRarOrZip(name) -> if (name.endsWith(".zip")) "application/zip" else "application/x-rar-compressed"
            isPdf(name) -> "application/pdf"
            else -> "text/plain"
        }

        intent.setDataAndType(uri, mimeType)
        // Assigning flags replaces any earlier ones, so the read grant is added afterwards;
        // without it the viewer could not read a FileProvider URI.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(intent)
    }

    fun isImage(name: String): Boolean {
        if (StringUtils.isEmpty(name)) {
            return false
        }
        // At least one character must precede the dot, so ".png" alone is rejected. Matching is
        // case-sensitive, and the other is* checks follow the same pattern.
        val rule = "^.+\\.((jpe?g)|(png)|(gif))$"
        val pattern = Pattern.compile(rule)
        val matcher = pattern.matcher(name)
        return matcher.find()
    }

    fun isVideo(name: String): Boolean {
        if (StringUtils.isEmpty(name)) {
            return false
        }
        val rule = "^.+\\.((mp4)|(wmv)|(avi))$"
        val pattern = Pattern.compile(rule)
        val matcher = pattern.matcher(name)
        return matcher.find()
    }

    fun isPdf(name: String): Boolean {
        if (StringUtils.isEmpty(name)) {
            return false
        }
        val rule = "^.+\\.pdf$"
        val pattern = Pattern.compile(rule)
        val matcher = pattern.matcher(name)
        return matcher.find()
    }

    fun isAudio(name: String): Boolean {
        if (StringUtils.isEmpty(name)) {
            return false
        }
        val rule = "^.+\\.((amr)|(mp3)|(aac)|(ogg))$"
        val pattern = Pattern.compile(rule)
        val matcher = pattern.matcher(name)
        return matcher.find()
    }


    fun isExcel(name: String): Boolean {
        if (StringUtils.isEmpty(name)) {
            return false
        }
        val rule = "^.+\\.xlsx?$"
        val pattern = Pattern.compile(rule)
        val matcher = pattern.matcher(name)
        return matcher.find()
    }

    fun isWord(name: String): Boolean {
        if (StringUtils.isEmpty(name)) {

            return false
        }
        val rule = "^.+\\.docx?$"
        val pattern = Pattern.compile(rule)
        val matcher = pattern.matcher(name)
        return matcher.find()
    }

    fun isPowerPoint(name: String): Boolean {
        if (StringUtils.isEmpty(name)) {
            return false
        }
        val rule = "^.+\\.pptx?$"
        val pattern = Pattern.compile(rule)
        val matcher = pattern.matcher(name)
        return matcher.find()
    }

    fun isText(name: String): Boolean {
        if (StringUtils.isEmpty(name)) {
            return false
        }
        val rule = "^.+\\.txt$"
        val pattern = Pattern.compile(rule)
        val matcher = pattern.matcher(name)
        return matcher.find()
    }


    fun isRarOrZip(name: String): Boolean {
        if (StringUtils.isEmpty(name)) {
            return false
        }
        val rule = "^.+\\.((rar)|(zip))$"
        val pattern = Pattern.compile(rule)
        val matcher = pattern.matcher(name)
        return matcher.find()
    }

    fun getSuffix(file: File): String? {
        val path = file.name
        return getSuffix(path)
    }

    /**
     * The suffix keeps its dot, so "a.tar.gz" gives ".gz". With no dot, lastIndexOf returns -1,
     * substring throws, and the caught exception leaves null.
     */
    fun getSuffix(path: String): String? {
        var suffix: String? = null
        try {
            suffix = path.substring(path.lastIndexOf('.'))
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return suffix
    }

    fun dp2px(context: Context, dpValue: Number): Int {
        val scale = context.resources.displayMetrics.density
        // Adding 0.5 before truncating rounds to the nearest pixel; 3 dp at density 1.5 gives 4.5
        // + 0.5 = 5.
        return (dpValue.toFloat() * scale + 0.5f).toInt()
    }

    fun call(context: Context, telephone: String) {
        val builder = AlertDialog.Builder(context)
        builder.setMessage(telephone)
        // The call permission is checked only when the button is tapped. If it is missing, a toast
        // is shown and no call is placed.
        builder.setPositiveButton("呼叫") { _, _ ->
            val intent = Intent(Intent.ACTION_CALL)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.data = Uri.parse("tel:$telephone")
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(context, "您还没有授权\"手机拨号\"权限", Toast.LENGTH_LONG).show()
                return@setPositiveButton
            }
            context.startActivity(intent)
        }
        builder.setNegativeButton("取消", null)
        builder.create().show()
    }

    fun sendSMS(context: Context, telephone: String) {
        // The smsto scheme opens a messaging app with the recipient filled in; nothing is sent
        // automatically.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + telephone))
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(intent)
    }

    fun encodeUri(uri: String): String {
        // The listed characters stay unencoded, so URL structure and existing percent escapes
        // survive, while spaces and other characters are escaped; "a b" becomes "a%20b".
        return Uri.encode(uri, ":/-![].,%?&=")
    }

    fun download(context: Context, url: String?) {
        val file = File(
                Environment.getExternalStoragePublicDirectory("gyoa"),
                "gyoa.apk")
        val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        FileUtils.forceMkdirParent(file)
        // Any earlier package at this path is removed first, because install always reads this
        // exact file.
        if (file.exists()) {
            FileUtils.forceDelete(file)
        }

        val request = DownloadManager.Request(Uri.parse(url))
        request.setDestinationInExternalPublicDir(
                "gyoa",
                "gyoa.apk")
        request.allowScanningByMediaScanner()
        request.setTitle(context.resources.getString(R.string.app_name) + "程序更新")
        request.setDescription("下载到:" + file.parentFile.absolutePath)
        request.setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        // enqueue returns at once and the transfer runs in the system download service; the
        // returned id is not kept, so completion is not tracked here.
        manager.enqueue(request)
    }

    fun install(context: Context) {
        // Reads the same fixed path that download writes to; the file must already be fully
        // downloaded when this is called.
        val file = File(Environment.getExternalStoragePublicDirectory("gyoa"),
                "gyoa.apk")
        val intent = Intent(Intent.ACTION_VIEW)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        intent.setDataAndType(createUri(context, file), "application/vnd.android.package-archive")
        context.startActivity(intent)
    }
}
