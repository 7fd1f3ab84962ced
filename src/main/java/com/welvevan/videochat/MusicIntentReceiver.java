package com.welvevan.videochat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

/**
 * Follows the wired headset: with a headset plugged in the call sound goes to it, without one to
 * the speaker.
 */
public class MusicIntentReceiver extends BroadcastReceiver {

    public static AudioManager getAudioManager(Context context) {
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction()))
            getAudioManager(context).setSpeakerphoneOn(intent.getIntExtra("state", 0) == 0);
    }
}
