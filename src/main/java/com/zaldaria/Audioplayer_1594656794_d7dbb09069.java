package com.zaldaria;

/**
 * The player screen with its own track info callbacks: its dialog 2 shows the track's URL where
 * AudioplayerActivity's shows the duration.
 */
public class Audioplayer_1594656794_d7dbb09069 extends AudioplayerActivity {
    String infoUrl;
    boolean showingTrackInfo;

    @Override
    MetadataRetriever.TaskListener trackInfoListener(AudioItem item) {
        return new UrlTrackInfoListener(this, item);
    }

    @Override
    DialogCallback trackInfoCallback(AudioItem item) {
        return new UrlTrackInfoCallback(this, item);
    }

    @Override
    Runnable noTagsAction(AudioItem item) {
        return new UrlNoTagsAction(this, item);
    }

    @Override
    Runnable readFailedAction() {
        return new UrlReadFailedAction(this);
    }

    @Override
    void updateTrackInfoText() {
        trackInfoText = getString(R.string.track_info_url, infoTitle, infoArtist, infoAlbum, infoGenre, infoUrl);
    }
}
