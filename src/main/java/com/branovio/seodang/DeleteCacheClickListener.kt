/*
 * A dialog button handler that only dismisses the dialog, whichever button was pressed.
 */
package com.branovio.seodang

import android.content.DialogInterface

object DeleteCacheClickListener : DialogInterface.OnClickListener{
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
