package com.game;

import javax.microedition.lcdui.Graphics;

// This class handles transitions between different game screens
public final class Transition {

    // Flag to indicate if a transition has been triggered
    private boolean triggered = false;

    // Screen dimensions
    private int screenW;
    /**
     * Copied once at construction; later changes to GameState.screenHeight are not seen by this
     * instance.
     */
    private int screenH;

    // Counter to track the number of frames in a transition
    private int frames;

    // Transition constructor
    public Transition() {
        System.currentTimeMillis();
        // Initialize screen dimensions with the current screen size
        screenW = GameState.screenWidth;
        screenH = GameState.screenHeight;
    }

    // Draws the current transition frame
    public final void drawTransition(Graphics g, int i) {
        // Types 1 and 2 each show a 29-frame white screen (frames 1 to 29); on the 30th call type
        // 1 just restarts its count while type 2 advances GameCanvas.screen. Type 3 draws nothing
        // and finishes after 60 calls.
        switch (i) {
            case 1: { // Transition type 1
                // Increment frame counter
                frames++;

                // If the transition hasn't reached its end frame, draw the transition
                if (frames < 30) {
                    // Fill the background with white
                    BaseCanvas.fillBackground(g, 16777215);
                    // Draw the transition image (none is set)
                    g.drawImage(null, GameState.screenWidth / 2, GameState.screenHeight / 2, 3);
                } else {
                    // Reset the frame counter when the transition is complete
                    frames = 0;
                }
                break;
            }
            // Shares the frames counter with the other types, so switching type mid-transition
            // carries the count over.
            case 2: { // Transition type 2
                // Increment frame counter
                frames++;

                // If the transition hasn't reached its end frame, draw the transition
                if (frames < 30) {
                    // Fill the background with white
                    BaseCanvas.fillBackground(g, 16777215);
                    // Draw the transition image (none is set)
                    g.drawImage(null, GameState.screenWidth / 2, GameState.screenHeight / 2, 3);
                } else {
                    // Reset the frame counter when the transition is complete
                    frames = 0;
                    // Advance to the next screen index
                    GameCanvas.screen++;
                }
                break;
            }
            case 3: {
                // Increment frame counter
                frames++;

                // Once the transition reaches its end frame, finish it
                if (frames >= 60) {
                    // Reset the frame counter when the transition is complete
                    frames = 0;
                    // Finish the transition
                    finish();
                }
                // Any other i leaves frames untouched and draws nothing.
                break;
            }
        }
    }

    // Updates the transition's state
    public final void tick() {
        // Advances the shared counter without drawing, shortening whatever transition
        // drawTransition runs next.
        frames++;
    }

    // Skips the current transition and moves to the next screen
    public final void skip() {
        finish();
    }

    // Finishes the transition and continues to the next screen
    private void finish() {
        // On screen 3 the triggered flag makes finish act only once per instance, so GameState.init and
        // GameManager.start are not repeated; on any other screen they run on every call and frames
        // is reset.
        if (GameCanvas.screen == 3){
           if (!triggered) {
                    triggered = true;
                    // Initialize the game
                    GameState.init();
                    // Switch to screen 5
                    GameCanvas.screen = 5;
                    // Start the next screen
                    unnamed.GameManager.getInstance().start(0);
            }
        }else {
            // Reset the frame counter
            frames = 0;
            // Set a flag to indicate that the transition has been triggered
            triggered = true;
            // Initialize the game
            GameState.init();
            // Switch to screen 5
            GameCanvas.screen = 5;
            // Start the next screen
            unnamed.GameManager.getInstance().start(0);
        }

    }
}
