/*
 * Dismisses the dialog it is attached to and does nothing else, whichever button was pressed.
 */
package com.branovio.seodang

import android.content.DialogInterface

object LoginDialogDismissListener : DialogInterface.OnClickListener{
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
