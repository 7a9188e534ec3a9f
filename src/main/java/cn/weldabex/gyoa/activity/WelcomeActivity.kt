/*
 * Shows the welcome layout while a CountDownTimer runs, then starts MainActivity and finishes. The
 * timer calls back into this activity through onTick and onFinish. Back must be pressed twice to
 * leave, and the timer is cancelled in onDestroy.
 */
package cn.weldabex.gyoa.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.Toast

import cn.weldabex.gyoa.R
import cn.weldabex.gyoa.utils.CountDownTimer

class WelcomeActivity : AppCompatActivity(), CountDownTimer.OnCountDownListener {

    private lateinit var countDownTimer: CountDownTimer
    /**
     * Set by the first back press and never cleared, so any later press exits.
     */
    private var exit: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_welcome)
        countDownTimer = CountDownTimer()
        countDownTimer.setOnCountDownListener(this)
        countDownTimer.start()
    }

    override fun onBackPressed() {
        if (!exit) {
            exit = true
            // The toast tells the user to press again to exit.
            Toast.makeText(this, "再次点击即可退出", Toast.LENGTH_LONG).show()
        } else {
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops onFinish from starting MainActivity after this screen is gone.
        countDownTimer.cancel()
    }

    override fun onFinish() {
        this.startActivity(Intent(this, MainActivity::class.java))
        this.finish()
    }

    /**
     * Nothing happens on each tick.
     */
    override fun onTick(remain: Long) {

    }
}
