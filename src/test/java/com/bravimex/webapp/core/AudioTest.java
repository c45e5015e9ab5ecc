/*
 * Plays music, sound clips and MIDI through the page interface and checks the resulting
 * MediaPlayers. Each player is caught with a Robolectric create listener. The test checks that
 * pausing and resuming the activity stops and restarts playback, and that the stop calls end the
 * players. It also checks that a song picked from another app plays and reports its title, and
 * that completion and stop send their callbacks to the page.
 */
package com.bravimex.webapp.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.END;

import android.app.Activity;
import android.content.Intent;
import android.media.*;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

public class AudioTest extends AppHarness {
    /**
     * Players are kept in creation order, and playing() returns the newest.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * The create listener reads this field when each player is made. Switching it to ASSERT around
     * the picked-song playback makes any call in the wrong state throw instead of being emulated.
     */
    private ShadowMediaPlayer.InvalidStateBehavior onWrongState = ShadowMediaPlayer.InvalidStateBehavior.EMULATE;

    /**
     * The call must create a new player. The 10 ms idle lets its prepare and start run before
     * isPlaying is checked.
     */
    private MediaPlayer playing(Runnable call) {
        call.run();
        idle(10);
        MediaPlayer player = players.get(players.size() - 1);
        assertTrue(player.isPlaying());
        return player;
    }

    @Test
    public void musicSoundsAndMidiPlayEndStopAndFollowTheActivity() {
        // Every source reports a 1000 ms duration with no preparation delay, so idle(1000) below
        // lets each playback complete.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            // as on a device: a call in a wrong state fails
            shadow.setInvalidStateBehavior(onWrongState);
            players.add(player);
        });
        start(launcherIntent());

        MediaPlayer loop = playing(() -> android.loopAudio("tone", 0.5f));
        MediaPlayer song = playing(() -> android.playMidiBytes(new byte[4], 1f));
        controller.pause();
        assertFalse(loop.isPlaying() || song.isPlaying());
        controller.resume();
        assertTrue(loop.isPlaying() && song.isPlaying());
        android.stopLoop();
        android.stopMidi();
        // END is the state a player reaches once released, so both stop calls must free their
        // players.
        assertTrue(shadowOf(loop).getState() == END && shadowOf(song).getState() == END);

        android.pickSong();
        // pickSong starts an activity for a result, and its intent is kept so that result can be
        // delivered to it.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri picked = Uri.parse("content://media/external/audio/media/7");
        // Registers a title for the picked URI, so the app's metadata lookup yields "Hit".
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(activity, picked), MediaMetadataRetriever.METADATA_KEY_TITLE, "Hit");
        onWrongState = ShadowMediaPlayer.InvalidStateBehavior.ASSERT;
        MediaPlayer custom = playing(() -> shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked)));
        onWrongState = ShadowMediaPlayer.InvalidStateBehavior.EMULATE;
        assertEquals(picked, shadowOf(custom).getSourceUri());
        assertTrue(called("javascript:wacCustomSongPicked('Hit');"));

        playing(() -> android.playSoundClip("tone", 1f));
        playing(() -> android.playMidiBytes(new byte[4], 1f));
        playing(() -> android.playAudio("tone", 1f));
        idle(1000);
        assertTrue(called("javascript:wacMidiPlaybackComplete();"));
        assertTrue(called("javascript:wacSoundInstanceDone('tone');"));
        // Clearing the calls ensures the check below sees only the callback sent by stopAudio.
        RecordingWebView.calls.clear();
        playing(() -> android.playAudio("tone", 1f));
        android.stopAudio("tone");
        assertTrue(called("javascript:wacSoundInstanceDone('tone');"));
    }
}
