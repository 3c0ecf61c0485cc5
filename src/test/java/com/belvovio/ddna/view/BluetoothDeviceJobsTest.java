/*
 * Runs the app's Bluetooth screens and services end to end under Robolectric and checks what they
 * save, show, ring and write to the key. Each test builds screens through open(), which records
 * them in a shared list so tearDown can close them, and pushes fake BLE scan results into every
 * registered scan callback through advertise(). Work that finishes off the main thread is awaited
 * with waitFor(), which polls a condition while draining the main looper. setUp must register the
 * scanner service's binder before any screen opens, because screens start and bind that service.
 * The schedule tests read the key back through BTReaderNG to compare what was written.
 */
package com.belvovio.ddna.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belvovio.android.scardlibrary.manager.PreferencesManager;
import com.belvovio.ble.BTReaderNG;
import com.belvovio.ble.deviceAlarm_t;
import com.belvovio.ddna.R;
import com.belvovio.ddna.TestToken;
import com.belvovio.ddna.controller.BluetoothScanner;
import com.belvovio.ddna.controller.manager.BluetoothServiceManager;
import com.belvovio.ddna.controller.service.AppKilledService;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.model.DDNAKeyBit4idProfile;
import com.belvovio.ddna.model.DeviceAlarm;
import com.belvovio.ddna.model.DeviceAlarmTime;
import com.belvovio.ddna.model.DeviceConfiguration;
import com.belvovio.ddna.model.DeviceLocation;
import com.belvovio.ddna.model.FindMeMelody;
import com.belvovio.ddna.model.MinilectorBlueProfile;
import com.belvovio.ddna.model.Profile;
import com.belvovio.ddna.view.auth.AuthActivity;
import com.belvovio.ddna.view.map.MapActivity;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

/**
 * The Bluetooth jobs (pair a reader or a key, find the phone, find and locate the key, the app-killed
 * warning) and the key's power-on schedule, on advertisements fed through Robolectric's BLE
 * scanner; the BTReaderNG stand-in plays the key.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothDeviceJobsTest {

    /**
     * Device name used for the paired key; the notification and log checks look for this exact
     * text, so changing it changes what those assertions match.
     */
    private static final String KEY = "DigitalDNA Key 0042";
    /** The key stand-in's beacon major from this address, 0xCCDD, is above 32767: iBeacon fields run to 65535. */
    private static final String KEY_ADDRESS = "AA:BB:CC:DD:EE:42";
    /**
     * Written as 32 hex digits with dashes; beacon() strips the dashes and packs it into 16 bytes
     * of the advertisement.
     */
    private static final String KEY_UUID = "B1741D00-D191-7A10-D9A0-000000000001";

    /**
     * Set anew in each setUp from Robolectric's application.
     */
    private Application app;
    /**
     * Built and created in setUp; tests run onStartCommand themselves through runScanner(), and
     * tearDown destroys it.
     */
    private ServiceController<BluetoothScanner> scanner;
    /**
     * Every screen opened through open() or added by hand, in opening order; index 0 is always the
     * Identities screen that setUp opens.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestToken.create(365);
        // The user grants what the screens ask for, as far as the manifest declares it.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        // The screens check the adapter state, so it starts switched on; the permission test turns
        // it off itself.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The system's part: the scanner service that the app starts and binds.
        scanner = Robolectric.buildService(BluetoothScanner.class).create();
        // Makes bindService for the scanner component return this instance's binder, so screens
        // that bind get the same service the tests drive.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothScanner.class), scanner.get().onBind(null));
        // The user comes from the Identities screen, whose bar the next screens share.
        open(ProfileSelectionActivity.class, new Intent(app, ProfileSelectionActivity.class));
    }

    /**
     * Clears any ringing state first, then finishes and destroys each screen, then the service,
     * and drains the looper so their posted work runs before the next test.
     */
    @After
    public void tearDown() {
        BluetoothServiceManager.getInstance().notifyPhoneFound(app);
        for (ActivityController<?> screen : screens) {
            screen.get().finish();
            screen.pause().stop().destroy();
        }
        scanner.destroy();
        idle();
    }

    /**
     * The scanner must already have been started by the screen before runScanner() asserts it, so
     * opening the screen comes first.
     */
    @Test
    public void aReaderFoundByTheScanIsListedAndPickingItSavesItsIdentity() throws Exception {
        ProfileTypeSelection screen = open(ProfileTypeSelection.class,
                new Intent(app, ProfileTypeSelection.class).putExtra("__show_configuration__", true));
        runScanner();
        // The same minimal record is used for both devices, so only the name separates them; the
        // list must keep just the reader-named one.
        advertise("Headset", "00:11:22:33:44:00", new byte[]{2, 1, 6});
        advertise("BIT4IDBT-S1-0001", "00:11:22:33:44:01", new byte[]{2, 1, 6});

        // Fails unless exactly one device is listed, which proves the headset was left out.
        View row = onlyDeviceListed();
        assertEquals("BIT4IDBT-S1-0001", ((TextView) row.findViewById(R.id.deviceName)).getText().toString());
        row.performClick();

        // The pick ends the screen from background work, so the test polls instead of asserting
        // straight after the click.
        waitFor(screen::isFinishing);
        Profile reader = PrefUtils.getProfile("BIT4IDBT-S1-0001");
        assertTrue(reader instanceof MinilectorBlueProfile);
        assertFalse(reader.getCertificates().isEmpty());
        assertEquals("00:11:22:33:44:01", PreferencesManager.getDeviceAddress(app));
    }

    @Test
    public void withoutThePermissionsTheScanWaitsForThem() {
        // With scan denied, the screen requests permissions with code 667 and must not start the
        // scanner service yet.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        ProfileTypeSelection screen = open(ProfileTypeSelection.class, new Intent(app, ProfileTypeSelection.class));
        assertEquals(667, shadowOf(screen).getLastRequestedPermission().requestCode);
        assertNull(shadowOf(app).getNextStartedService());

        // Scan allowed, connect not, Bluetooth off: turning it on needs connect, so it isn't asked
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        // A second screen is opened under these changed settings; the loop then drains every
        // activity it started and checks that none asks to enable Bluetooth.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        screen = open(ProfileTypeSelection.class, new Intent(app, ProfileTypeSelection.class));
        for (Intent next; (next = shadowOf(screen).getNextStartedActivity()) != null; )
            assertNotEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, next.getAction());
    }

    @Test
    public void aKeyPairedFromTheScreensIsSavedAndItsBeaconRingsThePhoneUntilItIsFound() throws Exception {
        ProfileTypeSelection screen = open(ProfileTypeSelection.class, new Intent(app, ProfileTypeSelection.class));
        runScanner();
        // The key type is chosen before the advertisement arrives, so the listed device is handled
        // as a key rather than a reader.
        screen.findViewById(R.id.ddnaIdentity).performClick();
        advertise(KEY, KEY_ADDRESS, new byte[]{2, 1, 6});
        onlyDeviceListed().performClick();
        // The pairing intent is kept because its result is handed back to this screen by hand
        // further on.
        Intent pairingIntent = shadowOf(screen).getNextStartedActivityForResult().intent;
        DDNAKeyPairingActivity pairing = open(DDNAKeyPairingActivity.class, pairingIntent);

        // The key's certificates are read, then its PIN is asked for them.
        waitFor(() -> shadowOf(pairing).peekNextStartedActivityForResult() != null);
        Intent ask = shadowOf(pairing).getNextStartedActivityForResult().intent;
        // The prompt gets the pairing screen as its calling activity, so its result can be
        // forwarded to the pairing with receiveResult.
        ActivityController<AuthPromptTest.Prompt> prompt = Robolectric.buildActivity(AuthPromptTest.Prompt.class, ask);
        shadowOf(prompt.get()).setCallingActivity(new ComponentName(app, DDNAKeyPairingActivity.class));
        screens.add(prompt.setup());
        AuthActivity pin = prompt.get();
        advertise(KEY, KEY_ADDRESS, new byte[]{2, 1, 6});
        ((EditText) pin.findViewById(R.id.pin)).setText(TestToken.PIN);
        pin.findViewById(R.id.submit_pin).performClick();
        waitFor(pin::isFinishing);
        // Robolectric does not pass results between separately built activities, so the PIN
        // screen's result code and intent are delivered to the pairing by hand.
        shadowOf(pairing).receiveResult(ask, shadowOf(pin).getResultCode(), shadowOf(pin).getResultIntent());
        assertEquals(Activity.RESULT_OK, shadowOf(pairing).getResultCode());
        Profile paired = PrefUtils.getProfile(KEY);
        assertTrue(paired instanceof DDNAKeyBit4idProfile);
        assertFalse(paired.getCertificates().isEmpty());

        // The add screen gets the pairing's result and the user closes it; the scan goes on.
        shadowOf(screen).receiveResult(pairingIntent, shadowOf(pairing).getResultCode(), shadowOf(pairing).getResultIntent());
        // remove(1) is the add screen: index 0 holds the Identities screen from setUp and the
        // later screens were added after it.
        screen.finish();
        screens.remove(1).pause().stop().destroy();
        idle();
        // Waits until a scan callback is registered again, otherwise the beacons below would reach
        // no one.
        waitFor(() -> !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());

        // The key's own beacon rings the phone, another key's doesn't.
        int[] own = key().getBeaconInfo();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Minor one higher than the key's, so this beacon belongs to another key and must not
        // ring.
        advertise(KEY, KEY_ADDRESS, beacon(own[0], own[1] + 1));
        // SERIAL_EXECUTOR runs one task at a time in submission order, so once this empty task
        // finishes, scan work queued before it has run and the null check below is not premature.
        FutureTask<Void> scanned = new FutureTask<>(() -> null);    // after the scan processor, serially
        AsyncTask.SERIAL_EXECUTOR.execute(scanned);
        scanned.get();
        // The ringing notification is posted with id -100; every check in this test looks for that
        // id.
        assertNull(shadowOf(notifications).getNotification(-100));
        advertise(KEY, KEY_ADDRESS, beacon(own[0], own[1]));
        waitFor(() -> shadowOf(notifications).getNotification(-100) != null);
        Notification ring = shadowOf(notifications).getNotification(-100);
        assertEquals(app.getString(R.string.findME), ring.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(ring.extras.getString(Notification.EXTRA_TEXT).contains(KEY));
        // The first tone played by ToneGenerator must be the phone tone of the CLASSIC melody.
        assertEquals(FindMeMelody.CLASSIC.phoneTone, ShadowToneGenerator.getPlayedTones().get(0).type());

        // Opening the notification tells the scanner; the next beacon rings again.
        Intent found = shadowOf(ring.contentIntent).getSavedIntent();
        assertEquals("region_matched_action", found.getAction());
        // Instead of sending the pending intent, the test calls what its action leads to, telling
        // the manager the phone was found.
        BluetoothServiceManager.getInstance().notifyPhoneFound(app);
        idle();
        // Cleared so the next waitFor can only pass on a newly posted ring.
        notifications.cancelAll();
        advertise(KEY, KEY_ADDRESS, beacon(own[0], own[1]));
        waitFor(() -> shadowOf(notifications).getNotification(-100) != null);

        // A scan started while it rings lets the beacon ring again; once found, the phone is silent.
        notifications.cancelAll();
        // A fresh scan started after the previous ring must not keep the beacon from ringing
        // again.
        BluetoothServiceManager.getInstance().startScan(app);
        idle();
        advertise(KEY, KEY_ADDRESS, beacon(own[0], own[1]));
        waitFor(() -> shadowOf(notifications).getNotification(-100) != null);
        BluetoothServiceManager.getInstance().notifyPhoneFound(app);
        idle();
        // Tone count before three more seconds of main-looper time; an equal count afterwards
        // shows nothing kept ringing once the phone was found.
        int played = ShadowToneGenerator.getPlayedTones().size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(played, ShadowToneGenerator.getPlayedTones().size());
    }

    @Test
    public void findMeMakesTheKeyPlayTheMelody() throws Exception {
        ProfileActionsActivity actions = openKeyActions();
        actions.findViewById(R.id.findMe).performClick();
        // Success is read from the BTReaderNG log tag: a message starting with the key name,
        // "plays melody" and the CLASSIC device melody.
        waitFor(() -> ShadowLog.getLogsForTag("BTReaderNG").stream().anyMatch(
                log -> log.msg.startsWith(KEY + " plays melody " + FindMeMelody.CLASSIC.deviceMelody)));
    }

    @Test
    public void locateShowsTheLastSavedPlaceOrSaysThereIsNone() throws Exception {
        ProfileActionsActivity actions = openKeyActions();
        actions.findViewById(R.id.locateDevice).performClick();
        // With no saved place, no activity starts and the latest dialog carries the no-position
        // message.
        assertNull(shadowOf(actions).getNextStartedActivity());
        assertEquals(app.getString(R.string.no_last_position_available_message),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        // Once a location is saved, the same click opens the map, whose text must match the
        // location_coordinates resource formatted with these two numbers.
        PrefUtils.setLastLocation(new DeviceLocation(45.07, 7.68, System.currentTimeMillis()));
        actions.findViewById(R.id.locateDevice).performClick();
        MapActivity map = open(MapActivity.class, shadowOf(actions).getNextStartedActivity());
        assertEquals(app.getString(R.string.location_coordinates, 45.07, 7.68),
                ((TextView) map.findViewById(R.id.locationCoordinates)).getText().toString());
    }

    @Test
    public void swipingTheAppAwayWithFindMeOnWarns() {
        pairKey();
        // The service is created and started as the system would, then onTaskRemoved stands for
        // the app being swiped from recents.
        ServiceController<AppKilledService> service = Robolectric.buildService(AppKilledService.class).create().startCommand(0, 1);
        service.get().onTaskRemoved(new Intent());
        // The warning uses notification id 555.
        Notification warning = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(555);
        assertEquals(app.getString(R.string.findMe_alertMessage), warning.extras.getString(Notification.EXTRA_TEXT));
    }

    // ------------------------------------------------------------------ power-on schedule

    @Test
    public void theScheduleIsWrittenToTheKeyAddedEditedAndDeleted() throws Exception {
        ProfileActionsActivity actions = openKeyActions();
        // The click handler is called directly with its own view rather than through a click on
        // it.
        actions.ConfigureDevice(actions.findViewById(R.id.ConfigureDevice));
        DeviceConfigurationActivity config = open(DeviceConfigurationActivity.class, shadowOf(actions).getNextStartedActivity());
        config.findViewById(R.id.poweronScheduling).performClick();
        AlarmListActivity list = open(AlarmListActivity.class, shadowOf(config).getNextStartedActivity());

        // Add opens the editor for result; saveInterval fills it and returns its result to the
        // list.
        list.findViewById(R.id.addButton).performClick();
        saveInterval(list, 9, 12, R.id.mondayButton);
        // Monday from 9 to 12 becomes two enabled alarms on the key: a power-on at 9 and a
        // power-off at 12, both with day mask 0x04, formatted as "on 9:0 4" and "off 12:0 4".
        assertKeyHolds(record(true, 9, 0x04), record(false, 12, 0x04));

        // Modify keeps the interval's days, so after adding Friday both days are set and the mask
        // becomes 0x44, decimal 68 in the records.
        chooseRow(list, R.string.modify);
        saveInterval(list, 10, 13, R.id.fridayButton);
        assertKeyHolds(record(true, 10, 0x44), record(false, 13, 0x44));
        // The configuration screen, opened again, lists what the key holds.
        actions.ConfigureDevice(actions.findViewById(R.id.ConfigureDevice));
        DeviceConfigurationActivity again = open(DeviceConfigurationActivity.class, shadowOf(actions).getNextStartedActivity());
        again.findViewById(R.id.poweronScheduling).performClick();
        // The configuration handed to the schedule list comes from the key, so it must show the
        // edited interval only.
        DeviceConfiguration held = (DeviceConfiguration) shadowOf(again).getNextStartedActivity().getSerializableExtra("device_configuration");
        DeviceAlarm interval = held.getDeviceAlarms().get(0);
        assertEquals(1, held.getDeviceAlarms().size());
        assertEquals(new DeviceAlarmTime(10, 0), interval.getStartTime());
        assertEquals(new DeviceAlarmTime(13, 0), interval.getEndTime());
        // Day indexes 0 and 4 must be on and 1 off, matching the two days chosen above.
        assertTrue(interval.isDayEnabled(0) && interval.isDayEnabled(4) && !interval.isDayEnabled(1));

        chooseRow(list, R.string.delete);
        // Deleting writes to the key in the background, so the test polls until the key reports no
        // alarms.
        waitFor(() -> key().readAlarms().length == 0);
        // Leaving the list by back sets RESULT_CANCELED.
        list.onBackPressed(null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(list).getResultCode());
    }

    @Test
    public void anIntervalNeedsAWeekDayAnEndAfterItsStartAndNoOverlap() {
        // One existing interval with day 0 set is passed in, so a new interval on an overlapping
        // day and time is rejected.
        DeviceAlarm morning = new DeviceAlarm();
        morning.setWeekDayMask(0, true);
        DeviceConfiguration configuration = new DeviceConfiguration();
        configuration.addAlarm(morning);
        AlarmEditActivity edit = open(AlarmEditActivity.class,
                new Intent(app, AlarmEditActivity.class).putExtra("device_configuration", configuration));

        edit.findViewById(R.id.addButton).performClick();
        // Add with no weekday chosen shows this toast and saves nothing.
        assertEquals(app.getString(R.string.select_one_weekday_at_least), ShadowToast.getTextOfLatestToast());

        edit.findViewById(R.id.mondayButton).performClick();
        // Row 1 is the end time; 7:00 must fail the end-after-start check, given the editor's
        // start time.
        setTime(edit, 1, 7, 0);
        edit.findViewById(R.id.addButton).performClick();
        assertEquals(app.getString(R.string.endtime_after_starttime), ShadowToast.getTextOfLatestToast());

        // An end of 9:00 passes the time check but overlaps the existing interval, and the editor
        // stays open.
        setTime(edit, 1, 9, 0);
        edit.findViewById(R.id.addButton).performClick();
        assertEquals(app.getString(R.string.overlapped_scheduling_interval), ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
    }

    // ------------------------------------------------------------------ helpers

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() runs create, start, post-create and resume; the controller is kept so tearDown
        // can close the screen.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screens.add(controller);
        idle();
        return controller.get();
    }

    /** The system starts the scanner service the app asked for. */
    private void runScanner() {
        // Robolectric only records startService calls, so the test checks the recorded intent and
        // then runs onStartCommand itself.
        assertEquals(BluetoothScanner.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        scanner.startCommand(0, 1);
        idle();
    }

    /** The key as its pairing leaves it: its profile and the configured device. */
    private void pairKey() {
        // Saves the profile with its device configuration set, then starts the Bluetooth service
        // the way app start does with a paired key.
        DDNAKeyBit4idProfile key = new DDNAKeyBit4idProfile(KEY, KEY_ADDRESS);
        key.setDeviceConfiguration();
        PrefUtils.saveProfile(key);
        // As the app starts with a paired key (Bit4Application.onCreate).
        BluetoothServiceManager.getInstance().startService(app);
    }

    /** A paired key the scanner has seen, and its actions screen. */
    private ProfileActionsActivity openKeyActions() {
        // The scan must have seen the key before the actions screen opens, so the advertisement
        // comes first.
        pairKey();
        runScanner();
        advertise(KEY, KEY_ADDRESS, new byte[]{2, 1, 6});
        return open(ProfileActionsActivity.class,
                new Intent(app, ProfileActionsActivity.class).putExtra("SELECTED_PROFILE", PrefUtils.getDDNAKeyProfile()));
    }

    /** The one device of the scan's list, as its row shows it. */
    private static View onlyDeviceListed() {
        // Reads the list from the latest dialog and fails unless it holds exactly one device.
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.device_discovered);
        assertEquals(1, list.getAdapter().getItemCount());
        // The row is created and bound by hand with view type 0, so it exists without the dialog
        // being laid out.
        RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(row, 0);
        return row.itemView;
    }

    private void advertise(String name, String address, byte[] record) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        // Each result gets RSSI -50 and timestamp 0; the record bytes are parsed as a real
        // advertisement would be.
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), -50, 0);
        // The callbacks are copied first because a callback may start or stop a scan while the
        // loop runs, which would change the list being walked.
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(1, result);
        }
        // Drains the main looper so any work the callbacks posted runs before the caller checks.
        idle();
    }

    /** Flags, then the iBeacon manufacturer data of the key's UUID. */
    private static byte[] beacon(int major, int minor) {
        // Layout: bytes 0 to 8 are the fixed header copied below, 9 to 24 the UUID, 25 and 26 the
        // major, 27 and 28 the minor, 29 one final byte.
        byte[] record = new byte[30];
        System.arraycopy(new byte[]{2, 1, 6, 0x1a, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15}, 0, record, 0, 9);
        String hex = KEY_UUID.replace("-", "");
        // Each pair of hex digits becomes one byte, so the 32 digits fill bytes 9 to 24 in order.
        for (int i = 0; i < 16; i++) record[9 + i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        // Major and minor are stored high byte first: a major of 0xCCDD gives byte 25 as 0xCC and
        // byte 26 as 0xDD.
        record[25] = (byte) (major >> 8);
        record[26] = (byte) major;
        record[27] = (byte) (minor >> 8);
        record[28] = (byte) minor;
        record[29] = (byte) -59;
        return record;
    }

    /** Sets the start (row 0) or end (row 1) time through the editor's time picker. */
    private static void setTime(AlarmEditActivity edit, int row, int hour, int minute) {
        ListView times = edit.findViewById(R.id.listView);
        // Clicking the adapter's row view opens a TimePickerDialog, which is then read as the
        // latest dialog.
        times.getAdapter().getView(row, null, times).performClick();
        idle();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Fills the editor the list opened, saves it and hands its result back to the list. */
    private void saveInterval(AlarmListActivity list, int startHour, int endHour, int dayButton) throws Exception {
        // Opens the editor from the intent the list started, sets start and end on whole hours and
        // toggles one day button.
        AlarmEditActivity edit = open(AlarmEditActivity.class, shadowOf(list).getNextStartedActivity());
        setTime(edit, 0, startHour, 0);
        setTime(edit, 1, endHour, 0);
        edit.findViewById(dayButton).performClick();
        edit.findViewById(R.id.addButton).performClick();
        waitFor(edit::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // The result goes back under the intent the list started for result, as Robolectric will
        // not deliver it.
        shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, shadowOf(edit).getResultIntent());
    }

    /** Taps the list's first interval and an option of its sheet. */
    private static void chooseRow(AlarmListActivity list, int option) {
        // Finds the option whose item id equals the given string resource id and clicks it; if
        // none matches, nothing is clicked.
        ListView rows = list.findViewById(R.id.poweron_list_view);
        rows.getAdapter().getView(0, null, rows).performClick();
        idle();
        ListView options = ShadowDialog.getLatestDialog().findViewById(R.id.menuOptionsList);
        for (int i = 0; i < options.getAdapter().getCount(); i++) {
            if (options.getAdapter().getItemId(i) == option) options.getAdapter().getView(i, null, options).performClick();
        }
        idle();
    }

    /**
     * Formats an alarm for comparison: record(false, 13, 0x44) gives "off 13:0 68", with minutes
     * always written as 0.
     */
    private static String record(boolean powerOn, int hour, int days) {
        return (powerOn ? "on " : "off ") + hour + ":0 " + days;
    }

    /**
     * Opens a new BTReaderNG connection to the key on each call.
     */
    private static BTReaderNG key() throws Exception {
        return BTReaderNG.connect(KEY, KEY_ADDRESS);
    }

    /**
     * Every alarm on the key must be enabled; byte 4 of each alarm's bytes is taken as its day
     * mask, and the records must match in order and count.
     */
    private static void assertKeyHolds(String... records) throws Exception {
        deviceAlarm_t[] alarms = key().readAlarms();
        List<String> held = new ArrayList<>();
        for (deviceAlarm_t alarm : alarms) {
            assertTrue(alarm.alarmEnabled);
            held.add(record(alarm.powerOnAlarm, alarm.hours, alarm.getBytes()[4]));
        }
        assertEquals(List.of(records), held);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Checks the condition before any wait, so it returns at once if already true; otherwise it
     * sleeps 50 ms and drains the main looper between checks, failing with "timed out" after 20
     * seconds.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
            idle();
        }
    }
}
