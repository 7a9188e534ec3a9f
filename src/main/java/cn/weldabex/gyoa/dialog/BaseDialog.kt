/*
 * Base for the app's dialogs: each instance can be cancelled by back press or an outside touch,
 * and listens to its own show and dismiss events, so subclasses must implement onShow and
 * onDismiss. onCreate inflates whatever layout the subclass names through contentViewId.
 */
package cn.weldabex.gyoa.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.annotation.LayoutRes
import android.support.annotation.StyleRes
import android.widget.Toast
import cn.weldabex.gyoa.R
import cn.weldabex.gyoa.image.ImageLoader
import cn.weldabex.gyoa.utils.LogUtils

abstract class BaseDialog @JvmOverloads constructor(context: Context, @StyleRes theme: Int = R.style.Dialog) : Dialog(context, theme),
        DialogInterface.OnDismissListener, DialogInterface.OnShowListener {

    protected val imageLoader: ImageLoader = ImageLoader(context)

    /**
     * Passing this as the listener happens before any subclass init block runs, but the callbacks
     * only fire later, on show and dismiss.
     */
    init {
        setCancelable(true)
        setCanceledOnTouchOutside(true)
        setOnShowListener(this)
        setOnDismissListener(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(contentViewId)
    }

    protected fun log(message: String) {
        LogUtils.debug(message)
    }

    protected fun toast(message: String) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }

    @get:LayoutRes
    protected abstract val contentViewId: Int

    fun startActivity(clazz: Class<*>) {
        val intent = Intent(context, clazz)
        context.startActivity(intent)
    }
}
