/*
 * Contract for reporting an operation's start, end, successful data, or failure code and message.
 */
package cn.weldabex.gyoa.net.callback

interface Callback<T> {
    fun onStart()
    fun onComplete()
    fun onSuccess(data: T)
    fun onFailure(code: Int, message: String)
}
