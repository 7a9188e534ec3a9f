/*
 * Wraps the platform timer behind a listener. The listener is read at every tick, so it may be set
 * after start; with none set, ticks and the finish are dropped.
 */
package cn.weldabex.gyoa.utils

/**
 * Counts down three seconds on the main looper, ticking each second: the splash waits on it, and
 * MainActivity's back press keeps its exit window open while it runs. start restarts it.
 */
class CountDownTimer {

    private var onCountDownListener: OnCountDownListener? = null

    private val timer = object : android.os.CountDownTimer(3000, 1000) {
        override fun onTick(millisUntilFinished: Long) {
            onCountDownListener?.onTick(millisUntilFinished)
        }

        override fun onFinish() {
            onCountDownListener?.onFinish()
        }
    }

    fun setOnCountDownListener(onCountDownListener: OnCountDownListener) {
        this.onCountDownListener = onCountDownListener
    }

    fun start() {
        // Cancelling first means a restart leaves one countdown, starting again from three
        // seconds.
        timer.cancel()
        timer.start()
    }

    fun cancel() {
        timer.cancel()
    }

    interface OnCountDownListener {
        fun onTick(remain: Long)
        fun onFinish()
    }
}
