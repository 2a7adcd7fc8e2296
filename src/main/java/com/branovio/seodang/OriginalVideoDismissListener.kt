/*
 * Dialog button handler that closes its dialog, whichever button was pressed.
 */
package com.branovio.seodang

import android.content.DialogInterface

object OriginalVideoDismissListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

}
