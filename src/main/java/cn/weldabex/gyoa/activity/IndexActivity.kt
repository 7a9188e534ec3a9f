/*
 * Entry screen for the server address. The field starts with a default value. On confirm the text
 * is saved under "url" in the private "gyoa" preferences and passed as the "url" extra to
 * MainActivity, then this screen finishes.
 */
package cn.weldabex.gyoa.activity

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.EditText
import android.widget.TextView

import cn.weldabex.gyoa.R

class IndexActivity : AppCompatActivity() {

    private lateinit var preferences: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        preferences = getSharedPreferences("gyoa", Context.MODE_PRIVATE)

        setContentView(R.layout.activity_index)

        findViewById<EditText>(R.id.url).setText("http://192.168.4.44:8080/yh/pda/")

        findViewById<TextView>(R.id.confirm).setOnClickListener {
            val url = findViewById<EditText>(R.id.url)
            // The text is used exactly as typed, with no trimming or validation.
            val address = url.text.toString()

            val editor = preferences.edit()
            editor.putString("url", address)
            // apply writes in the background, so starting MainActivity does not wait for the disk.
            editor.apply()

            val intent = Intent(this@IndexActivity, MainActivity::class.java)
            intent.putExtra("url", address)
            startActivity(intent)
            finish()
        }
    }
}
