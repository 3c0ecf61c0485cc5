package com.belvovio.ddna.model;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Profile for a DigitalDNA Key of the maker (devices named "DigitalDNA Key..."): the one with
 * find-me, location and power-on configuration.
 */
public class DDNAKeyBit4idProfile extends DDNAKeyProfile {

    public DDNAKeyBit4idProfile(String name, String macAddress) {
        super(name, macAddress);
    }

    public DDNAKeyBit4idProfile(JSONObject jpro) throws JSONException, IOException, ClassNotFoundException {
        super(jpro);
    }
}
