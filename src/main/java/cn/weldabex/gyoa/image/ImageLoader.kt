/*
 * Wraps a GlideRequests bound to the given context, activity or fragment. Its display calls load a
 * string URI, file or Uri into an ImageView. onResume and onPause forward to the request manager's
 * onStart and onStop, letting a caller pause and resume loads with its own lifecycle.
 */
package cn.weldabex.gyoa.image

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.support.annotation.DrawableRes
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.widget.ImageView
import java.io.File

class ImageLoader {

    private var glideRequests: GlideRequests

    constructor(context: Context) {
        glideRequests = GlideApp.with(context)
    }

    constructor(activity: Activity) {
        glideRequests = GlideApp.with(activity)
    }

    constructor(fragmentActivity: FragmentActivity) {
        glideRequests = GlideApp.with(fragmentActivity)
    }

    constructor(fragment: Fragment) {
        glideRequests = GlideApp.with(fragment)
    }

    fun onResume() {
        glideRequests.onStart()
    }

    fun onPause() {
        glideRequests.onStop()
    }

    /**
     * The same drawable is the placeholder while loading and the image shown if loading fails.
     */
    fun displayImage(uri: String, imageView: ImageView, @DrawableRes resId: Int) {
        glideRequests.load(uri)
                .placeholder(resId)
                .error(resId)
                .into(imageView)
    }

    fun displayImage(uri: String, imageView: ImageView, @DrawableRes resId: Int, width: Int, height: Int) {
        glideRequests.load(uri)
                .placeholder(resId)
                .error(resId)
                .override(width, height)
                .into(imageView)
    }

    fun displayImage(file: File, imageView: ImageView) {
        glideRequests.load(file).into(imageView)
    }

    /**
     * Forces the view to a square of size pixels and asks Glide to decode at the same size. For
     * example, size 200 gives a 200×200 view and a 200×200 request.
     */
    fun displayImage(uri: Uri, imageView: ImageView, size: Int) {
        val layoutParams = imageView.layoutParams
        layoutParams.width = size
        layoutParams.height = size
        glideRequests.load(uri)
                .override(size, size)
                .into(imageView)
    }
}
