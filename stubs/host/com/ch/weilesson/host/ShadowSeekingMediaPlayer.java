/*
 * Host fix for the phone's media player, as Robolectric plays it: its start() during a seek
 * schedules the end from the position before the seek, and the seek's completion leaves that end in
 * place, so playback ends at once after a rewind from the end. This shadow drops what was scheduled
 * when the seek completes, which then schedules playback from the new position. Named in
 * src/test/resources/robolectric.properties, for the tests and the start alike.
 */
package com.ch.weilesson.host;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

@Implements(MediaPlayer.class)
public class ShadowSeekingMediaPlayer extends ShadowMediaPlayer {

    @Override
    public void invokeSeekCompleteListener() {
        // Clears every pending MEDIA_EVENT, not just the end.
        getHandler().removeMessages(MEDIA_EVENT);
        super.invokeSeekCompleteListener();
    }
}
