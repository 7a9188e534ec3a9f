/*
 * Unguarded counterpart of ResponsesSubscriber. It forwards events straight to the Callback,
 * passes ApiException codes through and maps every other error, timeouts included, to 404. An
 * exception thrown by the callback propagates into RxJava.
 */
package cn.weldabex.gyoa.net

import cn.weldabex.gyoa.net.callback.Callback
import io.reactivex.Observer
import io.reactivex.disposables.Disposable

class Subscriber<T>
/**
 * 构造
 */
(private val callback: Callback<T>) : Observer<T> {

    override fun onError(e: Throwable) {
        if (e is ApiException) {
            callback.onFailure(e.code, e.message!!)
        } else {
            callback.onFailure(404, e.message ?: e.toString())
        }
    }

    override fun onComplete() {
        callback.onComplete()
    }

    override fun onSubscribe(disposable: Disposable) {
        callback.onStart()
    }

    override fun onNext(t: T) {
        callback.onSuccess(t)
    }
}
