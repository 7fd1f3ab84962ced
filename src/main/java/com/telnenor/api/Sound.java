package com.telnenor.api;

import android.media.MediaPlayer;

public class Sound {
    /**
     * Creates a new player for each call, using ManraApi's context, and releases it when it ends.
     */
    public static void playSound(int res) {
        try {
            MediaPlayer mp = MediaPlayer.create(ManraApi.getContext(), res);
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    player.release();
                }
            });
            mp.start();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }
}
