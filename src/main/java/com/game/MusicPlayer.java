package com.game;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// This class represents the music player for the game
public final class MusicPlayer {

    // Define an array of MIDI file names for the music tracks
    private String[] trackNames = {"bg0.mid", "bg1.mid", "bg2.mid", "bg3.mid", "bg4.mid", "bg5.mid", "bg6.mid"};


    /**
     * Stays null until play runs with music enabled, so stop called before that throws inside its
     * try and is silently ignored.
     */
    private Player player;
    // Non-zero when music is enabled
    public static int musicOn = 0;

    public int currentTrack;
    /**
     * Passed straight to VolumeControl.setLevel, which takes 0 to 100; 30 is applied to every
     * track on creation of its player.
     */
    private int volume=30;

    public MusicPlayer() {
    }
    // This method is responsible for playing a specific music track
    public final void play(int i) {
        // Print the track number to the console
        System.out.println(new StringBuffer("\u97f3\u4e50ID=").append(i).toString());
        // Store the current track index
        currentTrack = i;
        // Check if the music player is turned on
        if (musicOn != 0) {
            // Stop any currently playing music
            stop();
            // Get an input stream for the requested track
            InputStream inputStream = "".getClass().getResourceAsStream(new StringBuffer("/music/").append(trackNames[i]).toString());
            // getResourceAsStream returns null for a missing file; createPlayer then throws here,
            // and player keeps the previous, already closed instance.
            try {
                // Create a player for the music stream
                this.player = Manager.createPlayer(inputStream, "audio/midi");
                // Prepare the player for playback
                this.player.realize();
                // Realize and prefetch must both complete before the control lookup and start,
                // since controls may not be available on an unrealized player.
                this.player.prefetch();
                // Set the track to loop indefinitely
                this.player.setLoopCount(-1);
                // Set the volume level for the player
                VolumeControl volumeControl = (VolumeControl) player.getControl("VolumeControl");
                // getControl may return null on devices without volume support; the exception then
                // lands in the catch below and start still runs.
                volumeControl.setLevel(volume);
            } catch (Exception e) {
                // Handle any exceptions that may occur
                e.printStackTrace();
            }
            // Kept separate from the setup try so playback is still attempted when only the volume
            // step failed.
            try {
                // Start playing the music
                player.start();
            } catch (MediaException mediaException) {
                // Handle media-related exceptions
            } catch (Exception exception) {
                // Handle other exceptions
            }
        }
    }
    // This method is responsible for stopping the currently playing music
    public final void stop() {
        // Stop, deallocate, close in that order; any throw skips the remaining steps, and a closed
        // player cannot be reused, so play always builds a new one.
        try {
            // Stop the player
            player.stop();
            // Release any resources used by the player
            player.deallocate();
            // Close the player
            player.close();
        } catch (Exception exception) {
            // Handle any exceptions that may occur
        }
    }
}
