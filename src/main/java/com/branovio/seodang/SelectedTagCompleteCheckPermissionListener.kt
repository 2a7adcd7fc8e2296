/*
 * Dismisses the OnceVideoDialog stored in a Ref on click; the reference is read only when the
 * click happens.
 */
package com.branovio.seodang

import android.view.View

import com.branovio.seodang.Dialog.OnceVideoDialog

import kotlin.jvm.internal.Ref

class SelectedTagCompleteCheckPermissionListener(private val onceVideoDialog: Ref.ObjectRef<*>): View.OnClickListener {
    override fun onClick(v: View) {
        (onceVideoDialog.element as OnceVideoDialog).dismiss()
    }
}
