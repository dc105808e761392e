/*
 * Plays one sound, from a file path or a URI, on its own thread with a MediaPlayer. run configures
 * the player, registers callbacks and prepares it. The prepared callback marks the player as
 * playing with IcoSnd and starts it. The completion callback releases it, clears that mark and may
 * delete the file. Setup errors release the player, and resetState nulls the source so that a
 * later run does nothing.
 */
package it.velreto.icolib;

import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.io.IOException;

/**
 * Background thread to play sound files.
 */
public class SoundThread extends Thread{

    private boolean     deleteOnComplete    = false;
    private String      source              = "";
    private int         sourceType          = 0;
    private MediaPlayer player              = null;

    /**
     * Creates a thread playing the given source: sourceType 1 means a file path,
     * any other value a URI. With deleteOnComplete the file is removed after playback.
     */
    public SoundThread(String source, int sourceType, boolean deleteOnComplete) {
        this.source             = source;
        this.sourceType         = sourceType;
        this.deleteOnComplete   = deleteOnComplete;
    }

    /**
     * With source null, a later run returns at once; sourceType goes back to 1.
     */
    public void resetState()
    {
        this.player     = null;
        this.source     = null;
        this.sourceType = 1;
    }

    public void applyAudioAttributes(MediaPlayer player)
    {player.setAudioAttributes((new AudioAttributes.Builder()).setLegacyStreamType(AudioManager.STREAM_MUSIC).build());}

    public void applyStreamType(MediaPlayer player)
    {player.setAudioStreamType(AudioManager.STREAM_MUSIC);}

    public void run() {

        if( this.source == null )
        {return;}

        // A new player is made only when none is held.
        if( this.player == null )
        {this.player = new MediaPlayer();}

        try {
            // reset puts the player back in its idle state, which setDataSource requires.
            this.player.reset();

            // Audio attributes are used from API 26 on and the older stream-type call below that;
            // both ask for the music stream.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                this.applyAudioAttributes(this.player);
            else
                this.applyStreamType(this.player);

            this.player.setLooping(false);

            this.player.setVolume(0.9f, 0.9f);

            if( this.sourceType == 1 ) {
                this.player.setDataSource(source);
            }
            else {
                Uri uri = Uri.parse(source);
                this.player.setDataSource(IcoApp.iMain_GetApplicationContext(), uri);
            }

            // Callbacks are registered before prepare so the prepared and completion events have
            // handlers.
            this.player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mediaPlayer) {

                    IcoSnd.SetIsPlaying(mediaPlayer);
                    mediaPlayer.start();
                }
            });

            this.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // The player is released first, then the IcoSnd mark is cleared.
                    mediaPlayer.release();

                    IcoSnd.SetIsPlaying(null);

                    if( deleteOnComplete ) {
                        // The file is built from the raw source string.
                        File file = new File(source);
                        file.delete();
                    }
                }
            });

            // Prepares synchronously on this thread.
            this.player.prepare();
        }
        catch (IOException e) {
            // playback errors are ignored, but the player is released
            this.player.release();
        }
        catch (IllegalStateException e) {
            // Illegal-state errors from any setup step are handled the same way as I/O errors.
            this.player.release();
        }
    }
}
