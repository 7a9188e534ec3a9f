/*
 * Shows a confirm-or-cancel prompt with a caller-supplied message. show() stores the message and
 * listener, then opens the dialog. onShow fills the message view and wires both buttons. Each
 * button reports true or false, then dismisses.
 */
package cn.weldabex.gyoa.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.widget.TextView
import cn.weldabex.gyoa.R

class UpgradeDialog(context: Context?) : Dialog(context, R.style.Dialog), DialogInterface.OnShowListener {

    private var messageText: String? = null
    private var onClickListener: OnClickListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_upgrade)
        setOnShowListener(this)
    }

    /**
     * Both values are kept in fields because the views are only bound later, in onShow. With a
     * null listener, either button still closes the dialog.
     */
    fun show(messageText: String?, onClickListener: OnClickListener?) {
        this.messageText = messageText
        this.onClickListener = onClickListener
        super.show()
    }

    override fun onShow(dialog: DialogInterface?) {
        val textView = findViewById<TextView>(R.id.message)
        textView.text = messageText
        findViewById<TextView>(R.id.confirm).setOnClickListener {
            onClickListener?.onClick(this@UpgradeDialog, true)
            dismiss()
        }
        findViewById<TextView>(R.id.cancel).setOnClickListener {
            onClickListener?.onClick(this@UpgradeDialog, false)
            dismiss()
        }
    }

    interface OnClickListener {
        fun onClick(upgradeDialog: UpgradeDialog, confirm: Boolean)
    }

}
