/*
 * Each test starts the replacement server in setUp, makes a fresh AppDriver, and drives the app by
 * tapping and typing the texts a user sees. Most tests first pass initial setup through
 * setUpAsNewUser and then continue on the dashboard. Checks read the current activity class, the
 * texts on screen, and values stored through DataStore, DataStoreFactory or the preferences. The
 * error test puts a local HttpServer in front of the selected country and changes its canned
 * answer between refreshes.
 */
package com.velsafen.grundfoswhistleblowersystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import Logics.CryptoUtils;
import Logics.DataStore;
import Logics.DataStoreFactory;
import Logics.PreferenceFactory;


import android.app.Activity;

import com.sun.net.httpserver.HttpServer;
import com.velsafen.grundfoswhistleblowersystem.Dashboard.DashboardActivity;
import com.velsafen.grundfoswhistleblowersystem.FAQ.InformationListActivity;
import com.velsafen.grundfoswhistleblowersystem.Settings.DevelopmentHelperActivity;
import com.velsafen.grundfoswhistleblowersystem.Settings.InitialSetupActivity;
import com.velsafen.grundfoswhistleblowersystem.Settings.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The start, initial setup, dashboard, identification, FAQ, settings, development helper and the
 * answers every server call handles, run as a user runs them against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreJobsTest {
    /**
     * Made anew in setUp for each test; its tap, type, menu and back calls return the driver, so
     * steps can be chained.
     */
    private AppDriver app;

    @Before
    public void setUp() {
        // Started before every test, so each test talks to a running replacement server from its
        // first step.
        TestSupport.startServer();
        app = new AppDriver();
    }

    /**
     * Accepts the country shown on initial setup with Continue, so the caller goes on from the
     * dashboard, as the first test shows Continue leading there.
     */
    private AppDriver setUpAsNewUser() {
        app.start();
        assertEquals(InitialSetupActivity.class, app.current().getClass());
        return app.tap("Continue");
    }

    /**
     * Resolves a string resource so that checks match the app's own text rather than copies
     * written into the test.
     */
    private String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void startPicksCountryThenDashboardAndLaterStartsSkipSetup() {
        app.start();
        assertEquals(InitialSetupActivity.class, app.current().getClass());
        assertTrue(app.shows("Denmark"));
        // Tapping the shown country and then Sweden changes the selection before Continue stores
        // it.
        app.tap("Denmark").tap("Sweden").tap("Continue");
        assertEquals(DashboardActivity.class, app.current().getClass());
        assertEquals("Sweden", DataStoreFactory.getSelectedCountry(app.current()).Name);

        // A second driver started on the same stored state lands straight on the dashboard,
        // because a country is already stored and setup is skipped.
        assertEquals(DashboardActivity.class, new AppDriver().start().current().getClass());
    }

    @Test
    public void dashboardDrawsFormsPostboxFaqAndReloadsOnRefresh() {
        setUpAsNewUser();
        assertTrue(app.shows("Report a concern"));
        assertTrue(app.shows("Health and safety"));
        assertTrue(app.shows(str(R.string.dashboard_secure_post_box_link_text)));
        assertTrue(app.shows("frequently asked questions"));
        assertTrue(app.shows(str(R.string.identification_missing_text)));
        app.menu(str(R.string.action_refresh));
        assertTrue(app.shows("Health and safety"));
    }

    @Test
    public void identificationIsStoredAndTrainingsLoad() {
        setUpAsNewUser();
        // Accepting the dialog with nothing typed stores no identification, so the
        // missing-identification text stays on the dashboard.
        app.tap(str(R.string.identification_missing_text)).tap(str(R.string.change_identification_dialog_accept_text));
        assertTrue(app.shows(str(R.string.identification_missing_text)));

        // The input is padded with spaces, and the next check shows that it is stored trimmed, as
        // "P-1001".
        app.tap(str(R.string.identification_missing_text)).type("input", " P-1001 ").tap(str(R.string.change_identification_dialog_accept_text));
        assertEquals("P-1001", PreferenceFactory.getStringPreference(R.string.SHARED_PREF_IDENTIFICATION, app.current()));
        assertTrue(app.shows("Compliance basics"));
        assertTrue(app.shows("Code of conduct"));
    }

    @Test
    public void faqReadMoreListsEachFaqAsItsDialog() {
        setUpAsNewUser();
        app.tap(str(R.string.dashboard_faq_read_more_text));
        assertEquals(InformationListActivity.class, app.current().getClass());
        app.tap("Can I stay anonymous?");
        assertTrue(app.shows("Leave the contact fields empty."));
    }

    @Test
    public void settingsChangeTheCountry() {
        setUpAsNewUser();
        app.menu(str(R.string.title_activity_settings));
        assertEquals(SettingsActivity.class, app.current().getClass());
        assertTrue(app.shows(str(R.string.preferences_identification_title)));
        app.tap(str(R.string.country_selection)).tap("Sweden");
        assertEquals("Sweden", DataStoreFactory.getSelectedCountry(app.current()).Name);
    }

    @Test
    public void developmentHelperButtonsDoWhatTheySay() throws Exception {
        setUpAsNewUser();
        app.menu(str(R.string.title_activity_development_helper));
        assertEquals(DevelopmentHelperActivity.class, app.current().getClass());
        app.tap(str(R.string.test_guid_serialization_button_text));
        // The helper stores a list of encrypted keys; the first decrypts with its IV to 36
        // characters, the length of a GUID's hyphenated text form.
        List<byte[]> keys = new DataStore<List<byte[]>>(app.current()).getObject(str(R.string.DATASTORE_CORRESPONDENCE_KEYS));
        assertEquals(36, CryptoUtils.decryptWithIV(app.current(), keys.get(0)).length());

        app.tap(str(R.string.test_autocomplete_button_text));
        // The autocomplete result only reaches the log, so the test polls ShadowLog until the
        // expected line appears.
        TestSupport.waitFor(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("Result: Vester Herrupvej")));
        app.tap(str(R.string.test_files_dir_files_button_text));
        assertTrue(app.shows(str(R.string.DATASTORE_COUNTRIES)));
        // Back returns to the helper, and clearing the information locker leaves an empty array
        // stored under its key.
        app.back().tap(str(R.string.clear_information_locker_button_text));
        assertEquals(0, ((String[]) new DataStore<String[]>(app.current()).getObject(str(R.string.DATASTORE_INFORMATION_LOCKER))).length);
    }

    /**
     * A country proxy sends the calls to another server; its error answer is shown, reported
     * to Common/LogError, and a force-update answer opens the update dialog.
     */
    @Test
    public void errorAnswersShowTheirMessageAndForceUpdateItsDialog() throws Exception {
        setUpAsNewUser();
        // Synchronized because the proxy handler adds to it on the server's threads while the test
        // reads it.
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        // A one-element array lets the handler's lambda see each new answer the test assigns
        // later.
        final String[] answer = {"{\"ServiceError\":{\"Success\":false,\"ErrorMessage\":\"Closed for maintenance\"}}"};
        // Port 0 lets the system choose a free port, which routeCountryThrough takes from the
        // proxy itself.
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", exchange -> {
            calls.add(exchange.getRequestURI().getPath());
            byte[] body = answer[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        proxy.start();
        try {
            Activity dashboard = app.current();
            // From here on, the calls for the selected country go to the proxy, so each one gets
            // the current canned answer.
            TestSupport.routeCountryThrough(dashboard, DataStoreFactory.getSelectedCountry(dashboard).CountryId, proxy);

            app.menu(str(R.string.action_refresh));
            assertEquals("Closed for maintenance", ShadowToast.getTextOfLatestToast());
            // The error report is sent in the background, so the test polls until the proxy has
            // seen a call to /Common/LogError.
            TestSupport.waitFor(() -> calls.contains("/Common/LogError"));

            // The same kind of error, spread over lines and indented, checks that the message is
            // found by parsing the reply, not by its exact layout.
            answer[0] = "{\n  \"ServiceError\": {\n    \"Success\": false,\n    \"ErrorMessage\": \"Back at noon\"\n  }\n}\n";
            app.menu(str(R.string.action_refresh));
            assertEquals("Back at noon", ShadowToast.getTextOfLatestToast());

            // A force-update flag with no message opens the update dialog instead of showing a
            // toast.
            answer[0] = "{\"ServiceError\":{\"Success\":false,\"ForceUpdate\":true}}";
            app.menu(str(R.string.action_refresh));
            assertTrue(app.shows(str(R.string.force_update_dialog_text)));
        } finally {
            // Stopped at once in finally, so the port is closed even when a check fails.
            proxy.stop(0);
        }
    }
}
