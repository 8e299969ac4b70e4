/*
 * Does nothing on click, so the dialog button only closes the dialog.
 */
package com.download.insta.save

import android.content.DialogInterface

object ClearClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
    }
}
