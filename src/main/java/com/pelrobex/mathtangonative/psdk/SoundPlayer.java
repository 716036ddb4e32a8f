package com.pelrobex.mathtangonative.psdk;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;

import com.pelrobex.mathtangonative.psdk.infrastructure.Logger;
import com.pelrobex.mathtangonative.psdk.infrastructure.RandomDataFactory;

import java.net.URI;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * The SoundPlayer class handles loading, playing the clips, and disposing of them.
 */
public class SoundPlayer {
    /**
     * Null until initialize() runs, which PlatformSDK.initialize() calls.
     */
    private static SoundPlayer instance;

    private AssetManager assetManager;
    /**
     * A concurrent map, so stopAll() and unloadAll() can iterate while unload() removes entries
     * without a ConcurrentModificationException.
     */
    private ConcurrentMap<String, MediaPlayer> activePlayers = new ConcurrentHashMap<>();

    /**
     * Private constructor.
     */
    private SoundPlayer() {}

    /**
     * Class singleton accessor.
     *
     * @return The class' singleton instance
     */
    public static SoundPlayer getInstance() {
        return instance;
    }

    /**
     * Initializes the class by setting up the singleton instance.
     *
     * @param hostActivity The host activity under which sound will be played
     */
    public static void initialize(Activity hostActivity) {
        SoundPlayer.instance = new SoundPlayer();
        SoundPlayer.instance.assetManager = hostActivity.getAssets();
    }

    /**
     * Loads a sound clip from the app assets, and returns an ID representing it.  This ID should be used for all operations on this sound clip
     * until the application closes — there should be a one-to-one relationship between an ID and its associated sound clip from the moment the
     * ID is returned.
     *
     * @param relativePathFromAssetDirectory The full relative path of the sound clip stored within the assets
     * @return The ID by which the clip is referenced
     */
    public String loadFromAssets(String relativePathFromAssetDirectory) {
        // Every failure is logged and turned into a null ID, so callers must check the result
        // before using it.
        MediaPlayer mediaPlayer = null;
        try {
            log("Loading clip from assets: " + relativePathFromAssetDirectory + ".");

            mediaPlayer = new MediaPlayer();

            // openFd throws for a missing asset and for one stored compressed in the package;
            // either case ends in the catch block, which releases the player, and returns null.
            // The player keeps its own copy of the descriptor, so it is closed once set.
            try (AssetFileDescriptor afd = assetManager.openFd(relativePathFromAssetDirectory)) {
                if (afd == null) {
                    log("Could not find the sound clip " + relativePathFromAssetDirectory + " in the assets.");
                    return null;
                }

                // The offset and length are required because the descriptor covers the whole
                // package file, not only this asset.
                mediaPlayer.setDataSource(
                    afd.getFileDescriptor(),
                    afd.getStartOffset(),
                    afd.getLength()
                );
            }

            return prepareMediaPlayer(mediaPlayer);
        }
        catch (Exception e) {
            Logger.write("loadClipFromAssets threw an exception.", e);
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            return null;
        }
    }

    /**
     * Loads a sound clip from a downloaded audio file, and returns an ID representing it.  This ID should be used for all operations on this
     * sound clip until the application closes — there should be a one-to-one relationship between an ID and its associated sound clip from the
     * moment the ID is returned.
     *
     * @param uri The download URI of the sound clip
     * @return The ID by which the clip is referenced
     */
    public String loadFromDownloadedFile(String uri) {
        MediaPlayer mediaPlayer = null;
        try {
            String path = new URI(uri).normalize().getPath();

            log("Loading clip from download: " + path + "...");

            mediaPlayer = new MediaPlayer();

            mediaPlayer.setDataSource(path);

            return prepareMediaPlayer(mediaPlayer);
        }
        catch (Exception e) {
            Logger.write("loadClipFromDownloadedFile threw an exception.", e);
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            return null;
        }
    }

    /**
     * Prepares a media player object whose data source has been set, and registers it under a new clip ID.
     *
     * @param mediaPlayer The media player object
     * @return A string acting as a unique identifier for the clip
     */
    private String prepareMediaPlayer(final MediaPlayer mediaPlayer) {
        try {
            // The ID is eight random alphanumeric characters and is not checked against IDs
            // already in activePlayers.
            final String clipId = RandomDataFactory.getAlphanumericString(8);

            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Logger.write(
                        "An error was raised by the media player for clip ID " + clipId + ". The \"what\" parameter is " + what + ", and the \"extra\" parameter is " + extra + "."
                    );
                    // Returning false marks the error as unhandled, so MediaPlayer then calls any
                    // completion listener set by play().
                    return false;
                }
            });

            // prepare() is synchronous and blocks until the clip is ready. The player is
            // registered only after it succeeds, so the map holds only prepared players.
            mediaPlayer.prepare();

            log("Preparing media player; there are already " + activePlayers.size() + " active players in memory.");

            activePlayers.put(clipId, mediaPlayer);

            return clipId;
        }
        catch (Exception e) {
            Logger.write("prepareMediaPlayer threw an exception.", e);

            try {
                // The player is released on failure so its native resources are freed; an error
                // during release is ignored.
                mediaPlayer.release();
            }
            catch (Exception ignored) {

            }

            return null;
        }
    }

    /**
     * Fully deletes a sound clip.
     *
     * @param id The ID of the clip
     */
    public void unload(String id) {
        try {
            MediaPlayer mediaPlayer = activePlayers.get(id);

            if (mediaPlayer == null) {
                return;
            }

            // The entry is removed only after stop and release succeed; if either throws, the ID
            // stays in the map.
            mediaPlayer.stop();
            mediaPlayer.release();
            activePlayers.remove(id);
        }
        catch (Exception e) {
            Logger.write("unloadClip threw an exception.", e);
        }
    }

    /**
     * Fully deletes all audio clips from the current execution.
     */
    public void unloadAll() {
        try {
            for (String id : activePlayers.keySet()) {
                unload(id);
            }
        }
        catch (Exception e) {
            Logger.write("unloadAll threw an exception.", e);
        }
    }

    /**
     * Starts playing a clip.
     *
     * @param id The ID of the clip
     * @param volume A float between 0.0 and 1.0 (inclusive) representing the volume
     * @param loop Whether to repeat the clip automatically
     * @param completionHandler A code to execute when the clip completes playing
     */
    public void play(String id, float volume, boolean loop, final CompletionHandler completionHandler) {
        try {
            final MediaPlayer mediaPlayer = activePlayers.get(id);

            if (mediaPlayer == null) {
                log("Tried to play clip " + id + ", but it was not loaded.");
                return;
            }

            // A clip that is already playing is not restarted; playFromBeginning() rewinds it
            // first.
            if (mediaPlayer.isPlaying()) {
                log("Clip " + id + " is already playing.");
                return;
            }

            float adjustedVolume = volume;

            // Only values above 1 are clamped, so 1.5 becomes 1.0; values below 0 are passed
            // through unchanged.
            if (volume > 1) {
                adjustedVolume = 1.0f;
            }

            log("Playing clip " + id + " at a volume of " + adjustedVolume + ". Looping is " + (loop ? "on." : "off."));

            mediaPlayer.setVolume(adjustedVolume, adjustedVolume);
            mediaPlayer.setLooping(loop);

            // With a null handler, any completion listener attached by an earlier play() call
            // stays in place.
            if (completionHandler != null) {
                mediaPlayer.setOnCompletionListener(
                    new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            completionHandler.onClipCompleted();
                        }
                    }
                );
            }
            mediaPlayer.start();
        }
        catch (Exception e) {
            Logger.write("play threw an exception.", e);
        }
    }

    /**
     * Stops the clip, which resets its position back to 0 if it was playing, and plays it again.
     *
     * @param id The ID of the clip
     * @param volume A float between 0.0 and 1.0 (inclusive) representing the volume
     * @param loop Whether to repeat the clip automatically
     * @param completionHandler A code to execute when the clip completes playing
     */
    public void playFromBeginning(String id, float volume, boolean loop, CompletionHandler completionHandler) {
        try {
            // stop() rewinds only a clip that is playing, so a paused clip is rewound here.
            stop(id);
            MediaPlayer mediaPlayer = activePlayers.get(id);
            if (mediaPlayer != null) {
                mediaPlayer.seekTo(0);
            }
            play(id, volume, loop, completionHandler);
        }
        catch (Exception e) {
            Logger.write("playFromBeginning threw an exception.", e);
        }
    }

    /**
     * Returns whether a clip is playing.
     *
     * @param id The ID of the clip
     * @return If it is playing, returns true; otherwise, false
     */
    public boolean isPlaying(String id) {
        try {
            MediaPlayer mediaPlayer = activePlayers.get(id);

            if (mediaPlayer == null) {
                return false;
            }

            return mediaPlayer.isPlaying();
        }
        catch (Exception e) {
            Logger.write("isPlaying threw an exception.", e);
            return false;
        }
    }

    /**
     * Pauses a clip.
     *
     * @param id The ID of the clip
     */
    public void pause(String id) {
        try {
            MediaPlayer mediaPlayer = activePlayers.get(id);

            if (mediaPlayer == null) {
                log("Tried to pause clip " + id + ", but it was either not loaded, or already finished.");
                return;
            }

            // Pausing a clip that is not playing does nothing.
            if (!mediaPlayer.isPlaying()) {
                log("Clip " + id + " was not playing; skipping pausing.");
                return;
            }

            Logger.write("Playing clip " + id);

            mediaPlayer.pause();
        }
        catch (Exception e) {
            Logger.write("play threw an exception.", e);
        }
    }

    /**
     * Resumes a previously-paused clip.
     *
     * @param id The ID of the clip
     */
    public void resume(String id) {
        try {
            MediaPlayer mediaPlayer = activePlayers.get(id);

            if (mediaPlayer == null) {
                log("Tried to resume clip " + id + ", but it was not loaded.");
                return;
            }

            if (mediaPlayer.isPlaying()) {
                log("Clip " + id + " is already playing.");
                return;
            }

            log("Resuming clip " + id);

            // After pause() this continues from the paused position; after playback completes, it
            // starts again from the beginning.
            mediaPlayer.start();
        }
        catch (Exception e) {
            Logger.write("play threw an exception.", e);
        }
    }

    /**
     * Stops a clip by pausing its playback and setting the position within the timeline back to 0.
     *
     * @param id The ID of the clip
     */
    public void stop(String id) {
        try {
            MediaPlayer mediaPlayer = activePlayers.get(id);

            if (mediaPlayer == null) {
                log("Tried to stop clip " + id + ", but it was either not loaded, or already finished.");
                return;
            }

            if (!mediaPlayer.isPlaying()) {
                log("Clip " + id + " was not playing; skipping stopping.");
                return;
            }

            log("Stopping clip " + id);

            // pause() plus seekTo(0) is used instead of MediaPlayer.stop(), which would require
            // another prepare() before the clip could start again.
            mediaPlayer.pause();
            mediaPlayer.seekTo(0);
        }
        catch (Exception e) {
            Logger.write("stop threw an exception.", e);
        }
    }

    /**
     * Stops all loaded sound clips.
     */
    public void stopAll() {
        try {
            // Any clip that is not playing is skipped by stop(), so its position does not change.
            for (String id : activePlayers.keySet()) {
                stop(id);
            }
        }
        catch (Exception e) {
            Logger.write("stopAll threw an exception.", e);
        }
    }

    /**
     * Verbose logging hook; currently discards the message.
     *
     * @param message The message
     */
    private static void log(String message) {
    }

    /**
     * Interface code to execute when the clip completes playing.
     */
    public interface CompletionHandler {
        void onClipCompleted();
    }
}
