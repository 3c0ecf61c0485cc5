package com.belvovio.ddna.model;

import android.media.ToneGenerator;

/**
 * The "find me" melody (preference findme_melody): deviceMelody is the melody number the
 * DigitalDNA key plays, phoneTone the ToneGenerator tone the phone plays when the key is found.
 */
public enum FindMeMelody {
    CLASSIC(1, ToneGenerator.TONE_CDMA_HIGH_L),
    BEEP(2, ToneGenerator.TONE_PROP_BEEP2),
    ALARM(3, ToneGenerator.TONE_CDMA_EMERGENCY_RINGBACK);

    public final int deviceMelody;
    public final int phoneTone;

    FindMeMelody(int deviceMelody, int phoneTone) {
        this.deviceMelody = deviceMelody;
        this.phoneTone = phoneTone;
    }
}
