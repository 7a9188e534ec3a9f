/*
 * Unwraps the server's JSON envelope. A non-zero status becomes an ApiException carrying that
 * status; otherwise the payload is returned as the requested type. Any other failure becomes an
 * ApiException with code -1, so callers only ever see ApiException.
 */
package cn.weldabex.gyoa.net

import cn.weldabex.gyoa.utils.LogUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import okhttp3.ResponseBody
import retrofit2.Converter
import java.io.IOException
import java.lang.reflect.Type

class GsonResponseBodyConverter<T>(private val gson: Gson, private val type: Type) : Converter<ResponseBody, T> {

    @Throws(IOException::class)
    override fun convert(value: ResponseBody): T {
        return try {
            val json = value.string()
            LogUtils.debug(json)

            val responseType = object : TypeToken<ResponseData<T>>() {
            }.type
            val data = gson.fromJson<ResponseData<T>>(json, responseType)
            val message = data.message ?: ""
            when {
                data.code != 0 -> throw ApiException(data.code, message)
                else -> {
                    // T is erased at runtime, so the payload first arrives as Gson's generic
                    // structures. Re-serializing it and parsing against type yields the real
                    // class.
                    val result = gson.fromJson<Any>(gson.toJson(data.data), type)
                    // For example, rtState 0 with a missing or null rtData parses to null and
                    // throws ApiException(0, message).
                    if (result != null) result as T else throw ApiException(data.code, message)
                }
            }
        } catch (ex: ApiException) {
            throw ex
        } catch (ex: Exception) {
            throw ApiException(-1, ex.message ?: ex.toString())
        } finally {
            value.close()
        }
    }
}
