/*
 * Dialog button handler that just cancels its dialog; one shared INSTANCE serves every dialog.
 */
package com.pelmelio.brainwavealarmclock

import android.content.DialogInterface

class CancelDialogListener : DialogInterface.OnClickListener{

    companion object {
        val INSTANCE = CancelDialogListener()
    }
    override fun onClick(di: DialogInterface, id: Int) {
        di.cancel()
    }
}
