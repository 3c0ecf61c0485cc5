/*
 * Robolectric tests that put a signed PDF and a detached timestamp into the app's storage, then
 * check four things. The history screen and the home-screen widget list them newest first and open
 * PreviewActivity for a row. The certificate update job reloads one card identity and posts a
 * notification for another whose reload fails. Analytics and crash reports reach their log tags.
 * The @Before method gives the files fixed modification times, and the ordering assertions in the
 * history and widget tests rest on those times.
 */
package com.belvovio.ddna.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;


import com.belvovio.ddna.Bit4Application;
import com.belvovio.ddna.CrashHandler;
import com.belvovio.ddna.R;
import com.belvovio.ddna.TestToken;
import com.belvovio.ddna.controller.AppWidget.WidgetService;
import com.belvovio.ddna.controller.DigitalDNAKeyWidgetProvider;
import com.belvovio.ddna.controller.service.UpdateCertificatesService;
import com.belvovio.ddna.controller.utils.ConfigurationManager;
import com.belvovio.ddna.controller.utils.FileUtils;
import com.belvovio.ddna.controller.utils.HistoryUtil;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.core.CoreWidgetsNotifier;
import com.belvovio.ddna.model.GAnalyticsEvent;
import com.belvovio.ddna.model.NFCProfile;
import com.belvovio.ddna.model.Profile;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The widget and the history over the files the app produced, the automatic certificate update,
 * and the analytics and crash reports.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryWidgetTest {

    /**
     * Used both as the Context for FileUtils and the widget code and as the target of the shadowed
     * broadcast and activity-start queues.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Only these two files are kept, because the history lists exactly two entries; the plain
     * notes.txt written beside the timestamp is not one of them.
     */
    private File signed;
    private File timestamp;

    /** A signed file, then a later detached timestamp beside the copy of its original. */
    @Before
    public void signedFiles() throws Exception {
        // Done before FileUtils resolves any storage folder below.
        TestToken.forgetFileProviderRoots();
        // The times are 1_000_000_000_000 ms, then 100 s and 200 s later. The signed PDF is oldest
        // and the .tsr newest, so newest first gives timestamp at position 0 and signed at
        // position 1.
        signed = write(new File(FileUtils.getStorageDir(app), "contract-signed.pdf"), 1_000_000_000_000L);
        write(new File(FileUtils.getTimestampsStorageFolder(app), "notes.txt"), 1_000_000_100_000L);
        timestamp = write(new File(FileUtils.getTimestampsStorageFolder(app), "notes.txt.tsr"), 1_000_000_200_000L);
    }

    /**
     * Writes the file's own name as its content so no file is empty. It then stamps the given time
     * and fails the test if the filesystem refuses it, since every ordering assertion depends on
     * that time.
     */
    private static File write(File file, long time) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(file.getName().getBytes());
        }
        assertTrue(file.setLastModified(time));
        return file;
    }

    @Test
    public void historyListsTheFilesNewestFirstAndOpensThePreview() {
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        ListView list = history.findViewById(R.id.historyList);
        // Two entries, not three: the copy of the original beside its .tsr is written but not
        // listed.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(timestamp, list.getAdapter().getItem(0));
        assertEquals(signed, list.getAdapter().getItem(1));
        // With the flag the configuration returns, the last signed file is the newest entry, the
        // timestamp.
        assertEquals(timestamp, HistoryUtil.getLastSignedFile(app, ConfigurationManager.isTimestampSupported(app)));

        // Position 1 is the signed PDF, which is why the preview below carries the application/pdf
        // MIME type.
        list.performItemClick(null, 1, 1);
        Intent preview = shadowOf(history).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals("application/pdf", preview.getStringExtra("mime_type"));
        assertNotNull(preview.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void widgetRowsOpenThePreview() throws Exception {
        // Registers one widget instance of the provider, so the list service has a widget to serve
        // rows for.
        shadowOf(AppWidgetManager.getInstance(app)).createWidget(DigitalDNAKeyWidgetProvider.class, R.layout.digitaldnakey_widget);
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.setupService(WidgetService.class).onGetViewFactory(new Intent());
        // Called first, as a host would, so the factory loads its rows before getCount and
        // getViewAt.
        rows.onDataSetChanged();
        assertEquals(2, rows.getCount());
        // Row 1 is the signed PDF, in the same newest-first order as the history screen.
        RemoteViews row = rows.getViewAt(1);
        assertEquals(signed.getName(), ((TextView) row.apply(app, null).findViewById(R.id.widgetItemName)).getText().toString());

        // FLAG_NO_CREATE returns only a pending intent that the widget code already registered for
        // PreviewActivity with request code 0. Without one it returns null, and send then fails.
        // FLAG_MUTABLE lets the row's fill-in extras merge into it.
        PendingIntent template = PendingIntent.getActivity(app, 0, new Intent(app, PreviewActivity.class),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        // Merges the row's fill-in intent into the template, as the launcher does when a row is
        // tapped.
        template.send(app, 0, fillInIntent(row));
        Intent preview = shadowOf(app).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals("application/pdf", preview.getStringExtra("mime_type"));
        assertNotNull(preview.getParcelableExtra(Intent.EXTRA_STREAM));

        // A new signature or timestamp has the widget reload its list
        CoreWidgetsNotifier.notifyToForceRefresh(app);
        // The refresh is delivered through the main looper, so it has to run before the broadcasts
        // are inspected.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(intent -> AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())));
    }

    /** The intent a row fills into the list's template (setOnClickFillInIntent). */
    private static Intent fillInIntent(RemoteViews row) throws Exception {
        // RemoteViews has no public getter for its actions, so the private mActions list is read
        // by reflection.
        Field actions = RemoteViews.class.getDeclaredField("mActions");
        actions.setAccessible(true);
        for (Object action : (List<?>) actions.get(row)) {
            // Only click-response actions have an mResponse field; the first one found supplies
            // the intent.
            for (Field field : action.getClass().getDeclaredFields()) {
                if (!field.getName().equals("mResponse")) continue;
                field.setAccessible(true);
                Object response = field.get(action);
                Field fillIn = response.getClass().getDeclaredField("mFillIntent");
                fillIn.setAccessible(true);
                return (Intent) fillIn.get(response);
            }
        }
        // Reached when no action of the row carries a click response.
        throw new AssertionError("no fill-in intent");
    }

    @Test
    public void expiringCertificatesAreReloadedAndFailuresNotify() throws Exception {
        // The first token is created with 30 and the renewed one with 365. The test expects the
        // saved card to end up with the renewed certificate's notAfter date.
        TestToken.create(30);
        Profile card = new NFCProfile("Card", TestToken.PIN);
        // Both identities load their certificates while the PIN is still right; only afterwards is
        // the second one's PIN changed, so its later reload fails.
        card.reloadCertificates();
        Profile wrongPin = new NFCProfile("Other", TestToken.PIN);
        wrongPin.reloadCertificates();
        wrongPin.setPin("9999");
        PrefUtils.saveProfile(card);
        PrefUtils.saveProfile(wrongPin);
        // Created after both profiles are saved, so only the job's reload can bring this
        // certificate into the card profile.
        TestToken renewed = TestToken.create(365);

        // One pass reaches both: the card is reloaded, and the other's failure is notified.
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // get(0) is expected to be Card. The pass counts as done only when the card's first
        // certificate matches the renewed one and notification 10 has been posted.
        runUpdateJob(() -> renewed.certificate.getNotAfter().equals(PrefUtils.loadProfiles().get(0).getCertificates()
                .get(0).getX509Certificate().getNotAfter()) && shadowOf(notifications).getNotification(10) != null);
        assertEquals("The certificates of Other could not be updated: The PIN is not correct.",
                shadowOf(notifications).getNotification(10).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    private static void runUpdateJob(BooleanSupplier done) throws Exception {
        UpdateCertificatesService job = Robolectric.setupService(UpdateCertificatesService.class);
        // The job stays running through the pass and reports itself finished at its end
        assertTrue(job.onStartJob(null));
        // Polls at most 300 times at 100 ms, about 30 s, with plain sleeps rather than looper
        // idling, until the condition holds and the job has reported itself finished.
        for (int i = 0; i < 300 && !(done.getAsBoolean() && shadowOf(job).getIsJobFinished()); i++) Thread.sleep(100);
        // Checked again after the loop so that a timeout fails here instead of passing silently.
        assertTrue(done.getAsBoolean());
        assertTrue(shadowOf(job).getIsJobFinished());
    }

    @Test
    public void analyticsHitsAndCrashReportsReachTheirLogs() {
        Bit4Application.log(GAnalyticsEvent.timestamp("application/pdf", "application/pdf", "http://127.0.0.1:8080/tsa", true));
        CrashHandler.logException(new IllegalStateException("report"));
        assertFalse(ShadowLog.getLogsForTag("Analytics").isEmpty());
        assertFalse(ShadowLog.getLogsForTag("Crashlytics").isEmpty());
    }
}
