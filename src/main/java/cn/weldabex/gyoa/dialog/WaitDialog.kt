/*
 * Shows a busy indicator: the loading image spins in an endless rotation that starts when the
 * dialog shows and is cleared when it is dismissed.
 */
package cn.weldabex.gyoa.dialog

import android.content.Context
import android.content.DialogInterface
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.ImageView
import cn.weldabex.gyoa.R

class WaitDialog(context: Context) : BaseDialog(context) {

    /**
     * The pivot is 0.5 of the view's own width and height, so the image turns about its centre.
     */
    private val rotateAnimation: RotateAnimation = RotateAnimation(0F, 360F, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)

    init {
        // One full 0–360 degree turn every 1500 ms at constant speed, restarting forever.
        rotateAnimation.duration = 1500
        rotateAnimation.repeatMode = Animation.RESTART
        rotateAnimation.repeatCount = Animation.INFINITE
        rotateAnimation.interpolator = LinearInterpolator()
    }

    override val contentViewId: Int
        get() = R.layout.dialog_wait

    override fun onDismiss(dialogInterface: DialogInterface) {
        findViewById<ImageView>(R.id.loading).clearAnimation()
    }

    override fun onShow(dialogInterface: DialogInterface) {
        val imageView = findViewById<ImageView>(R.id.loading)
        imageView.animation = rotateAnimation
    }
}
