/*
 * Robolectric tests that drive the timestamping screen and the provider settings screens against
 * the local TSA that setUp starts with TestToken.startServers and tearDown stops. setUp writes a
 * small photo into the cache folder. open() shows that photo on TimestampTypeSelectionActivity,
 * and timestamp(int) picks a format in the spinner and returns the intent of the screen started
 * next. token(...) parses the saved file back into a TimeStampToken, whose signature and message
 * imprint are then checked. Providers live in the repository that providers() builds on the
 * application, so a provider stored in one step is read by screens opened later.
 */
package com.belvovio.ddna.timestamp;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.belvovio.bit4signtool.timestamp.models.TimestampProviderModel;
import com.belvovio.ddna.HomeActivity;
import com.belvovio.ddna.TestToken;
import com.belvovio.ddna.controller.utils.FileUtils;
import com.belvovio.ddna.core.helpers.PreferencesHelper;
import com.belvovio.ddna.timestamp.data.datasource.TimestampProviderDataSourceImpl;
import com.belvovio.ddna.timestamp.data.repository.TimestampProviderRepository;
import com.belvovio.ddna.timestamp.data.repository.TimestampProviderRepositoryImpl;
import com.belvovio.ddna.timestamp.ui.settings.SettingsEditTimestampActivity;
import com.belvovio.ddna.timestamp.ui.settings.SettingsTimestampActivity;
import com.belvovio.ddna.timestamp.ui.timestamping.TimestampDoneActivity;
import com.belvovio.ddna.timestamp.ui.timestamping.TimestampTypeSelectionActivity;
import com.belvovio.ddna.view.ShowMessageActivity;
import com.belvovio.ddna.view.VerifyActivityTest;
import com.belvovio.standin.server.StandInServers;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.spongycastle.tsp.TimeStampResponse;
import org.spongycastle.tsp.TimeStampToken;
import org.spongycastle.tsp.cms.CMSTimeStampedData;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Timestamp a file (TimestampTypeSelectionActivity as the home Timestamp choices start it) against
 * the stand-in TSA, and manage the providers (SettingsTimestampActivity, SettingsEditTimestampActivity).
 */
@RunWith(RobolectricTestRunner.class)
public class TimestampJobsTest {

    /**
     * URL of the TSA on the local servers; providers that point here get real tokens, signed with
     * servers.timestamps.certificate.
     */
    private static final String TSA = "http://127.0.0.1:8080/tsa";
    /**
     * Robolectric's application, whose cache folder holds the photo and whose preferences hold the
     * providers and the last used format.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServers servers;
    /**
     * The file every token must cover: its SHA-256 digest is compared with each token's message
     * imprint.
     */
    private File photo;

    @Before
    public void setUp() throws Exception {
        // Started before each test and paired with servers.stop() in tearDown, so no test leaves
        // its servers running for the next.
        servers = TestToken.startServers();
        photo = new File(app.getCacheDir(), "photo.jpg");
        // The bytes are not a real JPEG; only their digest is checked.
        Files.write(photo.toPath(), "jpeg bytes".getBytes(UTF_8));
    }

    @After
    public void tearDown() {
        servers.stop();
    }

    /**
     * A new repository on each call; the tests rely on what one instance stores being read by the
     * next, and by the activities, through the same data source on the application.
     */
    private TimestampProviderRepository providers() {
        return new TimestampProviderRepositoryImpl(new TimestampProviderDataSourceImpl(app));
    }

    /** The screen as the home gallery choice starts it, once it has read the file. */
    private TimestampTypeSelectionActivity open() throws Exception {
        // The same extras the home gallery choice sends: a MIME type and the file URI as
        // EXTRA_STREAM.
        Intent intent = new Intent(app, TimestampTypeSelectionActivity.class).putExtra("mime_type", "image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo));
        TimestampTypeSelectionActivity activity = Robolectric.buildActivity(TimestampTypeSelectionActivity.class, intent).setup().get();
        TextView name = activity.findViewById(R.id.fileName);
        // The screen fills in the file name asynchronously; polling until it reads photo.jpg keeps
        // the caller from clicking before the file has been read.
        VerifyActivityTest.await(() -> "photo.jpg".contentEquals(name.getText()));
        return activity;
    }

    /** Continue with the format at index; the screen closes and hands on what it started next. */
    private Intent timestamp(int format) throws Exception {
        TimestampTypeSelectionActivity activity = open();
        ((Spinner) activity.findViewById(R.id.spinnerTimestampFormats)).setSelection(format);
        activity.findViewById(R.id.buttonContinue).performClick();
        // The timestamp request runs in the background and the screen finishes only when it ends,
        // so the next started intent is read only after isFinishing turns true.
        VerifyActivityTest.await(activity::isFinishing);
        // Either TimestampDoneActivity on success or ShowMessageActivity on failure, as the two
        // tests check.
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Turns a saved file back into its token according to the format: TSR is a whole
     * TimeStampResponse, TST bare CMS signed data, TSD CMS timestamped data of which the first
     * token is taken, and anything else (M7M) MIME text.
     */
    private static TimeStampToken token(byte[] file, String format) throws Exception {
        switch (format) {
            case "TSR": return new TimeStampResponse(file).getTimeStampToken();
            case "TST": return new TimeStampToken(new CMSSignedData(file));
            case "TSD": return new CMSTimeStampedData(file).getTimeStampTokens()[0];
            default:
                // In MIME text the token follows the "timestamp-reply" part's headers and blank
                // line; DOTALL lets .*? cross lines, and [^-]+ stops at the first dash, where the
                // next boundary line starts.
                Matcher reply = Pattern.compile("timestamp-reply.*?\r\n\r\n([^-]+)", Pattern.DOTALL).matcher(new String(file, UTF_8));
                assertTrue(reply.find());
                // The MIME decoder skips the line breaks inside the base64 body, and the decoded
                // bytes are parsed as a TSR response.
                return token(Base64.getMimeDecoder().decode(reply.group(1).trim()), "TSR");
        }
    }

    @Test
    public void eachFormatMakesATokenOnTheFileFromTheTsa() throws Exception {
        // A provider with only a name and a URL; every other field is null or false.
        providers().add(new TimestampProviderModel("Stand-in", TSA, null, null, null, false, false));
        String[] formats = {"TSR", "TSD", "M7M", "TST"};
        // Each pass opens a fresh screen for the same photo, so all four formats are made from the
        // same file.
        for (int i = 0; i < formats.length; i++) {
            Intent done = timestamp(i);
            assertEquals(TimestampDoneActivity.class.getName(), done.getComponent().getClassName());
            File stamped = new File(done.getStringExtra(TimestampDoneActivity.TIMESTAMPED_FILE_PATH));
            // Canonical paths are compared so that different forms of the same storage folder
            // still match.
            assertEquals(FileUtils.getTimestampsStorageFolder(app).getCanonicalPath(), stamped.getParentFile().getCanonicalPath());
            // The extension is the lowercase format, e.g. M7M gives ".m7m".
            assertTrue(stamped.getName().endsWith("." + formats[i].toLowerCase()));
            TimeStampToken token = token(Files.readAllBytes(stamped.toPath()), formats[i]);
            // validate throws if the token's signature does not verify with the TSA certificate,
            // which fails the test.
            token.validate(new JcaSimpleSignerInfoVerifierBuilder().build(servers.timestamps.certificate));
            // The imprint must equal the SHA-256 of the photo's bytes, so each token covers the
            // file that was chosen.
            assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(photo.toPath())),
                    token.getTimeStampInfo().getMessageImprintDigest());
            // The done screen is set up with each real result intent, so its setup must run for
            // every format.
            Robolectric.buildActivity(TimestampDoneActivity.class, done).setup();
        }
        // 3 is TST's spinner index, the format of the last pass: the last used format is stored as
        // that index.
        assertEquals(3, new PreferencesHelper(app).getLastUsedFormatTimestamp());
        // A successful timestamp records its provider as the last used one.
        assertEquals("Stand-in", providers().getLastUsedProvider().getName());
    }

    @Test
    public void withoutProviderOrTsaNoFileIsMade() throws Exception {
        TimestampTypeSelectionActivity activity = open();
        // With no provider stored, the provider spinner is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.spinnerTimestampProvider).getVisibility());
        activity.findViewById(R.id.buttonContinue).performClick();
        // Continue without a provider starts nothing and leaves the screen open.
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.buttonAddTimestampProvider).performClick();
        Intent add = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsTimestampActivity.class.getName(), add.getComponent().getClassName());

        // A provider named Down whose loopback address gives no answer, so the timestamp request
        // fails.
        providers().add(new TimestampProviderModel("Down", "http://127.0.0.1:1/tsa", null, null, null, false, false));
        // Back from the settings with a provider: continue is enabled
        shadowOf(activity).receiveResult(add, Activity.RESULT_CANCELED, null);
        assertTrue(activity.findViewById(R.id.buttonContinue).isEnabled());
        Intent message = timestamp(0);
        assertEquals(ShowMessageActivity.class.getName(), message.getComponent().getClassName());
        assertTrue(message.getBooleanExtra("ERROR", false));
        // list() returns null when the folder was never made; either way no file may be left
        // behind.
        String[] left = FileUtils.getTimestampsStorageFolder(app).list();
        assertEquals(0, left == null ? 0 : left.length);
        // A failed request must not record its provider as the last used one.
        assertNull(providers().getLastUsedProvider());
    }

    @Test
    public void aPhotoFromTheHomeCameraChoiceIsReadForTheTimestamp() throws Exception {
        // A camera app and its permission; FileProvider's cached roots are those of earlier tests' folders
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // A camera activity with an ACTION_IMAGE_CAPTURE filter in the DEFAULT category, so the
        // home screen's capture intent resolves to it.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, capture);
        TestToken.forgetFileProviderRoots();

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.timestampButton).performClick();
        ListView options = ((BottomSheetDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.menuOptionsList);
        // Row 0 of the Timestamp sheet is the camera choice.
        options.getAdapter().getView(0, null, options).performClick();
        Intent shot = shadowOf(home).getNextStartedActivity();
        // The home screen chooses the output file; the test writes that name into the cache folder
        // so the photo exists when the result comes back.
        String name = ((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment();
        Files.write(new File(app.getCacheDir(), name).toPath(), "jpeg bytes".getBytes(UTF_8));
        // RESULT_OK makes the home screen start the timestamping screen with the photo, and that
        // intent is taken next.
        shadowOf(home).receiveResult(shot, Activity.RESULT_OK, null);

        TimestampTypeSelectionActivity activity = Robolectric.buildActivity(TimestampTypeSelectionActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        TextView shown = activity.findViewById(R.id.fileName);
        // The file name is read asynchronously, so the test waits for it before asserting.
        VerifyActivityTest.await(() -> name.contentEquals(shown.getText()));
        assertEquals(name, shown.getText().toString());
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    @Test
    public void providersAreAddedEditedAndDeleted() throws Exception {
        // Settings screen, opened with no providers stored.
        Activity settings = Robolectric.buildActivity(SettingsTimestampActivity.class).setup().get();
        settings.findViewById(R.id.buttonAddProvider).performClick();
        ListView options = ((BottomSheetDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.menuOptionsList);
        // Row 1 of the add sheet is manual entry, which starts the edit form.
        options.getAdapter().getView(1, null, options).performClick();
        Intent manual = shadowOf(settings).getNextStartedActivity();

        // an empty address is refused and nothing is stored
        Activity edit = Robolectric.buildActivity(SettingsEditTimestampActivity.class, manual).setup().get();
        type(edit, R.id.textInputEditTextName, "Stand-in");
        edit.findViewById(R.id.buttonSaveProvider).performClick();
        // A name alone is refused with the validation toast and the form stays open.
        assertEquals(app.getString(R.string.timestamp_provider_validation_error), ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        type(edit, R.id.textInputEditTextUrl, "http://127.0.0.1:8080/old");
        edit.findViewById(R.id.buttonSaveProvider).performClick();
        // With a URL added the provider is saved and the form closes; its URL is corrected later.
        assertTrue(edit.isFinishing());

        // a scanned QR code fills the same form
        edit = Robolectric.buildActivity(SettingsEditTimestampActivity.class, SettingsEditTimestampActivity.newIntent(app,
                TimestampProviderModel.createFromJsonString("{\"name\":\"Scanned\",\"url\":\"" + TSA + "\",\"policyOid\":\"1.2.3.4.1\"}"), false)).setup().get();
        edit.findViewById(R.id.buttonSaveProvider).performClick();
        assertEquals("1.2.3.4.1", providers().get("Scanned").getPolicyOid());

        // Reopened so that its list is loaded with both stored providers.
        settings = Robolectric.buildActivity(SettingsTimestampActivity.class).setup().get();
        RecyclerView list = settings.findViewById(R.id.recyclerViewProviders);
        // A RecyclerView binds no rows until it is measured and laid out; without this,
        // findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 1920);
        assertEquals(2, list.getAdapter().getItemCount());
        // Position 0 holds the provider saved first, whose URL is rewritten here.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        edit = Robolectric.buildActivity(SettingsEditTimestampActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        type(edit, R.id.textInputEditTextUrl, TSA);
        edit.findViewById(R.id.buttonSaveProvider).performClick();
        assertEquals(TSA, providers().get("Stand-in").getUrl());
        // Still two providers, so saving an edit replaces the provider rather than adding a copy.
        assertEquals(2, providers().count());

        // swipe to delete
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ((ItemTouchHelper.Callback) callback.get(list.getItemDecorationAt(0)))
                .onSwiped(list.findViewHolderForAdapterPosition(1), ItemTouchHelper.LEFT);
        assertEquals(1, providers().count());
        assertEquals("Stand-in", providers().getAll().get(0).getName());
    }
}
