/*
 * Builds OkHttp request bodies and multipart parts for plain text, image files and JSON strings,
 * using the shared media types declared below.
 */
package cn.weldabex.gyoa.net

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.apache.commons.lang3.StringUtils
import java.io.File

object RequestBodyFactory {

    val TEXT: MediaType? = MediaType.parse("text/plain")
    val IMAGE: MediaType? = MediaType.parse("image/*")
    val JSON: MediaType? = MediaType.parse("application/json; charset=utf-8")

    fun createText(text: String): RequestBody {
        return RequestBody.create(TEXT, StringUtils.defaultString(text, ""))
    }

    fun createImage(key: String, file: File): MultipartBody.Part {
        // The file's name becomes the part's filename. Its contents are read from disk when the
        // request is written, not here.
        return MultipartBody.Part.createFormData(key, file.name,
                RequestBody.create(IMAGE, file))
    }

    fun createText(key: String, value: String): MultipartBody.Part {
        // A null filename makes this an ordinary form field rather than a file upload.
        return MultipartBody.Part.createFormData(key, null, createText(value))
    }

    fun createJson(json: String): RequestBody {
        return RequestBody.create(JSON, json)
    }
}
