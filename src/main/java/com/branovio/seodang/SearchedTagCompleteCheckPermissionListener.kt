/*
 * Click handler that dismisses the OnceVideoDialog held in a Ref, reading the reference when the
 * click happens rather than at construction.
 */
package com.branovio.seodang

import android.view.View

import com.branovio.seodang.Dialog.OnceVideoDialog

import kotlin.jvm.internal.Ref

class SearchedTagCompleteCheckPermissionListener(private val onceVideoDialog: Ref.ObjectRef<*>): View.OnClickListener {
    override fun onClick(v: View) {
        (onceVideoDialog.element as OnceVideoDialog).dismiss()
    }
}
