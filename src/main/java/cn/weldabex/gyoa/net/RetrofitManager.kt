/*
 * Owns one configured Retrofit instance with Gson conversion, RxJava 2 call adapters and the
 * shared OkHttp client setup. create() builds service interfaces from it. execute() runs the
 * resulting Observable on the IO scheduler and delivers results on the Android main thread.
 */
package cn.weldabex.gyoa.net

import cn.weldabex.gyoa.net.callback.Callback
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

class RetrofitManager(host: String) {
    private val retrofit: Retrofit

    constructor() : this(HOST)

    init {
        val builder = Retrofit.Builder()
        builder.baseUrl(host)
                .addConverterFactory(GsonConverterFactory.create())
                .addConverterFactory(ScalarsConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(OkHttpFactory.createOkHttpClient())
        retrofit = builder.build()
    }

    fun <T> create(service: Class<T>): T {
        return retrofit.create(service)
    }

    fun <T> execute(observable: Observable<T>, callback: Callback<T>) {
        // onStart runs on the thread that calls execute, because observeOn moves only onNext,
        // onError and onComplete.
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ResponsesSubscriber(callback))
    }

    companion object {
        /**
         * Recomputed on every read from the gyoa.server system property plus "/yh/". The trailing
         * slash lets Retrofit resolve relative endpoint paths beneath it.
         */
        val HOST get() = System.getProperty("gyoa.server", "http://203.0.113.10:52136") + "/yh/"
    }
}
