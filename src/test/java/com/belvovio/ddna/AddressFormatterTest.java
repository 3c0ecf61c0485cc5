/*
 * Checks that AddressFormatterImpl lists the locality and then the country, and uses the feature
 * name when the locality is missing.
 */
package com.belvovio.ddna;

import static org.junit.Assert.assertEquals;

import android.location.Address;

import com.belvovio.ddna.controller.utils.AddressFormatterImpl;

import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
// Bit4Application joins the build with the core; until then a plain Application hosts the test
@Config(application = android.app.Application.class)
public class AddressFormatterTest {

    @Test
    public void localityThenCountryFallingBackToFeatureName() {
        Address address = new Address(Locale.ITALY);
        address.setLocality("Milano");
        address.setFeatureName("Duomo");
        address.setCountryName("Italia");
        // Milano, Duomo and Italia give [Milano, Italia]; the feature name is ignored while a
        // locality exists.
        assertEquals(Arrays.asList("Milano", "Italia"), new AddressFormatterImpl().format(address));

        // With the locality cleared on the same address, Duomo takes its place before the country.
        address.setLocality(null);
        assertEquals(Arrays.asList("Duomo", "Italia"), new AddressFormatterImpl().format(address));
    }
}
