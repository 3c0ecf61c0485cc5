/*
 * Sounds the chosen melody's tone through a ToneGenerator on the alarm stream. play() first calls
 * stop(), then either starts one tone or posts the replay runnable, which starts the tone and
 * reposts itself every PERIOD_MS on the main thread. The generator field is the state play, stop
 * and replay share under the player's lock. Once stop() sets it to null, a replay that is already
 * running ends the loop. setMelody only changes which tone the next start uses.
 */
package com.belvovio.ddna.controller.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;

import com.belvovio.ddna.model.FindMeMelody;

/**
 * Plays the find-me melody's tone on the phone's alarm stream, once or again and again until
 * stop().
 */
public class MelodyPlayer {

    private static final int TONE_MS = 1000;
    /**
     * A 1000 ms tone every 1500 ms leaves 500 ms of silence between repeats.
     */
    private static final int PERIOD_MS = 1500;

    /**
     * Bound to the main looper, so replay runs on the UI thread whichever thread calls play().
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private FindMeMelody melody = FindMeMelody.CLASSIC;
    private ToneGenerator toneGenerator;

    private final Runnable replay = new Runnable() {
        @Override
        public void run() {
            synchronized (MelodyPlayer.this) {
                // Catches a replay that was already dequeued when stop() removed the callbacks, so
                // it does not repost itself.
                if (toneGenerator == null) return;
                toneGenerator.startTone(melody.phoneTone, TONE_MS);
                handler.postDelayed(this, PERIOD_MS);
            }
        }
    };

    public void setMelody(FindMeMelody melody) {
        this.melody = melody;
    }

    public synchronized void play(Context context, boolean loop) {
        // Releases any earlier generator and pending replay, so two loops never run at once.
        stop();
        // The volume is relative to the alarm stream's, which the user sets.
        toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
        if (loop) {
            handler.post(replay);
        } else {
            toneGenerator.startTone(melody.phoneTone, TONE_MS);
        }
    }

    public synchronized void stop() {
        handler.removeCallbacks(replay);
        if (toneGenerator != null) {
            toneGenerator.stopTone();
            toneGenerator.release();
            toneGenerator = null;
        }
    }
}
