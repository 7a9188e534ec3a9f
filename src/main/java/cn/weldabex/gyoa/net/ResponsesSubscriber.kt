/*
 * Observer that forwards RxJava events to a Callback and turns each error into a numeric code and
 * a message. Every callback call is wrapped, so an exception thrown by the callback is only
 * printed and never reaches RxJava.
 */
package cn.weldabex.gyoa.net

import cn.weldabex.gyoa.net.callback.Callback
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.util.concurrent.TimeoutException

class ResponsesSubscriber<T>(private val callback: Callback<T>) : Observer<T> {

    override fun onComplete() {
        try {
            callback.onComplete()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun onError(e: Throwable) {
        try {
            // ApiException keeps its own code. Timeouts and refused connections map to code 1.
            // Anything else maps to 404 with its message, or its string form when the message is
            // null.
            when (e) {
                is ApiException -> callback.onFailure(e.code, e.message!!)
                is TimeoutException, is SocketTimeoutException, is ConnectException -> callback.onFailure(1, "网络连接超时")
                else -> callback.onFailure(404, e.message ?: e.toString())
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }

    override fun onSubscribe(disposable: Disposable) {
        try {
            callback.onStart()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun onNext(t: T) {
        try {
            callback.onSuccess(t)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
}
