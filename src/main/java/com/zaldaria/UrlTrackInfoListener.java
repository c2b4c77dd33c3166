package com.zaldaria;

/**
 * Passes metadata results for one item back to the activity.
 */
final class UrlTrackInfoListener
    implements MetadataRetriever.TaskListener
{

    final Audioplayer_1594656794_d7dbb09069 activity;
    final AudioItem item;

    @Override
    public final void onResult(MetadataResult metadataresult)
    {
        activity.onMetadataResult(item, metadataresult);
    }

    @Override
    public final void onStatus(String message, int code)
    {
        // Only a read without tags or a failed read updates the message. All other codes are ignored.
        if (code == MetadataRetriever.STATUS_NO_TAGS || code == MetadataRetriever.STATUS_FAILED)
        {
            activity.statusMessage = message;
        }
    }

    UrlTrackInfoListener(Audioplayer_1594656794_d7dbb09069 audioplayer, AudioItem audioitem)
    {
        activity = audioplayer;
        item = audioitem;
    }
}
