/*
 * Drives HomeActivity, SelectCountryActivity and two background services under Robolectric, and
 * reads results from the view tree, PrefUtils and PreferencesManager. Work that ends on other
 * threads is waited for with await, which idles the main looper in short steps until a condition
 * holds or 20 seconds have passed. texts gathers the labels under a view depth first, and find
 * returns the list row that shows a given label. Only the sites-download test starts servers, and
 * stopServers stops them after each test.
 */
package com.belvovio.ddna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belvovio.ddna.controller.PreferencesManager;
import com.belvovio.ddna.controller.security.Bit4idWebClient;
import com.belvovio.ddna.controller.security.CryptokiProvider;
import com.belvovio.ddna.controller.networking.responses.RemoteSitesListResponse;
import com.belvovio.ddna.controller.service.ScopedStorageMigrationService;
import com.belvovio.ddna.controller.service.SitesListService;
import com.belvovio.ddna.controller.utils.FileUtils;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.model.Bookmark;
import com.belvovio.ddna.model.MinilectorBlueProfile;
import com.belvovio.ddna.model.RemoteProfile;
import com.belvovio.ddna.view.AuthPromptTest;
import com.belvovio.ddna.view.AuthPromptTest.CertRequest;
import com.belvovio.ddna.view.HistoryActivity;
import com.belvovio.ddna.view.MainActivity;
import com.belvovio.ddna.view.selectcountry.SelectCountryActivity;
import com.belvovio.standin.server.StandInServers;
import com.google.gson.Gson;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The home screen's jobs: sites list, browser, favourites, sites download, country, storage migration. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    /**
     * Relative to the working directory; read by cacheSites.
     */
    private static final File SITES = new File("stubs/com/belvovio/standin/server/links.json");
    /**
     * Set only by the sites-download test, so stopServers checks for null first.
     */
    private StandInServers servers;

    @After
    public void stopServers() {
        // Runs after every test, even a failed one, so servers never outlive their test.
        if (servers != null) servers.stop();
    }

    @Test
    public void sitesDownloadCachesTheListReloadsTheCountriesAndSkipsAnUnchangedList() throws Exception {
        // Kept in the field at once, so the servers are stopped even if a later assertion fails.
        servers = TestToken.startServers();
        AtomicInteger started = new AtomicInteger();
        // Counts the broadcasts whose status extra is DOWNLOAD_LINKS_STARTED; the count later
        // shows whether a second download began.
        LocalBroadcastManager.getInstance(context()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("DOWNLOAD_LINKS_STARTED".equals(intent.getStringExtra("DOWNLOAD_LINKS_TAG_STATUS")))
                    started.incrementAndGet();
            }
        }, new IntentFilter("BROADCAST_ACTION_DOWNLOAD_LINKS"));
        // Left open so its list shows whether the finished download reloads the countries.
        SelectCountryActivity countries = Robolectric.buildActivity(SelectCountryActivity.class,
                new Intent(context(), SelectCountryActivity.class).putExtra("runFromSettings", true)).setup().get();

        SitesListService service = Robolectric.setupService(SitesListService.class);
        // The job stays running through the download and reports itself finished once the list is saved
        assertTrue(service.onStartJob(null));
        // [Spain, Peru, Italy] differs from the order shipped with the app, which the next test
        // checks, so seeing it proves the list came from the download.
        await(() -> "[Spain, Peru, Italy]".equals(texts(countries.findViewById(R.id.countriesRecyclerView)).toString()));
        await(() -> shadowOf(service).getIsJobFinished());
        // After the job ends, the downloaded privacy URL and the Last-Modified value are stored,
        // and exactly one download started.
        assertEquals("https://privacy.example.com/", PrefUtils.getPrivacyUrl(""));
        assertNotNull(PrefUtils.getLastModified());
        assertEquals(1, started.get());

        // The same Last-Modified again: nothing is downloaded
        service.onStartJob(null);
        // About 1.5 seconds of real time pass while the looper idles, enough for a started
        // download to broadcast; a count still at 1 proves none began.
        idleFor(1500);
        assertEquals(1, started.get());
    }

    @Test
    @Config(qualifiers = "h1200dp") // room for every country's row
    public void countryIsPickedFromTheShippedListAndConfirmedIntoHome() throws Exception {
        // A fresh install: no list downloaded yet, the countries come with the app
        SelectCountryActivity activity = Robolectric.buildActivity(SelectCountryActivity.class).setup().get();
        // The list view is kept, because await and find both read its rows.
        View list = activity.findViewById(R.id.countriesRecyclerView);
        await(() -> !texts(list).isEmpty());
        // All eight shipped countries in their order; confirm stays disabled until a country is
        // chosen.
        assertEquals("[Italy, Spain, Guatemala, Peru, Dominican Republic, Cayman Islands, Ecuador, Paraguay]", texts(list).toString());
        assertFalse(activity.findViewById(R.id.confirmBtn).isEnabled());

        find(list, "Italy").performClick();
        // The choice is saved asynchronously, for example Italy as "IT", and only after that is
        // confirm enabled.
        await(() -> "IT".equals(PrefUtils.getLanguage("")));
        assertTrue(activity.findViewById(R.id.confirmBtn).isEnabled());
        activity.findViewById(R.id.confirmBtn).performClick();
        // Confirming starts Home and finishes the country screen.
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // Next start: the launcher passes the country screen, which goes straight on to Home
        PrefUtils.saveProfile(new RemoteProfile("user", "password"));
        // With a profile and a country stored, MainActivity forwards to the country screen and
        // finishes.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SelectCountryActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        SelectCountryActivity again = Robolectric.buildActivity(SelectCountryActivity.class, next).setup().get();
        // Since a country is already chosen, the screen finishes itself and starts Home without a
        // click.
        await(again::isFinishing);
        assertEquals(HomeActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void homeListShowsTheCountrysLinksAndTheFavouritesAndOpensThem() throws Exception {
        // Besides the downloaded countries, cacheSites adds an FR entry with no links; the two
        // links for IT plus one favourite make three rows.
        cacheSites();
        PrefUtils.putLanguage("IT");
        PrefUtils.saveBookmark("Mine", "https://mine.example.org/", "");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        View list = home.findViewById(R.id.sitesRecyclerView);
        await(() -> texts(list).size() == 3);
        // Country links come first and favourites after them.
        assertEquals("[Agenzia delle entrate, Previdenza, Mine]", texts(list).toString());

        // No profile: Sign is disabled and the configure-a-profile prompt shows
        assertFalse(home.findViewById(R.id.signButton).isEnabled());
        // Without a profile the prompt is shown asynchronously, so the test waits for the dialog
        // to exist.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(home.getString(R.string.no_profiles_configured),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        home.findViewById(R.id.historyButton).performClick();
        assertEquals(HistoryActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        find(list, "Previdenza").performClick();
        // The browser view may not exist when the row is clicked, so this overload waits for it
        // before reading its URL.
        WebView web = await(home, R.id.browserWebView);
        await(() -> "https://pension.example.it/".equals(web.getUrl()));
        // The address bar shows the opened link.
        assertEquals("https://pension.example.it/", ((EditText) home.findViewById(R.id.addressEditText)).getText().toString());

        // Peru's links only; a country the app does not know is skipped
        PrefUtils.putLanguage("ES_PE");
        // goToHome reloads the list for the stored language; ES_PE keeps one Peru link besides the
        // favourite.
        home.goToHome(home.findViewById(R.id.mainView));
        await(() -> texts(home.findViewById(R.id.sitesRecyclerView)).size() == 2);
        assertEquals("[Public registry, Mine]", texts(home.findViewById(R.id.sitesRecyclerView)).toString());

        // Nothing to show: the empty text
        PrefUtils.saveCachedDynamicLinks(new ArrayList<>());
        PrefUtils.saveBookmarks(new ArrayList<>());
        // A new activity reads the emptied stores: the list is hidden and no_bookmarks is shown.
        HomeActivity empty = Robolectric.buildActivity(HomeActivity.class).setup().get();
        await(() -> empty.findViewById(R.id.no_bookmarks).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, empty.findViewById(R.id.sitesRecyclerView).getVisibility());

        // A favourite whose address has no host gets a blank letter icon
        PrefUtils.saveBookmark("Local page", "file:///sdcard/page.html", "");
        HomeActivity local = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The row appears even though its address has no host.
        await(() -> texts(local.findViewById(R.id.sitesRecyclerView)).contains("Local page"));
    }

    @Test
    public void browserAddsAndRemovesFavouritesUpToSixty() throws Exception {
        // The CUSTOM_URL extra opens the browser on that address straight away.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(context(), HomeActivity.class).putExtra(HomeActivity.CUSTOM_URL, "https://tax.example.it/")).setup().get();
        WebView web = await(home, R.id.browserWebView);
        await(() -> "https://tax.example.it/".equals(web.getUrl()));

        // The name dialog proposes the host
        home.findViewById(R.id.bookmarksButton).performClick();
        AlertDialog add = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The name field holds the host, and accepting stores one bookmark equal to one built from
        // that host and the loaded URL.
        assertEquals("tax.example.it", ((EditText) add.findViewById(R.id.input)).getText().toString());
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> PrefUtils.loadBookmarks().size() == 1);
        assertEquals(new Bookmark("tax.example.it", "https://tax.example.it/", "", true), PrefUtils.loadBookmarks().get(0));

        // The same site by another address is already a favourite: the button offers to remove it
        web.loadUrl("http://www.TAX.example.it");
        home.findViewById(R.id.bookmarksButton).performClick();
        AlertDialog remove = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.bookmark_confirm_delete_bookmark), shadowOf(remove).getMessage().toString());
        // The negative button keeps the favourite. Reloading the original address and confirming
        // the removal then empties the store.
        remove.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        web.loadUrl("https://tax.example.it/");
        home.findViewById(R.id.bookmarksButton).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> PrefUtils.loadBookmarks().isEmpty());

        // 60 sites in the list: no more favourites
        List<Bookmark> many = new ArrayList<>();
        for (int i = 0; i < 60; i++) many.add(new Bookmark("site " + i, "https://site" + i + ".example.org/", "", true));
        // Sixty saved bookmarks, shown on the reloaded home list before the browser is opened
        // again.
        PrefUtils.saveBookmarks(many);
        home.goToHome(home.findViewById(R.id.mainView));
        await(() -> texts(home.findViewById(R.id.sitesRecyclerView)).contains("site 0"));
        EditText address = home.findViewById(R.id.addressEditText);
        address.setText("https://new.example.org/");
        // GO on the address bar loads the typed address; the wait covers the browser view being
        // created again.
        address.onEditorAction(EditorInfo.IME_ACTION_GO);
        await(() -> home.findViewById(R.id.browserWebView) != null
                && "https://new.example.org/".equals(((WebView) home.findViewById(R.id.browserWebView)).getUrl()));
        home.findViewById(R.id.bookmarksButton).performClick();
        // At sixty favourites the button shows the limit message instead of the name dialog.
        assertEquals(home.getString(R.string.maxFavsReached),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void addressBarLoadsAnAddressAndSearchesForPlainWords() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        EditText address = home.findViewById(R.id.addressEditText);
        // Plain words become a Google search; the expected URL keeps the words as typed, "digital
        // signature" with its space.
        address.setText("digital signature");
        address.onEditorAction(EditorInfo.IME_ACTION_GO);
        WebView web = await(home, R.id.browserWebView);
        await(() -> "https://www.google.com/search?q=digital signature".equals(web.getUrl()));

        address.setText("https://tax.example.it/");
        address.onEditorAction(EditorInfo.IME_ACTION_GO);
        await(() -> "https://tax.example.it/".equals(web.getUrl()));
        // After an https address loads, the sslLook view is visible.
        assertEquals(View.VISIBLE, home.findViewById(R.id.sslLook).getVisibility());
    }

    @Test
    public void legacyDocumentsAreMigratedAfterThePrompt() throws Exception {
        // A legacy folder in public Documents, named by config_document_folder_name; mkdirs
        // returns false if it already exists, which the isDirectory check accepts.
        File legacy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                context().getString(R.string.config_document_folder_name));
        assertTrue(legacy.mkdirs() || legacy.isDirectory());
        // One file holding the bytes %PDF, and a saved profile, before Home opens; under these
        // conditions the migration prompt is expected.
        Files.write(new File(legacy, "contract.pdf").toPath(), "%PDF".getBytes(StandardCharsets.UTF_8));
        PrefUtils.saveProfile(new RemoteProfile("user", "password"));

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        androidx.appcompat.app.AlertDialog prompt = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.scopedstorage_migration_service_alert_content),
                ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the positive button's work run, so the service start is
        // recorded.
        shadowOf(Looper.getMainLooper()).idle();

        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ScopedStorageMigrationService.class.getName(), service.getComponent().getClassName());
        // Robolectric only records the start intent, so the service is built and started here by
        // hand.
        Robolectric.buildService(ScopedStorageMigrationService.class, service).create().startCommand(0, 1);
        // The copy ends on another thread; once the executed flag is set, the file must sit in the
        // storage directory with the same bytes and the loading flag must be cleared.
        await(PreferencesManager::isScopedStorageMigrationExecuted);
        assertEquals("%PDF", new String(Files.readAllBytes(new File(FileUtils.getStorageDir(home), "contract.pdf").toPath()),
                StandardCharsets.UTF_8));
        assertTrue(PreferencesManager.isScopedStorageMigrationExecuted());
        assertFalse(PreferencesManager.isScopedStorageMigrationLoading());
    }

    @Test
    public void siteAskingForAClientCertificateGetsTheCardLoginAndTheCardSignsItsChallenge() throws Exception {
        // The card profile gets the token's serial and PIN, and is saved and made the current
        // profile.
        TestToken token = TestToken.create(365);
        MinilectorBlueProfile card = new MinilectorBlueProfile("reader", "00:11:22:33:44:55");
        card.reloadCertificates();
        card.setSerialNumber(TestToken.SERIAL);
        card.setPin(TestToken.PIN);
        PrefUtils.saveProfile(card);
        PrefUtils.setCurrentProfile(card);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(context(), HomeActivity.class).putExtra(HomeActivity.CUSTOM_URL, "https://bank.example.org/")).setup().get();
        WebView web = await(home, R.id.browserWebView);
        // The PIN sheet (AuthDialogFragment) can't be drawn under Robolectric, whose TabHost finds no
        // TabWidget outside an Activity: the request comes again from a host for which the sheet
        // took the PIN (into the current profile and the provider)
        CryptokiProvider.getInstance().setPin(TestToken.PIN);
        // lastHost is static, so it is set on null; its value must equal the host of the request
        // below.
        Field lastHost = Bit4idWebClient.class.getDeclaredField("lastHost");
        lastHost.setAccessible(true);
        lastHost.set(null, "bank.example.org");
        CertRequest request = new CertRequest("bank.example.org");
        // The WebViewClient's handler is called directly with the request, which records either a
        // chain or an ignore.
        shadowOf(web).getWebViewClient().onReceivedClientCertRequest(web, request);
        await(() -> request.chain != null || request.ignored);
        assertFalse(request.ignored);
        // The chain starts with the token's certificate, and the returned key produces a
        // SHA256withRSA signature over a challenge that verifies with that certificate.
        assertEquals(token.certificate, request.chain[0]);
        assertTrue(AuthPromptTest.signsChallenge(request.key, token.certificate, "SHA256withRSA"));
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The countries of the stand-in server's data file, cached as the sites download leaves them. */
    private static void cacheSites() throws Exception {
        // The replace puts an FR entry with null labels and no links first in the countries array;
        // it relies on the file containing the exact text "countries": [ and otherwise changes
        // nothing.
        String json = new String(Files.readAllBytes(SITES.toPath()), StandardCharsets.UTF_8)
                .replace("\"countries\": [", "\"countries\": [{\"name\": \"FR\", \"labels\": null, \"links\": []},");
        PrefUtils.saveCachedDynamicLinks(new Gson().fromJson(json, RemoteSitesListResponse.class).getCountries());
    }

    private static void idleFor(long millis) throws InterruptedException {
        // Each step advances the looper 20 ms and sleeps 10 ms of real time, so threads outside
        // the looper get time to post their results.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    /** Runs the main looper until the condition holds (coroutines and downloads end on other threads). */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // After 20 seconds the loop stops, and the final assertTrue fails with the condition still
        // false.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) idleFor(20);
        assertTrue(condition.getAsBoolean());
    }

    private static <T extends View> T await(android.app.Activity activity, int id) throws InterruptedException {
        // The view is looked up again after the wait, because the view found inside the condition
        // is not kept.
        await(() -> activity.findViewById(id) != null);
        return activity.findViewById(id);
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Depth first over every child, visible or not, so rows hidden by layout still count;
        // empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    /** The row (the list's child) that shows the text. */
    private static View find(View list, String text) {
        // Only direct children of the list count as rows. If no row shows the text, the
        // AssertionError lists every text found.
        for (int i = 0; i < ((ViewGroup) list).getChildCount(); i++) {
            View row = ((ViewGroup) list).getChildAt(i);
            if (texts(row).contains(text)) return row;
        }
        throw new AssertionError(text + " not in " + texts(list));
    }
}
