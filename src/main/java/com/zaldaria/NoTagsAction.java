package com.zaldaria;

/**
 * Fallback that shows dialog 2 with only the title and duration filled in.
 */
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
        AudioplayerActivity.access$5300(this.owner);
        // Unlike the callback path, this runs before the fields are filled in.
        AudioplayerActivity.access$5500(this.owner);
        this.owner.infoTitle = this.audioItem.title;
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoGenre = "";
        this.owner.infoComment = "";
        this.owner.infoDuration = this.audioItem.duration;
        AudioplayerActivity.access$5100(this.owner);
        this.owner.trackInfoReady = true;
        this.owner.showDialog(2);
    }
}
