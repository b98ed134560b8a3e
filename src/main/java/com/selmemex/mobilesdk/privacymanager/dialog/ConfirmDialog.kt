/*
 * Full-screen confirmation dialog over a dimmed background. The constructor fills in the title,
 * the description and both button labels, then wires the buttons, so show() can be called as soon
 * as it is built. OK closes the dialog and then calls onConfirm; cancel only closes it.
 */
package com.selmemex.mobilesdk.privacymanager.dialog

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.selmemex.mobilesdk.R

internal class ConfirmDialog(
    context: Context,
    title: String?,
    desc: String?,
    okText: String?,
    cancelText: String?,
    private val callback: ConfirmListener?
) : Dialog(context) {

    init {
        window?.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.dim_background))
        setContentView(R.layout.lr_privacy_manager_reset_id_dialog)
        setCancelable(true)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        window?.setGravity(Gravity.CENTER)

        findViewById<TextView>(R.id.pmDialogTitleTv)?.text = title
        findViewById<TextView>(R.id.pmDialogDescTv)?.text = desc
        findViewById<TextView>(R.id.pmDialogOkBtn)?.text = okText
        findViewById<TextView>(R.id.pmDialogCancelBtn)?.text = cancelText

        // The cancel button only closes the dialog when it has a label
        findViewById<TextView>(R.id.pmDialogCancelBtn)?.setOnClickListener {
            // With a null or empty label a tap does nothing. Back press and outside taps still
            // close the dialog, because it is cancelable.
            if (cancelText.isNullOrEmpty()) {
                return@setOnClickListener
            } else {
                dismiss()
            }
        }
        findViewById<TextView>(R.id.pmDialogOkBtn)?.setOnClickListener {
            // The dialog is dismissed before onConfirm runs. With a null callback the tap only
            // closes it.
            dismiss()
            callback?.onConfirm()
        }
    }

    interface ConfirmListener {
        fun onConfirm()
    }
}
