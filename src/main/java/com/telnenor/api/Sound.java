package com.telnenor.api;

import android.media.MediaPlayer;

public class Sound {
    /**
     * Creates a new player for each call, using ManraApi's context.
     */
    public static void playSound(int res) {
        try {
            MediaPlayer mp = MediaPlayer.create(ManraApi.getContext(), res);
            mp.start();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }
}
