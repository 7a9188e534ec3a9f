/*
 * Retrofit endpoints that fetch the latest release as an Observable and download any given URL as
 * a raw body.
 */
package cn.weldabex.gyoa.net.service

import cn.weldabex.gyoa.net.entity.App

import io.reactivex.Observable

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Url

interface CommonService {

    @GET("core/funcs/app/act/AppAct/getLatestApp.act?type=0")
    fun getLatestApp(): Observable<App>

    @GET
    fun download(@Url url: String?): Call<ResponseBody>

}
