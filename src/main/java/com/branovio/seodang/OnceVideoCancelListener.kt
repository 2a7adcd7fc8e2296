/*
 * Closes the given video dialog when the view it is attached to is clicked.
 */
package com.branovio.seodang

import android.view.View
import com.branovio.seodang.Dialog.OnceVideoDialog

class OnceVideoCancelListener(private val onceVideoDialog: OnceVideoDialog) : View.OnClickListener{
    override fun onClick(view: View) {
        onceVideoDialog.dismiss()
    }
}
