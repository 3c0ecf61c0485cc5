package com.belvovio.ddna;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
// in the app's sandbox, as the app loads it; a plain Application until Bit4Application builds
@Config(application = android.app.Application.class)
public class BuildConfigTest {

    @Test
    public void volUrlComesFromTheNativeLibrary() {
        // pom.xml sets DDNA_VOL_URL for the test JVM; the native stand-in reads it
        assertEquals("http://localhost/vol", BuildConfig.VOL_URL);
    }
}
