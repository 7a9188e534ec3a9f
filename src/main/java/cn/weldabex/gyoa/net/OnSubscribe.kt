/*
 * Adapts a blocking call() into an Observable source. Its result is emitted and then completed,
 * and any exception it throws is passed to onError.
 */
package cn.weldabex.gyoa.net

import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

abstract class OnSubscribe<T> : ObservableOnSubscribe<T> {
    abstract fun call(): T?

    override fun subscribe(observableEmitter: ObservableEmitter<T>) {
        try {
            observableEmitter.onNext(call())
            observableEmitter.onComplete()
        } catch (ex: Exception) {
            observableEmitter.onError(ex)
        }

    }
}
