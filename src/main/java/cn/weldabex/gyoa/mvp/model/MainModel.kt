/*
 * Performs the network and file work behind the main screen. It builds a CommonService once
 * through RetrofitManager, then uses it to fetch the latest app info or to download a file to
 * disk, and it can also delete the app's home directory. The download and cache jobs run on an
 * RxJava io thread and deliver their result on the Android main thread through a Subscriber that
 * wraps the caller's Callback.
 */
package cn.weldabex.gyoa.mvp.model

import cn.weldabex.gyoa.net.RetrofitManager
import cn.weldabex.gyoa.net.Subscriber
import cn.weldabex.gyoa.net.callback.Callback
import cn.weldabex.gyoa.net.entity.App
import cn.weldabex.gyoa.net.entity.Download
import cn.weldabex.gyoa.net.service.CommonService

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.io.FileOutputStream

import cn.weldabex.gyoa.utils.FileUtil

import org.apache.commons.io.FileUtils
import org.apache.commons.io.IOUtils

class MainModel {

    private val retrofitManager = RetrofitManager()

    private val commonService: CommonService

    init {
        // The service is created once here and reused by every call on this model.
        commonService = retrofitManager.create(CommonService::class.java)
    }


    fun getLatestApp(callback: Callback<App>) {
        retrofitManager.execute(commonService.getLatestApp(), callback)
    }

    fun download(download: Download, callback: Callback<List<File>>) {
        Observable.just(download)
                .map { download ->
                    var file: File? = null
                    var os: FileOutputStream? = null
                    try {
                        // execute() blocks, which works here because this map runs on the io
                        // scheduler chosen below.
                        val response = commonService.download(download.url).execute()
                        if (response.isSuccessful) {
                            file = File(download.path)
                            // Creates any missing parent folders so that the FileOutputStream
                            // below can open the path.
                            FileUtils.forceMkdirParent(file)
                            os = FileOutputStream(file)
                            // A successful download yields a one-element list. A non-successful
                            // response yields an empty list, which the presenter reports as an
                            // error.
                            os.write(response.body()!!.bytes())
                            return@map listOf(file)
                        } else {
                            return@map emptyList<File>()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        // drop the partially written file
                        if (file != null) {
                            // Only a file that was already created is removed. If the exception
                            // came before the File was built, file is still null.
                            if (file.exists()) file.delete()
                        }
                    } finally {
                        IOUtils.closeQuietly(os)
                    }
                    // Reached only after an exception, so every failure ends as an empty list
                    // rather than as an error signal.
                    emptyList<File>()
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Subscriber(callback))
    }

    fun clearCache(callback: Callback<Boolean>) {
        Observable.create<Boolean> {
            try {
                val homeDirectory = FileUtil.homeDirectory
                FileUtil.deleteFile(homeDirectory)
                it.onNext(true)
            } catch (e: Exception) {
                // A failed deletion is reported as false rather than as an error, and the finally
                // block always completes the stream after this single value.
                it.onNext(false)
            } finally {
                it.onComplete()
            }
        }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Subscriber(callback))
    }


}
