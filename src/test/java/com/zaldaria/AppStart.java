/*
 * Starts one activity under Robolectric, chosen by the screen system property, and prints its
 * title and the text of each row in its tracks list. When the track property names a row, it taps
 * that row and prints the toast or alert message that results.
 */
package com.zaldaria;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app under Robolectric, its host here, and prints what the screen shows:
 * mvn -q test -Dtest=AppStart [-Dscreen=Audioplayer_1594656794_d7dbb09069] [-Dtrack="Night Train"]
 * With a track named, it taps it and prints the dialog or toast that opens.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "AudioplayerActivity");
        // The class is looked up as com.zaldaria plus the screen name; an unknown name throws
        // ClassNotFoundException, and a class that is not an activity throws ClassCastException.
        Activity activity = Robolectric.setupActivity(Class.forName("com.zaldaria." + screen).asSubclass(Activity.class));
        Host host = new Host();
        host.run();
        RecyclerView tracks = activity.findViewById(R.id.tracks);
        System.out.println(activity.getTitle() + " (" + screen + ")");
        TextView tapped = null;
        for (int i = 0; i < tracks.getChildCount(); i++) {
            // Every row must be a TextView, and only rows attached to the RecyclerView are listed;
            // with duplicate names the last match is the one tapped.
            TextView track = (TextView) tracks.getChildAt(i);
            System.out.println("  " + track.getText());
            if (track.getText().toString().equals(System.getProperty("track"))) {
                tapped = track;
            }
        }
        if (System.getProperty("track") == null) {
            return;
        }
        if (tapped == null) {
            throw new AssertionError("No track " + System.getProperty("track"));
        }
        tapped.performClick();
        // Waits for a toast, or for the latest dialog to stop being a ProgressDialog; if no dialog
        // was shown at all, the latest is null, which also ends the wait.
        host.runUntil(() -> ShadowToast.getLatestToast() != null || !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A toast takes precedence over a dialog; otherwise the dialog is cast to AlertDialog to
        // read its message.
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        } else {
            System.out.println("Dialog:\n" + shadowOf((AlertDialog) dialog).getMessage());
        }
    }
}
