package com.zaldaria;

/**
 * Sends metadata retrieval results for one audio item to the activity.
 */
final class TrackInfoListener implements MetadataRetriever.TaskListener
{
    final AudioplayerActivity owner;
    final AudioItem audioItem;

    TrackInfoListener(final AudioplayerActivity owner, final AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void onStatus(final String message, final int code) {
        // Only a read without tags or a failed read records the message. Any other code is ignored.
        if (code == MetadataRetriever.STATUS_NO_TAGS || code == MetadataRetriever.STATUS_FAILED) {
            this.owner.statusMessage = message;
        }
    }
    
    @Override
    public final void onResult(final MetadataResult metadataResult) {
        // The item captured at creation is passed back together with the result.
        this.owner.onMetadataResult(this.audioItem, metadataResult);
    }
}
