/*
 * Bundles one call's caller details, voice source, option flags and time into a Serializable value
 * with no setters, so it is fixed once built. Its fields make up the saved form, so adding,
 * removing or retyping one changes Java's default serial version and stops older saved calls from
 * being read back.
 */
package us.zaltevia.fakecall;

import java.io.Serializable;

/**
 * One saved call, written by Settings3 to the file "Call N" and read back by CallActivity.
 */
public class ModelCall implements Serializable {
    private String name, phone, photoURI, voice;
    private boolean sound, vibration, callLog, proximity, looping;
    private long time;

    /**
     * The time comes eighth, between callLog and proximity rather than in field order, so callers
     * must pass arguments in exactly this order.
     */
    public ModelCall(String name, String phone, String photoURI, String voice, boolean sound, boolean vibration,
                     boolean callLog, long time, boolean proximity, boolean looping) {
        this.name = name;
        this.phone = phone;
        this.photoURI = photoURI;
        this.voice = voice;
        this.sound = sound;
        this.vibration = vibration;
        this.callLog = callLog;
        this.time = time;
        this.proximity = proximity;
        this.looping = looping;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getPhotoURI() {
        return photoURI;
    }

    public boolean isSound() {
        return sound;
    }

    public boolean isVibration() {
        return vibration;
    }

    public boolean isCallLog() {
        return callLog;
    }

    public boolean isProximity() {
        return proximity;
    }
}
