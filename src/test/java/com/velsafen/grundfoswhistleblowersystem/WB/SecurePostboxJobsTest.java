/*
 * Drives the secure postbox screens end to end under Robolectric against a local backend server.
 * setUp reports a case through the same web commands the app calls, appends its locker and
 * correspondence key to the app's DataStore, and reloads the dashboard. Each test then logs in
 * through the dashboard's PIN dialog and checks both what the list, case entry, correspondence,
 * notification and settings screens show and what the server recorded. Two tests put an HttpServer
 * proxy on the selected country's route; it injects canned failures once per command and records
 * every path asked for. The helpers share the server, the app driver and the locker set in setUp,
 * so none of them works before setUp has run.
 */
package com.velsafen.grundfoswhistleblowersystem.WB;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import Logics.ActiveActivitiesTracker;
import Logics.AppConfigSingleton;
import Logics.CryptoUtils;
import Logics.DataStore;
import Logics.DataStoreFactory;
import Logics.ServiceHelper;

import Objects.SecurePostboxSingleton;


import Services.WB.ConfirmIssueCreated.IO.ConfirmIssueCreatedIO;
import Services.WB.ConfirmIssueCreated.RO.ConfirmIssueCreatedRO;
import Services.WB.GetNewIssueGuid.IO.GetNewProxyIssueIdentifierIO;
import Services.WB.GetNewIssueGuid.RO.GetNewProxyIssueIdentifierRO;
import Services.WB.PostIssue.IO.MobileFormControlValueIO;
import Services.WB.PostIssue.IO.PostIssueIO;
import Services.WB.PostIssue.RO.PostIssueRO;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.sun.net.httpserver.HttpServer;
import com.velsafen.grundfoswhistleblowersystem.AppDriver;
import com.velsafen.grundfoswhistleblowersystem.BaseActivity;
import com.velsafen.grundfoswhistleblowersystem.Dashboard.DashboardActivity;
import com.velsafen.grundfoswhistleblowersystem.R;
import com.velsafen.grundfoswhistleblowersystem.TestSupport;
import com.velsafen.grundfoswhistleblowersystem.receivers.UserPresentReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import stubs.server.BackendServer;

/**
 * The secure postbox run as a user runs it against the replacement server. Each test starts on
 * the dashboard with one followed case (as the report flow leaves it: locker and encrypted
 * correspondence key stored, one attached PDF on the server).
 */
@RunWith(RobolectricTestRunner.class)
public class SecurePostboxJobsTest {
    /**
     * PIN under which setUp reports its case; tests type it into the login and change-PIN dialogs.
     */
    private static final String PIN = "1234";
    /**
     * Body of every attachment: it is uploaded with the followed case and written into each file
     * that attach picks, so a download can be compared with it byte for byte.
     */
    private static final byte[] PDF = "%PDF-1.4 invoice".getBytes(StandardCharsets.UTF_8);
    private BackendServer server;
    private AppDriver app;
    /**
     * Locker of the case reported in setUp; tests use it to look the case up on the server and to
     * build canned proxy keys.
     */
    private String locker;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        // Screens of earlier tests were never stopped; this run counts its own.
        Field count = ActiveActivitiesTracker.class.getDeclaredField("mActiveActivities");
        count.setAccessible(true);
        count.setInt(null, 0);
        // followCase casts the current screen to BaseActivity, so the app must already be past the
        // screen that Continue leaves.
        app = new AppDriver().start().tap("Continue");
        // The case is stored after the dashboard has loaded, so the dashboard is reloaded to make
        // it read the new locker.
        locker = followCase(PIN, true);
        reloadDashboard();
    }

    private Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    private String str(int id) {
        return ctx().getString(id);
    }

    /** The dashboard reads the stored lockers when it resumes. */
    private void reloadDashboard() {
        app.menu(str(R.string.title_activity_settings)).back();
    }

    /**
     * Clicks the positive button of the newest dialog, then lets the app settle. Call it only
     * after an action that opened a MaterialDialog; any other kind of dialog fails the cast.
     */
    private AppDriver positive() {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        return app.settle();
    }

    /**
     * Expects the dashboard on screen; opens its login dialog, enters pin and confirms.
     */
    private AppDriver login(String pin) {
        app.tap(str(R.string.dashboard_secure_post_box_link_text)).type("pincode", pin);
        return positive();
    }

    /**
     * Null until something has stored lockers, which is why followCase falls back to an empty
     * array.
     */
    private String[] lockers() {
        return new DataStore<String[]>(ctx()).getObject(str(R.string.DATASTORE_INFORMATION_LOCKER));
    }

    private List<byte[]> keys() {
        return new DataStore<List<byte[]>>(ctx()).getObject(str(R.string.DATASTORE_CORRESPONDENCE_KEYS));
    }

    /** Reports a case under this device and PIN with one PDF and stores it as followed. */
    private String followCase(String pin, boolean confirm) throws Exception {
        BaseActivity a = (BaseActivity) app.current();
        long site = AppConfigSingleton.getInstance(a).getWBSiteConfigurationId();
        String guid = str(R.string.APP_GUID);
        long country = DataStoreFactory.getSelectedCountry(a).CountryId;
        String code = a.getDeviceId_2() + pin;
        // The proxy identifier is fetched first because PostIssue and the file upload path both
        // carry it.
        UUID proxy = call("WB/GetNewProxyIssueIdentifier", new GetNewProxyIssueIdentifierIO(site, guid, "en", country), GetNewProxyIssueIdentifierRO.class).ProxyIssueIdentifier;
        // The description "Invoices are paid twice" is the text the case entry test later expects
        // to see on screen.
        PostIssueRO issue = call("WB/PostIssue", new PostIssueIO(site, guid, "en", country, code, 1, 11L, 1, null, null, null, true,
                proxy.toString(), "PublicWhistleblowerIssueCreated", Arrays.asList(new MobileFormControlValueIO(101, "Invoices are paid twice"),
                new MobileFormControlValueIO(103, "1031"))), PostIssueRO.class);
        upload(String.format("WB/PostIssueFileAsync/%d/%s/%d/en/%s/File/1/%s/%s/PublicWhistleblowerIssueCreated/null",
                site, guid, country, code, issue.InformationLocker, proxy));
        // With confirm false the case stays unconfirmed; the list test relies on this to get its
        // not-created row.
        if (confirm) {
            assertTrue(call("WB/ConfirmIssueCreated", new ConfirmIssueCreatedIO(site, guid, "en", country, issue.InformationLocker, code), ConfirmIssueCreatedRO.class).IssueWasCreated);
        }
        // Appends to the stored lockers rather than replacing them, so a second call leaves both
        // cases followed. Because keys are appended in the same call, lockers and keys keep
        // matching positions.
        List<String> stored = new ArrayList<>(Arrays.asList(lockers() == null ? new String[0] : lockers()));
        stored.add(issue.InformationLocker);
        new DataStore<String[]>(a).setObject(str(R.string.DATASTORE_INFORMATION_LOCKER), stored.toArray(new String[0]));
        List<byte[]> keys = keys() == null ? new ArrayList<byte[]>() : keys();
        keys.add(CryptoUtils.encryptWithIV(a, issue.CorrespondenceKey));
        new DataStore<List<byte[]>>(a).setObject(str(R.string.DATASTORE_CORRESPONDENCE_KEYS), keys);
        return issue.InformationLocker;
    }

    /**
     * Sends io to the selected country's service URL plus command through the app's own
     * ServiceHelper and returns the reply parsed as ro.
     */
    private <I, O> O call(String command, I io, Class<O> ro) {
        return new ServiceHelper<I, O>().CallService(ctx(), DataStoreFactory.getServiceUrl(ctx()) + command, io, ro);
    }

    /**
     * Builds a one-part multipart body by hand: an opening boundary line, a part header naming
     * invoice.pdf, the PDF bytes, then the closing boundary with its trailing dashes. Any status
     * other than 200 fails the test.
     */
    private void upload(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(DataStoreFactory.getServiceUrl(ctx()) + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0undary");
        try (OutputStream out = c.getOutputStream()) {
            out.write("--b0undary\r\nContent-Disposition: form-data; name=\"f\"; filename=\"invoice.pdf\"\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            out.write(PDF);
            out.write("\r\n--b0undary--\r\n".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
    }

    /**
     * Reads the whole body found at uri; the entry test uses it to fetch what a DownloadManager
     * request points at.
     */
    private static byte[] get(Uri uri) throws Exception {
        try (InputStream in = new URL(uri.toString()).openStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * Calls the refresh listener directly, taken from SwipeRefreshLayout's private mListener
     * field, instead of performing a swipe gesture. setRefreshing(true) puts the spinner on as a
     * swipe would. The final check proves the screen turned the spinner off once the refresh was
     * done.
     */
    private void swipeToRefresh() throws Exception {
        SwipeRefreshLayout layout = (SwipeRefreshLayout) app.current().findViewById(R.id.swipeRefreshLayout);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        app.settle();
        assertFalse(layout.isRefreshing());
    }

    @Test
    public void loginShowsTheServersErrorOnAWrongPinAndOpensTheListWithTheRightOne() {
        app.tap(str(R.string.dashboard_secure_post_box_link_text)).type("pincode", "9999");
        // Kept before the click because the same dialog stays open after a wrong PIN and is reused
        // for the second try.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        positive();
        // The server's error is shown on the PIN field, and the session keeps no PIN.
        EditText field = (EditText) dialog.getCustomView().findViewById(R.id.secure_box_login_dialog_pincode);
        assertEquals("Wrong PIN.", String.valueOf(field.getError()));
        assertNull(SecurePostboxSingleton.instance().getPinCode());

        field.setText(PIN);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        app.settle();
        assertEquals(SecurePostboxList.class, app.current().getClass());
        assertTrue(app.shows("Report a concern"));
    }

    @Test
    public void listShowsEveryKindOfRowRefreshesAndForgetsTheSessionInTheBackground() throws Exception {
        // A second, unconfirmed case and a locker the server does not know give one row of each
        // kind: created, not created and error.
        followCase(PIN, false);
        List<String> stored = new ArrayList<>(Arrays.asList(lockers()));
        stored.add("no-such-locker");
        new DataStore<String[]>(ctx()).setObject(str(R.string.DATASTORE_INFORMATION_LOCKER), stored.toArray(new String[0]));
        reloadDashboard();
        login(PIN);
        assertTrue(app.shows("Report a concern"));
        assertTrue(app.shows("Created "));
        // With no unread messages the count placeholder is filled with the no_messages_prefix
        // string rather than a number.
        assertTrue(app.shows(String.format(str(R.string.secure_postbox_list_new_messages_text), str(R.string.no_messages_prefix))));
        assertTrue(app.shows(str(R.string.secure_postbox_list_issue_not_created_headline)));
        assertTrue(app.shows(str(R.string.secure_postbox_list_issue_error_headline)));

        // A single handler reply should show, after a refresh, a count of 1, a badge of "1" and
        // the exclamation icon on that row.
        server.addCaseHandlerReply(locker, "Which department?");
        swipeToRefresh();
        assertTrue(app.shows(String.format(str(R.string.secure_postbox_list_new_messages_text), 1)));
        assertEquals("1", ((TextView) app.current().findViewById(R.id.list_item_secure_box_badge)).getText().toString());
        assertEquals(str(R.string.fa_exclamation), ((TextView) app.current().findViewById(R.id.list_item_secure_box_circle)).getText().toString());

        // Moving between the app's own screens keeps the session; leaving the app clears it.
        app.tap("Report a concern").back();
        assertEquals(SecurePostboxList.class, app.current().getClass());
        assertEquals(PIN, SecurePostboxSingleton.instance().getPinCode());
        app.home();
        assertNull(SecurePostboxSingleton.instance().getPinCode());
        // Going home also empties the cached issues, not only the PIN.
        assertEquals(0, SecurePostboxSingleton.instance().getIssues().length);
        // Once the session is cleared, reopening starts at the dashboard, flagged to show the
        // logged-out toast.
        app.reopen();
        assertEquals(DashboardActivity.class, app.current().getClass());
        assertTrue(app.current().getIntent().getBooleanExtra(str(R.string.INTENT_EXTRA_DISPLAY_LOGGED_OUT_TOAST), false));
    }

    @Test
    public void caseEntryShowsTextFilesAndDetailsDownloadsAFileAndMarksTheMessagesRead() throws Exception {
        // Added before login so the reply is still unread when the entry opens.
        server.addCaseHandlerReply(locker, "We are looking into it.");
        login(PIN).tap("Report a concern");
        Activity entry = app.current();
        assertEquals(SecurePostboxEntry.class, entry.getClass());
        assertTrue(app.shows("Invoices are paid twice"));
        assertTrue(app.shows("We are looking into it."));
        // After a rotation the retained tabs and the downloads work with the new screen, and the
        // replaced one is let go.
        WeakReference<Activity> rotated = new WeakReference<>(entry);
        entry.recreate();
        entry = app.settle().current();
        // Polls up to 20 times, 100 ms apart (about two seconds), for the old screen to be
        // collected. Any strong reference still held by a retained tab or a download receiver
        // keeps it alive and fails the assertion below.
        for (int i = 0; i < 20 && rotated.get() != null; i++) {
            System.gc();
            Thread.sleep(100);
        }
        assertNull(rotated.get());

        // The row text is the filename prefix plus " 1.pdf", the case's first attached file.
        app.tap(str(R.string.secure_postbox_entry_case_attached_files_label)).tap(str(R.string.list_item_case_file_filename_prefix) + " 1.pdf");
        // Request 0 is the first one queued with the shadow DownloadManager; its URI is fetched to
        // compare with the uploaded bytes.
        DownloadManager.Request request = shadowOf((DownloadManager) entry.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(0);
        assertArrayEquals(PDF, get(shadowOf(request).getUri()));
        // Marks download 0 as done and broadcasts its completion. Idling the main looper runs the
        // app's receiver, which should then start an ACTION_VIEW intent to open the file.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        ctx().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Intent.ACTION_VIEW, shadowOf(entry).getNextStartedActivity().getAction());

        app.tap(str(R.string.secure_postbox_entry_tab_details));
        assertTrue(app.shows(server.findCase(locker).caseId));
        // The password stays hidden until its label is tapped.
        assertFalse(app.shows(server.findCase(locker).password));
        app.tap(str(R.string.secure_postbox_details_password_label));
        assertTrue(app.shows(server.findCase(locker).password));

        // Opening the case marked the handler's message as read on the server.
        app.back();
        swipeToRefresh();
        assertTrue(app.shows(String.format(str(R.string.secure_postbox_list_new_messages_text), str(R.string.no_messages_prefix))));
    }

    @Test
    public void replyWithAFileIsUploadedConfirmedAndShownWithItsFileButAnEmptyOneIsNotSent() throws Exception {
        login(PIN).tap("Report a concern").tap(str(R.string.secure_postbox_entry_tab_correspondence));
        // Sending with neither text nor file must reach nothing: the server has no comment and the
        // tab still shows its empty text.
        app.tap(str(R.string.correspondence_send_message_button_text));
        assertTrue(server.findCase(locker).reporterComments.isEmpty());
        assertTrue(app.shows(str(R.string.no_correspondence_messages_text)));

        // After a rotation the retained tab works with the new screen.
        app.current().recreate();
        app.settle();
        attach("receipt.pdf");
        assertTrue(app.shows(str(R.string.form_file_prefix_text) + " 1"));

        app.type("correspondence_text", "Here is the receipt.").tap(str(R.string.correspondence_send_message_button_text));
        // waitFor keeps retrying, settling the app on each pass, until the server holds
        // receipt.pdf and the upload dialog offers its close button.
        TestSupport.waitFor(() -> server.findCase(locker).fileNames.contains("receipt.pdf") && app.settle().shows(str(R.string.uploading_correspondence_dialog_close_button_text)));
        assertEquals(Arrays.asList("Here is the receipt."), server.findCase(locker).reporterComments);
        app.back();
        assertTrue(app.shows("Here is the receipt."));
        // The sent row shows the attached-files count formatted with 1.
        assertTrue(app.shows(String.format(str(R.string.attached_files_string_format), 1)));
    }

    /**
     * A proxy in front of the server, set as the selected country's route: it notes each path
     * asked for and gives a canned answer, once, to the first path that holds its key.
     */
    private HttpServer proxy(Map<String, String> canned, List<String> seen) throws Exception {
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", exchange -> {
            // The path without its leading slash, query included, so it can be appended to
            // server.baseUrl() and matched against the canned keys.
            String path = exchange.getRequestURI().toString().substring(1);
            seen.add(path);
            // Keys match as substrings of the path. When two keys fit one path, the one taken
            // depends on the map's iteration order.
            String key = canned.keySet().stream().filter(path::contains).findFirst().orElse(null);
            byte[] answer;
            if (key != null) {
                // remove makes each canned answer serve a single request; later requests on the
                // same path go through to the server.
                answer = canned.remove(key).getBytes(StandardCharsets.UTF_8);
            } else {
                // Every other request is forwarded with its body and Content-Type. Because
                // setDoOutput is set, HttpURLConnection sends it as a POST.
                HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", exchange.getRequestHeaders().getFirst("Content-Type"));
                try (OutputStream out = c.getOutputStream(); InputStream in = exchange.getRequestBody()) {
                    in.transferTo(out);
                }
                try (InputStream in = c.getInputStream()) {
                    answer = in.readAllBytes();
                }
            }
            // Canned failures also come back as status 200, so the app learns of them only from
            // the ServiceError in the JSON.
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        proxy.start();
        // Only the selected country is rerouted. Callers stop the proxy in a finally block so
        // later tests are not left on its port.
        TestSupport.routeCountryThrough(ctx(), DataStoreFactory.getSelectedCountry(ctx()).CountryId, proxy);
        return proxy;
    }

    /**
     * Keeps only correspondence file uploads, in the order they were asked for.
     */
    private static List<String> uploads(List<String> paths) {
        return paths.stream().filter(p -> p.startsWith("WB/PostCorrespondenceFileAsync/")).collect(Collectors.toList());
    }

    /** A file of this machine, picked in the system's picker (another app); the device's copy that the app gets. */
    private File attach(String name) throws Exception {
        File file = new File(ctx().getFilesDir(), name);
        Files.write(file.toPath(), PDF);
        // Storage permissions are granted so that the app's attach action goes on to the picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        app.menu(str(R.string.action_attach_file_title));
        // The picker covers the screen meanwhile; the session stays.
        app.home().reopen().pick(file.getPath(), true);
        // Callers delete this copy to make the attachment missing when the app comes to send it.
        return new File(Environment.getExternalStorageDirectory(), "Download/" + name);
    }

    @Test
    public void aRotatedListKeepsItsCasesAndAnEmptyOneIsFilledBySwipingToRefresh() throws Exception {
        // Recreating the logged-in list must keep its cases.
        login(PIN).current().recreate();
        assertTrue(app.settle().shows("Report a concern"));
        // With the cached issues cleared, a freshly started list is empty until a refresh fills
        // it.
        SecurePostboxSingleton.instance().setIssues(null);
        app.start(SecurePostboxList.class, null);
        assertFalse(app.shows("Report a concern"));
        swipeToRefresh();
        assertTrue(app.shows("Report a concern"));
    }

    /**
     * File 1 and 2 fail at their first upload; file 2 and 3 are gone before their restart or
     * start. The restart waits five seconds without holding the screen, goes to the same route,
     * and the files that can't be sent count as failed, so the reply is still confirmed.
     */
    @Test
    public void failedAttachmentsAreRestartedLaterOnTheSameRouteOrCountedAsFailed() throws Exception {
        login(PIN).tap("Report a concern").tap(str(R.string.secure_postbox_entry_tab_correspondence));
        attach("one.pdf");
        File two = attach("two.pdf");
        attach("three.pdf").delete();
        String failed = "{\"ServiceError\":{\"Success\":false,\"ErrorMessage\":\"Disk full\"}}";
        // The keys "/1/<locker>/" and "/2/<locker>/" match the upload paths of files 1 and 2, so
        // each of those fails once with a ServiceError.
        Map<String, String> canned = new ConcurrentHashMap<>(Map.of("/1/" + locker + "/", failed, "/2/" + locker + "/", failed));
        List<String> seen = new CopyOnWriteArrayList<>();
        HttpServer proxy = proxy(canned, seen);
        try {
            app.type("correspondence_text", "Three files.");
            app.current().findViewById(R.id.correspondence_send_message_button).performClick();
            // Two uploads only, because file 3 was deleted before its start.
            TestSupport.waitFor(() -> uploads(seen).size() >= 2);
            // The failures are handled meanwhile; the restarts wait for the looper's clock, which
            // stands still here.
            Thread.sleep(1000);
            // Idling without moving the looper clock starts no restart, so the count must still be
            // two.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(2, uploads(seen).size());

            // File 2 is deleted before its restart. Advancing the clock by five seconds then lets
            // the waiting restarts run.
            two.delete();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            TestSupport.waitFor(() -> app.settle().shows(str(R.string.uploading_correspondence_dialog_close_button_text)));
            assertTrue(app.shows(str(R.string.upload_failed)));
            // invoice.pdf comes from setUp's case; of the three replies only one.pdf arrived.
            assertEquals(Arrays.asList("invoice.pdf", "one.pdf"), server.findCase(locker).fileNames);
            // File 1 was sent again to the address of its first try.
            List<String> uploads = uploads(seen);
            // Two first tries plus a single restart, because file 2's restart finds no file to
            // send.
            assertEquals(3, uploads.size());
            assertTrue(uploads.subList(0, 2).contains(uploads.get(2)));
        } finally {
            proxy.stop(0);
        }
    }

    /**
     * Through a proxy that gives one canned answer per command when asked: a failed refresh
     * keeps the list, and a reply the server does not take or confirm can be sent again or
     * discarded.
     */
    @Test
    public void aFailedRefreshKeepsTheListAndAnUnconfirmedReplyCanBeSentAgainOrDiscarded() throws Exception {
        final Map<String, String> canned = new ConcurrentHashMap<>();
        login(PIN);
        HttpServer proxy = proxy(canned, new CopyOnWriteArrayList<String>());
        try {
            canned.put("WB/GetPostboxes", "{\"ServiceError\":{\"Success\":false,\"ErrorMessage\":\"Down for maintenance\"}}");
            swipeToRefresh();
            assertTrue(app.shows("Report a concern"));

            // The confirmation reports success but a comment that was not created, which makes the
            // app offer a retry.
            String notCreated = "{\"ServiceError\":{\"Success\":true},\"CommentWasCreated\":false}";
            app.tap("Report a concern").tap(str(R.string.secure_postbox_entry_tab_correspondence));
            canned.put("WB/ConfirmCommentCreated", notCreated);
            app.type("correspondence_text", "First try.").tap(str(R.string.correspondence_send_message_button_text));
            assertTrue(app.shows(str(R.string.retry_create_comment_message)));
            // The comment already reached the server on the first try, and the retry's
            // confirmation is no longer canned. The server therefore keeps exactly one "First
            // try.", which the tab then shows.
            positive();
            assertEquals(Arrays.asList("First try."), server.findCase(locker).reporterComments);
            assertFalse(app.shows(str(R.string.retry_create_comment_message)));
            assertTrue(app.shows("First try."));

            canned.put("WB/ConfirmCommentCreated", notCreated);
            app.type("correspondence_text", "Second.").tap(str(R.string.correspondence_send_message_button_text));
            ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
            positive();
            assertFalse(app.shows("Second."));
            assertTrue(app.shows("First try."));

            // This time the post itself fails, so the retry's request reaches the server for the
            // first time.
            canned.put("WB/PostCorrespondence", "{\"ServiceError\":{\"Success\":false,\"ErrorMessage\":\"Down for maintenance\"}}");
            app.type("correspondence_text", "Third.").tap(str(R.string.correspondence_send_message_button_text));
            assertTrue(app.shows(str(R.string.retry_create_comment_message)));
            positive();
            assertTrue(server.findCase(locker).reporterComments.contains("Third."));
        } finally {
            proxy.stop(0);
        }
    }

    @Test
    public void aHandlersReplyRaisesTheNotificationThatOpensTheLogin() throws Exception {
        NotificationManager manager = (NotificationManager) ctx().getSystemService(Context.NOTIFICATION_SERVICE);
        server.addCaseHandlerReply(locker, "Please call us.");
        reloadDashboard();
        // The dashboard's reload checks the server and raises one notification for the unread
        // reply.
        TestSupport.waitFor(() -> shadowOf(manager).size() == 1);
        manager.cancelAll();

        // The dashboard's check put the next one an hour ahead; the screen unlock checks when due,
        // with notifications on by default (as for a user who never opened the settings).
        server.addCaseHandlerReply(locker, "We tried to reach you.");
        // Date(0) puts the next poll in the past, so the unlock check is due at once.
        new DataStore<Date>(ctx()).setObject(str(R.string.DATASTORE_NEXT_POLL_DATE), new Date(0));
        PreferenceManager.getDefaultSharedPreferences(ctx()).edit().remove(str(R.string.SHARED_PREF_GET_NOTIFICATIONS)).commit();
        // Robolectric also serves the manifest's receiver, which a device no longer does at
        // targetSdk 26+; the app registers its own at run time.
        assertEquals(2, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(r -> r.broadcastReceiver instanceof UserPresentReceiver).count());
        ctx().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        TestSupport.waitFor(() -> shadowOf(manager).size() == 1);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(str(R.string.unread_message_notification_title), shadowOf(notification).getContentTitle());

        // Starts the dashboard with the intent saved in the notification's PendingIntent; the
        // dashboard should open straight into the login dialog.
        app.start(DashboardActivity.class, shadowOf(notification.contentIntent).getSavedIntent());
        assertTrue(app.shows(str(R.string.secure_box_login_dialog_text)));
        app.type("pincode", PIN);
        positive();
        assertEquals(SecurePostboxList.class, app.current().getClass());
    }

    @Test
    public void forgotPinWipesTheStoredLockersAndKeys() {
        app.tap(str(R.string.dashboard_secure_post_box_link_text)).tap(str(R.string.secure_box_login_dialog_forgot_pin));
        // The forgot-PIN tap is followed by two confirmations in a row.
        positive();
        positive();
        assertTrue(app.shows(str(R.string.postbox_has_been_reset)));
        // After the reset the stored lockers and keys are empty, not null, so lockers().length and
        // keys().isEmpty() are both safe to call here.
        assertEquals(0, lockers().length);
        assertTrue(keys().isEmpty());
    }

    @Test
    public void changePinStoresTheReturnedLockersAndTheNewPinLogsIn() {
        String[] before = lockers();
        app.menu(str(R.string.title_activity_settings));
        ListView settings = (ListView) app.current().findViewById(android.R.id.list);
        // Selecting the last position scrolls the list to its end, so its bottom rows exist as
        // views that tap can find.
        settings.setSelection(settings.getCount() - 1);
        app.settle().tap(str(R.string.change_pin_dialog_title))
                .type("old_pincode", PIN).type("new_pincode", "5678").type("confirm_new_pincode", "5678");
        positive();
        assertTrue(app.shows(str(R.string.pin_changed_snackbar_text)));
        // The lockers the server returns for the new PIN must equal those stored before the
        // change.
        assertArrayEquals(before, lockers());

        app.back();
        login("5678");
        assertEquals(SecurePostboxList.class, app.current().getClass());
    }
}
