/*
 * Retrofit converter factory that sends every response body through GsonResponseBodyConverter,
 * which unwraps the server envelope, and every request body through GsonRequestBodyConverter,
 * which writes JSON. Both converters share the one Gson instance given at construction, so
 * adapters registered on it apply in both directions.
 */
package cn.weldabex.gyoa.net

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit
import java.lang.reflect.Type

class GsonConverterFactory
/**
 * Create an instance using `gson` for conversion. Encoding to JSON and
 * decoding from JSON (when no charset is specified by a header) will use UTF-8.
 */
constructor(private val gson: Gson = Gson()) : Converter.Factory() {

    override fun responseBodyConverter(
        type: Type?,
        annotations: Array<Annotation>?,
        retrofit: Retrofit?
    ): Converter<ResponseBody, *>? {
        // No type is declined here: every return type gets the envelope-unwrapping converter.
        return GsonResponseBodyConverter<Any>(gson, type!!)
    }

    override fun requestBodyConverter(type: Type?,
                                      parameterAnnotations: Array<Annotation>?,
                                      methodAnnotations: Array<Annotation>?,
                                      retrofit: Retrofit?): Converter<*, RequestBody>? {
        // The adapter is resolved once, when Retrofit asks for this converter, and is then reused
        // for each request body.
        val adapter = gson.getAdapter(TypeToken.get(type!!))
        return GsonRequestBodyConverter(gson, adapter)
    }

    companion object {
        fun create(): GsonConverterFactory {
            return create(Gson())
        }

        fun create(gson: Gson): GsonConverterFactory {
            return GsonConverterFactory(gson)
        }
    }
}
