/*
 * Checks SoundPlayer on Robolectric's media player: loading clips from downloaded files, playback
 * state through play, pause, resume and stop, and completion after the clip's length. It also
 * covers bulk stop and unload, and quiet handling of missing clips and unknown ids.
 */
package com.pelrobex.mathtangonative.psdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pelrobex.mathtangonative.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SoundPlayerTest {

    private SoundPlayer sound;
    private int completions;

    @Before
    public void setUp() throws Exception {
        TestApp.launch();
        sound = SoundPlayer.getInstance();
        for (String clip : new String[] {"/downloads/a.mp3", "/downloads/b.mp3"}) {
            // Robolectric's media player plays only data sources registered with media info; here
            // each clip lasts 1000 ms and prepares with no delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
    }

    @Test
    public void downloadedClipPlaysPausesResumesStopsAndCompletes() {
        // The URL contains a ./ segment, yet it must resolve to the registered /downloads/a.mp3
        // for the load to return an id.
        String id = sound.loadFromDownloadedFile("file:///downloads/./a.mp3");
        assertNotNull(id);

        sound.play(id, 1.5f, false, () -> completions++);
        assertTrue(sound.isPlaying(id));
        sound.pause(id);
        assertFalse(sound.isPlaying(id));
        sound.resume(id);
        assertTrue(sound.isPlaying(id));
        sound.stop(id);
        assertFalse(sound.isPlaying(id));

        sound.playFromBeginning(id, 1f, false, null);
        // Advancing 1100 ms runs past the 1000 ms clip, so playback has ended. The count must be
        // exactly 1, although this play passed no callback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertFalse(sound.isPlaying(id));
        assertEquals(1, completions);
    }

    @Test
    public void stopAllAndUnloadAllActOnEveryClip() {
        String a = sound.loadFromDownloadedFile("file:///downloads/a.mp3");
        String b = sound.loadFromDownloadedFile("file:///downloads/b.mp3");
        sound.play(a, 1f, true, null);
        sound.play(b, 1f, true, null);

        sound.stopAll();
        assertFalse(sound.isPlaying(a) || sound.isPlaying(b));

        // An unloaded id no longer plays, and unloadAll does the same to every clip still loaded.
        sound.unload(a);
        sound.play(a, 1f, true, null);
        assertFalse(sound.isPlaying(a));
        sound.unloadAll();
        sound.play(b, 1f, true, null);
        assertFalse(sound.isPlaying(b));
    }

    @Test
    public void missingClipsAndUnknownIdsAreIgnored() {
        assertNull(sound.loadFromAssets("sounds/missing.mp3"));
        assertNull(sound.loadFromDownloadedFile("file:///downloads/missing.mp3"));

        // None of these calls may throw for an id that was never loaded.
        sound.play("unknown", 1f, false, null);
        sound.pause("unknown");
        sound.resume("unknown");
        sound.stop("unknown");
        sound.unload("unknown");
        assertFalse(sound.isPlaying("unknown"));
    }
}
