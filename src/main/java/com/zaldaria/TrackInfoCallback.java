/*
 * Callback that closes dialogs 3 and 2 and fills the owner's track info from a TrackInfo result
 * and the audio item. It then refreshes the text, marks it ready, clears the status message and
 * shows dialog 2.
 */
package com.zaldaria;

final class TrackInfoCallback implements DialogCallback
{
    final AudioplayerActivity owner;
    final AudioItem audioItem;

    TrackInfoCallback(final AudioplayerActivity owner, final AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.removeDialog(2);
        this.owner.infoTitle = this.audioItem.title;
        // A null result still opens the dialog, showing the title and duration with empty artist,
        // album and genre.
        if (trackInfo != null) {
            this.owner.infoArtist = trackInfo.artist;
            this.owner.infoAlbum = trackInfo.album;
            this.owner.infoGenre = trackInfo.genre;
        }
        else {
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoGenre = "";
        }
        this.owner.infoComment = "";
        this.owner.infoDuration = this.audioItem.duration;
        this.owner.updateTrackInfoText();
        this.owner.trackInfoReady = true;
        this.owner.clearStatusMessage();
        this.owner.showDialog(2);
    }
}
