/*
 * Receives track info for a URL item and shows it in the activity's dialog 2, like UrlNoTagsAction
 * but with artist, album and genre taken from the result.
 */
package com.zaldaria;

final class UrlTrackInfoCallback
    implements DialogCallback
{

    final Audioplayer_1594656794_d7dbb09069 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.removeDialog(2);
        activity.infoTitle = item.title;
        // A null result leaves artist, album and genre empty, so the dialog still opens with the
        // title and URL.
        if (trackinfo != null)
        {
            activity.infoArtist = trackinfo.artist;
            activity.infoAlbum = trackinfo.album;
            activity.infoGenre = trackinfo.genre;
        } else
        {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        activity.infoComment = "";
        activity.infoUrl = item.url;
        activity.updateTrackInfoText();
        activity.showingTrackInfo = true;
        activity.clearStatusMessage();
        activity.showDialog(2);
    }

    UrlTrackInfoCallback(Audioplayer_1594656794_d7dbb09069 audioplayer, AudioItem audioitem)
    {
        activity = audioplayer;
        item = audioitem;
    }
}
