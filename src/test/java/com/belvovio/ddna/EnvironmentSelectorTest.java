/*
 * Checks how EnvironmentSelector separates an optional environment prefix from the username, and
 * builds service URLs from the server addresses held in string resources.
 */
package com.belvovio.ddna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.belvovio.ddna.controller.networking.EnvironmentSelector;
import com.belvovio.ddna.core.BaseBit4idApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = BaseBit4idApplication.class)
public class EnvironmentSelectorTest {

    @Test
    public void usernamePrefixChoosesTheServersOfTheSettings() {
        // Used only to read the expected server addresses from resources.
        Context context = RuntimeEnvironment.getApplication();

        // "LOC:user" gives username "user" and env "loc" in lower case, and the sign URL is the
        // loc server plus "/sign_rsa".
        EnvironmentSelector loc = new EnvironmentSelector("LOC:user");
        assertEquals("user", loc.getUsername());
        assertEquals("loc", loc.getEnv());
        assertEquals(context.getString(R.string.config_loc_server) + "/sign_rsa", loc.get(loc.getSignRSA()));
        assertEquals(context.getString(R.string.config_isam_loc_server), loc.getIsamServerUrl());

        // An e-mail username is a crypto-wallet account: the alternative servers serve it
        EnvironmentSelector dev = new EnvironmentSelector("dev:user@host");
        // The prefix is stripped and the e-mail username is kept whole, for example "user@host".
        assertEquals("user@host", dev.getUsername());
        assertEquals(context.getString(R.string.config_alternative_dev_server) + "/get_objects", dev.get(dev.getGetObjectsRSA()));

        // Without a prefix the env is null and the prod server is used; get returns null for a key
        // it does not know.
        EnvironmentSelector prod = new EnvironmentSelector("user");
        assertNull(prod.getEnv());
        assertEquals(context.getString(R.string.config_prod_server) + "/change_pin", prod.get(prod.getChangePIN()));
        assertNull(prod.get("unknown"));
    }
}
