package com.belvovio.ddna.controller.utils;

import java.io.IOException;
import java.io.Serializable;

/**
 * The name controller/PreferencesManager uses for {@link Serializer}.
 */
public class SerializationUtils {

    public static String serialize(Serializable object) throws IOException {
        return Serializer.serializeObject(object);
    }
}
