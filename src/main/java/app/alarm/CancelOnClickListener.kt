/*
 * Dialog button handler that cancels its dialog whichever button was pressed.
 */
package app.alarm

import android.content.DialogInterface

class CancelOnClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, whichButton: Int) {
        dialog.cancel()
    }
}
