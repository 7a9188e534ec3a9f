/*
 * Supplies empty start, completion and failure handlers, so subclasses need only implement
 * onSuccess.
 */
package cn.weldabex.gyoa.net.callback

abstract class SimpleCallback<T> : Callback<T> {
    override fun onStart() {}
    override fun onComplete() {}
    override fun onFailure(code: Int, message: String) {}
}
