/*
 * Exercises the sites list through a repository and use cases wired the way the app's modules wire
 * them. The tests pick the cached country list by the saved language, add and delete favourites,
 * download the list and its Last-Modified header from a local server, and check that cookies stay
 * with their host across two separately built HTTP clients. The HTTP tests start a JDK HttpServer
 * on a free loopback port and stop it in a finally block. Suspending Kotlin use cases are called
 * from Java through run, which blocks until each one finishes.
 */
package com.belvovio.ddna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.controller.networking.CustomOkHttpClientBuilder;
import com.belvovio.ddna.core.BaseBit4idApplication;
import com.belvovio.ddna.di.modules.ApiSitesModule;
import com.belvovio.ddna.di.modules.SitesListModule;
import com.belvovio.ddna.model.Bookmark;
import com.belvovio.ddna.model.BookmarkCountry;
import com.belvovio.ddna.model.DownloadSitesResult;
import com.belvovio.ddna.model.RemoteBookmark;
import com.belvovio.ddna.repository.interfaces.SitesRepository;
import com.belvovio.ddna.usecases.AddFavUseCase;
import com.belvovio.ddna.usecases.DeleteFavUseCase;
import com.belvovio.ddna.usecases.DownloadSitesListUseCase;
import com.belvovio.ddna.usecases.GetLastModifiedUseCase;
import com.belvovio.ddna.usecases.GetSitesListUseCase;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.BuildersKt;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = BaseBit4idApplication.class)
public class SitesTest {

    /** The repository as the app's modules build it. */
    private static SitesRepository repository() {
        // Robolectric's test application supplies the Context that both the data source and the
        // API helper are built over.
        Context context = RuntimeEnvironment.getApplication();
        return SitesListModule.INSTANCE.providesSitesRepository(
                SitesListModule.INSTANCE.providesSitesDataSource(context, ApiSitesModule.INSTANCE.providesApiHelper(context)));
    }

    /** Runs a suspending use case to its end. */
    @SuppressWarnings("unchecked")
    private static <T> T run(Function1<Continuation<? super T>, Object> call) throws InterruptedException {
        // The lambda hands runBlocking's continuation straight to the use case's suspending
        // invoke, so the test thread waits until the use case resumes; the unchecked casts restore
        // the type the caller expects.
        return (T) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> call.invoke((Continuation<? super T>) continuation));
    }

    private static RemoteBookmark site(String text) {
        return new RemoteBookmark("logo.png", "https://" + text + ".example", text);
    }

    @Test
    public void sitesOfTheChosenCountryThenTheFavourites() throws Exception {
        // Seeds the cached list with two countries of one site each, so the use case reads them
        // without going to the network.
        PrefUtils.saveCachedDynamicLinks(Arrays.asList(
                new BookmarkCountry("IT", null, null, Collections.singletonList(site("italy"))),
                new BookmarkCountry("ES_PE", null, null, Collections.singletonList(site("peru")))));
        // The saved language selects the country named ES_PE, so only the peru site is expected.
        PrefUtils.putLanguage("ES_PE");
        SitesRepository repository = repository();
        Bookmark peru = new Bookmark("peru", "https://peru.example", "logo.png", false);
        // Remote sites come back as Bookmarks with the last flag false; the favourite added below
        // carries true.
        assertEquals(Collections.singletonList(peru), run(c -> new GetSitesListUseCase(repository).invoke(c)));

        // Adding with a null logo still returns true, and the favourite then follows the country's
        // sites with an empty logo string.
        assertTrue(SitesTest.<Boolean>run(c -> new AddFavUseCase(repository).invoke("Mine", "https://mine.example", null, c)));
        assertEquals(Arrays.asList(peru, new Bookmark("Mine", "https://mine.example", "", true)),
                run(c -> new GetSitesListUseCase(repository).invoke(c)));
        // Deletion is keyed by URL alone.
        assertTrue(SitesTest.<Boolean>run(c -> new DeleteFavUseCase(repository).invoke("https://mine.example", c)));
        assertEquals(Collections.singletonList(peru), run(c -> new GetSitesListUseCase(repository).invoke(c)));

        // A country the list does not hold falls back to the first one offered
        PrefUtils.putLanguage("ES_GT");
        // Although ES_PE shares the ES prefix, the fallback is IT, so the country is not chosen by
        // language prefix.
        List<Bookmark> fallback = run(c -> new GetSitesListUseCase(repository).invoke(c));
        assertEquals("italy", fallback.get(0).getLabel());
    }

    @Test
    public void sitesListIsDownloadedFromTheConfiguredServer() throws Exception {
        String[] userAgent = new String[1];
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/sites/links.json", exchange -> {
            userAgent[0] = exchange.getRequestHeaders().getFirst("User-Agent");
            // The second country has a blank name and no links; the assertions below expect it to
            // be dropped.
            byte[] body = "{\"countries\":[{\"name\":\"IT\",\"links\":[]},{\"name\":\" \"}],\"privacyUrl\":\"https://privacy.example\"}".getBytes();
            exchange.getResponseHeaders().add("Last-Modified", "Wed, 16 Dec 2026 10:00:00 GMT");
            boolean head = exchange.getRequestMethod().equals("HEAD");
            // The handler serves both HEAD and GET; for HEAD the length -1 tells HttpServer that
            // no body follows.
            exchange.sendResponseHeaders(200, head ? -1 : body.length);
            if (!head) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/sites/links.json";
            // The header comes back as the raw string, not as a parsed date.
            assertEquals("Wed, 16 Dec 2026 10:00:00 GMT", run(c -> new GetLastModifiedUseCase(repository()).invoke(url, c)));
            DownloadSitesResult result = run(c -> new DownloadSitesListUseCase(repository()).invoke(url, c));
            // Only IT remains, so the blank-named country was filtered out.
            assertEquals(1, result.getRemoteCountries().size());
            assertEquals("IT", result.getRemoteCountries().get(0).getName());
            assertEquals("https://privacy.example", result.getPrivacyUrl());
            // The handler captured the User-Agent, which the app's client ends with its own
            // marker.
            assertTrue(userAgent[0].endsWith(" - DigitalDNA-App"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void cookiesGoOnlyToTheHostThatSetThemAlsoAfterARestart() throws Exception {
        List<String> sent = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Records each request as the host without its port plus the Cookie header, which
            // reads null when none was sent.
            sent.add(exchange.getRequestHeaders().getFirst("Host").split(":")[0] + " " + exchange.getRequestHeaders().getFirst("Cookie"));
            // Only /login sets a session cookie, scoped to path /.
            if (exchange.getRequestURI().getPath().equals("/login")) exchange.getResponseHeaders().add("Set-Cookie", "session=1; Path=/");
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try {
            int port = server.getAddress().getPort();
            // The app's client as one start builds it, then as the next start does.
            OkHttpClient first = CustomOkHttpClientBuilder.INSTANCE.build(RuntimeEnvironment.getApplication(), null, false, new String[0]);
            first.newCall(new Request.Builder().url("http://127.0.0.1:" + port + "/login").build()).execute().close();
            first.newCall(new Request.Builder().url("http://localhost:" + port + "/page").build()).execute().close();
            // A second client built the same way must find the cookie the first one stored, as it
            // would after a restart.
            OkHttpClient next = CustomOkHttpClientBuilder.INSTANCE.build(RuntimeEnvironment.getApplication(), null, false, new String[0]);
            next.newCall(new Request.Builder().url("http://localhost:" + port + "/page").build()).execute().close();
            next.newCall(new Request.Builder().url("http://127.0.0.1:" + port + "/page").build()).execute().close();
            assertEquals(Arrays.asList("127.0.0.1 null", "localhost null", "localhost null", "127.0.0.1 session=1"), sent);
        } finally {
            server.stop(0);
        }
    }
}
