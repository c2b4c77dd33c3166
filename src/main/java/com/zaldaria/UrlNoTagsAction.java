/*
 * Runnable that shows the track info dialog for an item whose URL had no tags, filling only title
 * and URL and blanking the other fields and the status message.
 */
package com.zaldaria;

final class UrlNoTagsAction
    implements Runnable
{

    final Audioplayer_1594656794_d7dbb09069 activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        // Both dialogs are removed first so showDialog(2) rebuilds dialog 2 from the new info
        // fields.
        activity.removeDialog(3);
        activity.removeDialog(2);
        activity.clearStatusMessage();
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoUrl = item.url;
        activity.updateTrackInfoText();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    UrlNoTagsAction(Audioplayer_1594656794_d7dbb09069 audioplayer, AudioItem audioitem)
    {
        activity = audioplayer;
        item = audioitem;
    }
}
