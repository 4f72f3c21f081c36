/*
 * Dialog button handler that stops ExtraTonePlayer playback; one shared INSTANCE serves the
 * shutdown button MainActivity shows while a tone plays.
 */
package com.pelmelio.brainwavealarmclock

import android.content.DialogInterface

import app.alarm.ExtraTonePlayer

class ShutdownDialogListener : DialogInterface.OnClickListener{

    companion object {
        val INSTANCE = ShutdownDialogListener()
    }
    override fun onClick(di: DialogInterface?, id: Int) {
        ExtraTonePlayer.stopPlayback()
    }
}
