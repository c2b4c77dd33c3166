/*
 * Runnable that closes the owner's dialog 3 and shows a long toast saying the track info could not
 * be read.
 */
package com.zaldaria;

import android.widget.Toast;

final class ReadFailedAction implements Runnable
{
    final AudioplayerActivity owner;

    ReadFailedAction(final AudioplayerActivity owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
