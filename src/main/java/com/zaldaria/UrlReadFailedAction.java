/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be read.
 */
package com.zaldaria;

import android.widget.Toast;

final class UrlReadFailedAction
    implements Runnable
{

    final Audioplayer_1594656794_d7dbb09069 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    UrlReadFailedAction(Audioplayer_1594656794_d7dbb09069 audioplayer)
    {
        activity = audioplayer;
    }
}
