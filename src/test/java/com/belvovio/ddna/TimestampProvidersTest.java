/*
 * Checks that the timestamp provider repository keeps providers by name: it adds two, marks one as
 * last used, renames one through update and deletes the other. Results are read back through a
 * freshly built repository each time, which shows the changes reached storage and were not only
 * held by one instance. Deleting the last-used provider leaves none marked.
 */
package com.belvovio.ddna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.belvovio.bit4signtool.timestamp.models.TimestampProviderModel;
import com.belvovio.ddna.di.modules.TimestampProvidersModule;
import com.belvovio.ddna.timestamp.data.repository.TimestampProviderRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
// Bit4Application joins the build with the core; until then a plain Application hosts the test
@Config(application = android.app.Application.class)
public class TimestampProvidersTest {

    /** A repository as the app's module builds it, over the stored list. */
    private TimestampProviderRepository repository() {
        Context context = RuntimeEnvironment.getApplication();
        return TimestampProvidersModule.INSTANCE.provideTimestampProviderRepository(
                TimestampProvidersModule.INSTANCE.provideTimestampProviderDataSource(context));
    }

    @Test
    public void providersAreAddedUpdatedMarkedAndDeletedInStorage() {
        TimestampProviderRepository repository = repository();
        // The later counts depend on storage starting empty here.
        assertEquals(0, repository.count());
        TimestampProviderModel first = new TimestampProviderModel("First", "http://127.0.0.1:8080/tsa1", null, null, null, false, false);
        TimestampProviderModel second = new TimestampProviderModel("Second", "http://127.0.0.1:8080/tsa2", "user", "secret", "1.2.3", false, false);
        assertTrue(repository.add(first));
        assertTrue(repository.add(second));

        repository.setLastUsedProvider(repository.get("Second"));
        // A new repository reads the mark back, so setLastUsedProvider persists it.
        assertEquals("Second", repository().getLastUsedProvider().getName());
        // Only the chosen provider carries the last-used flag.
        assertFalse(repository().get("First").isLastUsed());

        TimestampProviderModel renamed = new TimestampProviderModel("Renamed", "http://127.0.0.1:8080/tsa3", null, null, null, false, false);
        // update looks the provider up by its old name and may replace the name as well.
        assertTrue(repository.update("First", renamed));
        // An old name that is not stored gives false, and nothing changes.
        assertFalse(repository.update("Missing", renamed));
        assertEquals("http://127.0.0.1:8080/tsa3", repository().get("Renamed").getUrl());

        assertTrue(repository.delete("Second"));
        assertEquals(1, repository().count());
        // Deleting the provider marked last used leaves no last-used provider.
        assertNull(repository().getLastUsedProvider());
    }
}
