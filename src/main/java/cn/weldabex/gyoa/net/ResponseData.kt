/*
 * Server reply envelope. A missing rtState leaves code at 0, which the response converter treats
 * as success.
 */
package cn.weldabex.gyoa.net

import com.google.gson.annotations.SerializedName

class ResponseData<T> {
    @SerializedName("rtState")
    var code: Int = 0
    @SerializedName("rtMsrg")
    var message: String? = null
    @SerializedName("rtData")
    var data: T? = null
}
