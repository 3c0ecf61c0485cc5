/*
 * Creates profile objects. loadProfile builds the Profile class named in a JSON object by
 * reflection. buildDeviceProfile chooses a device profile from the prefix of a Bluetooth device
 * name.
 */
package com.belvovio.ddna.controller;

import com.belvovio.ddna.model.DDNAKeyBit4idProfile;
import com.belvovio.ddna.model.DDNAKeyProfile;
import com.belvovio.ddna.model.DeviceProfile;
import com.belvovio.ddna.model.MinilectorBlueProfile;
import com.belvovio.ddna.model.Profile;
import com.belvovio.ddna.model.RemoteProfile;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFactory {


    /**
     * The JSON_TYPE field must hold a fully qualified class name that has a public constructor
     * taking a JSONObject; without that field, RemoteProfile is used. Reflection and JSON errors
     * become ProfileFactoryException, but a class that is not a Profile fails at the cast with an
     * unwrapped ClassCastException.
     */
    public static Profile loadProfile(final JSONObject pJSON) throws ProfileFactoryException {
        try {
            final String def = RemoteProfile.class.getName();
            final String className = (pJSON.has(Profile.JSON_TYPE)) ? pJSON.getString(Profile.JSON_TYPE) : def;
            final Class<?> classRef = Class.forName(className);
            final Constructor<?> constructor = classRef.getConstructor(JSONObject.class);
            return (Profile)constructor.newInstance(pJSON);
        } catch (  JSONException
                 | InstantiationException
                 | IllegalAccessException
                 | ClassNotFoundException
                 | NoSuchMethodException
                 | InvocationTargetException e) {
            // Only the message is carried over; the original exception is not attached as the
            // cause.
            throw new ProfileFactoryException(e.getMessage());
        }
    }

    /**
     * Returns null for a null name or address, or for an unknown prefix. Prefixes are tested in
     * order: "DigitalDNA Key 01" has a space after "DigitalDNA", not "-", so it fails the first
     * test and becomes a DDNAKeyBit4idProfile.
     */
    public static DeviceProfile buildDeviceProfile(String pName, String pAddress) {
        DeviceProfile devProf = null;
        if (pName != null && pAddress != null) {
            if (pName.startsWith("DigitalDNA-")) {
                devProf = new DDNAKeyProfile(pName,pAddress);
            } else if (pName.startsWith("DigitalDNA Key")) {
                devProf = new DDNAKeyBit4idProfile(pName, pAddress);
            } else if (pName.startsWith("BIT4IDBT-S1-")) {
                devProf = new MinilectorBlueProfile(pName,pAddress);
            }
        }
        return devProf;
    }


    public static class ProfileFactoryException extends Exception {

        public ProfileFactoryException(String pMessage) { super(pMessage); }

    }
}
