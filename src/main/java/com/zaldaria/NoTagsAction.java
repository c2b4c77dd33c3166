/*
 * Runnable for a track without tags: it closes dialogs 3 and 2 and fills the owner's info with the
 * item's title and duration, leaving artist, album, genre and comment empty. It then refreshes the
 * text, marks it ready and shows dialog 2.
 */
package com.zaldaria;

final class NoTagsAction implements Runnable
{
    final AudioplayerActivity owner;
    final AudioItem audioItem;

    NoTagsAction(final AudioplayerActivity owner, final AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.removeDialog(2);
        this.owner.clearStatusMessage();
        this.owner.infoTitle = this.audioItem.title;
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoGenre = "";
        this.owner.infoComment = "";
        this.owner.infoDuration = this.audioItem.duration;
        this.owner.updateTrackInfoText();
        this.owner.trackInfoReady = true;
        this.owner.showDialog(2);
    }
}
