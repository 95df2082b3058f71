package com.velsafen.grundfoswhistleblowersystem.WB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import DataHolders.FormFlowDataHolder;

import Logics.CryptoUtils;
import Logics.DataStore;


import android.Manifest;
import android.app.Application;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.sun.net.httpserver.HttpServer;
import com.velsafen.grundfoswhistleblowersystem.AppDriver;
import com.velsafen.grundfoswhistleblowersystem.Dashboard.DashboardActivity;
import com.velsafen.grundfoswhistleblowersystem.R;
import com.velsafen.grundfoswhistleblowersystem.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.IntUnaryOperator;

import net.gotev.uploadservice.UploadService;

import stubs.server.BackendServer;

/**
 * Reporting a case as a user does, against the replacement server: the form row, attachments,
 * further controls, contact details, the follow-up PIN, the upload and the forgot-PIN reset.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportCaseTest {
    private static final String DANISH_FORM = "Tell us about possible wrongdoing";
    private final Application context = RuntimeEnvironment.getApplication();
    private AppDriver app;
    private BackendServer server;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        app = new AppDriver();
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private String str(int id) {
        return context.getString(id);
    }

    /** A new user in the given country taps the form row (by its description) and accepts its dialog. */
    private AppDriver openForm(String country, String form) {
        return dashboard(country).tap(form).tap(str(R.string.dashboard_accept_whistleblower_dialog_text));
    }

    private AppDriver dashboard(String country) {
        return app.start().tap("Denmark").tap(country).tap("Continue");
    }

    private AppDriver menu(int title) {
        return app.menu(str(title));
    }

    /** A file of this machine, picked in the system's picker; the device's copy that the app gets. */
    private File attachFile(String name, String content) throws Exception {
        File file = new File(context.getCacheDir(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        menu(R.string.action_attach_file_title).pick(file.getPath(), false);
        return new File(Environment.getExternalStorageDirectory(), "Download/" + name);
    }

    /** The open dialog's positive button (where its title holds the same word). */
    private void positive() {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        app.settle();
    }

    private int attachedFiles() {
        return ((LinearLayout) app.current().findViewById(R.id.linearlayout_form_files)).getChildCount();
    }

    private boolean menuVisible(int id) {
        return shadowOf(app.current()).getOptionsMenu().findItem(id).isVisible();
    }

    private String continueText() {
        return str(R.string.form_continue_button_text);
    }

    private EditText field(int id) {
        return app.current().findViewById(id);
    }

    /**
     * From the dashboard: the Swedish form (one control, one folder, no folder choice) as an
     * anonymous report, with a picked file if named, up to the follow-up screen.
     */
    private AppDriver toFollowUp(String text, String file) throws Exception {
        app.tap("For employees in Sweden").tap(str(R.string.dashboard_accept_whistleblower_dialog_text)).type("issueTextField", text);
        if (file != null) {
            attachFile(file, "content of " + file);
        }
        app.tap(continueText());
        assertFalse(app.shows(str(R.string.send_to_label)));
        app.tap(str(R.string.anonymous_switch_text)).tap(continueText());
        assertEquals(FollowCaseChoice.class, app.current().getClass());
        return app;
    }

    private void caseCreatedThenDashboard(int text) throws Exception {
        TestSupport.waitFor(() -> app.shows(str(text)));
        app.tap(str(R.string.close_dialog_button_text));
        assertEquals(DashboardActivity.class, app.current().getClass());
    }

    private BackendServer.CaseInfo caseWithText(String text) {
        return server.cases().stream().filter(c -> text.equals(c.text)).findFirst().orElse(null);
    }

    private String[] lockers() {
        return new DataStore<String[]>(app.current()).getObject(str(R.string.DATASTORE_INFORMATION_LOCKER));
    }

    private AppDriver send(String pin, String confirmPin) {
        app.type("edittext_create_pin", pin);
        if (confirmPin != null) {
            app.type("edittext_confirm_create_pin", confirmPin);
        }
        return app.tap(str(R.string.send_report_button_text));
    }

    @Test
    public void reportStartsFromFormRowAndTakesPhotoFileRecordingAndVideo() throws Exception {
        openForm("Denmark", DANISH_FORM);
        assertTrue(app.shows("Describe what happened"));
        app.tap(continueText());
        assertTrue(app.shows(str(R.string.form_empty_error_message)));
        app.tap(str(R.string.form_empty_error_dialog_ok_text));

        // Photo: the camera app writes into the media row the screen made for it.
        File photo = new File(context.getCacheDir(), "camera.jpg");
        Files.write(photo.toPath(), "\u00FF\u00D8\u00FF\u00E1\0\u0019Exif\0\0GPS 55.67N 12.56E\u00FF\u00DA\0\u0004\u0001\u0002\u00FF\u00D9".getBytes(StandardCharsets.ISO_8859_1));
        menu(R.string.action_attach_picture_title).pick(photo.getPath(), false);
        assertTrue(app.shows(".jpg (" + str(R.string.file_type_picture) + ")"));

        attachFile("invoice.pdf", "invoice");
        assertTrue(app.shows("invoice.pdf (" + str(R.string.file_type_file) + ")"));

        // Audio: tap the microphone to start, again to stop.
        menu(R.string.action_attach_sound_title);
        app.tap(str(R.string.fa_microphone)).tap(str(R.string.fa_microphone));
        assertTrue(app.shows("(" + str(R.string.file_type_audio) + ")"));
        assertFalse(menuVisible(R.id.action_attach_sound));

        // Video: recorded in the app's own screen, started for a result.
        menu(R.string.action_custom_video_recorder_title);
        assertEquals(CustomVideoActivity.class, app.current().getClass());
        app.tap(str(R.string.fa_video_camera)).tap(str(R.string.fa_circle)).tap(str(R.string.glyph_accept));
        assertEquals(FirstFormControlActivity.class, app.current().getClass());
        assertEquals(4, attachedFiles());
        assertTrue(app.shows("(" + str(R.string.file_type_video) + ")"));

        attachFile("notes.txt", "notes");
        assertEquals(5, attachedFiles());
        assertFalse(menuVisible(R.id.action_attachments));

        app.tap(continueText());
        assertEquals(FormControlActivity.class, app.current().getClass());
        assertEquals(5, FormFlowDataHolder.instance().getIssueFiles().size());
        String stored = new String(Files.readAllBytes(FormFlowDataHolder.instance().getIssueFiles().get(0).File.toPath()), StandardCharsets.ISO_8859_1);
        assertFalse(stored.contains("GPS"));
        assertTrue(stored.startsWith("\u00FF\u00D8\u00FF\u00DA"));
    }

    /** The device's recorder: a busy one fails to start, as a device's does; the started ones are kept. */
    @Implements(MediaRecorder.class)
    public static class Recorder extends ShadowMediaRecorder {
        static boolean busy;
        static final List<Recorder> STARTED = new ArrayList<>();

        @Implementation
        @Override
        protected void start() {
            if (busy) {
                throw new RuntimeException("start failed.");
            }
            super.start();
            STARTED.add(this);
        }
    }

    @Test
    @Config(shadows = Recorder.class)
    public void recordersThatFailToStartAttachNothing() throws Exception {
        Recorder.busy = true;
        openForm("Denmark", DANISH_FORM);
        menu(R.string.action_attach_sound_title).tap(str(R.string.fa_microphone));
        assertFalse(app.shows(str(R.string.record_audio_in_progress_text)));
        // The next press after a failed start starts again; nothing is offered to accept.
        menu(R.string.action_custom_video_recorder_title).tap(str(R.string.fa_video_camera)).tap(str(R.string.fa_circle));
        assertFalse(app.shows(str(R.string.glyph_accept)));
        app.back();
        assertEquals(0, attachedFiles());
    }

    @Test
    @Config(shadows = Recorder.class)
    public void audioStoppedBeforeItsRecorderStartsIsStoppedOnceStarted() throws Exception {
        Recorder.busy = false;
        Recorder.STARTED.clear();
        openForm("Denmark", DANISH_FORM);
        List<Runnable> background = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        menu(R.string.action_attach_sound_title).tap(str(R.string.fa_microphone)).tap(str(R.string.fa_microphone));
        ShadowPausedAsyncTask.overrideExecutor(null);
        background.forEach(Runnable::run);
        app.settle();
        assertEquals(1, Recorder.STARTED.size());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, Recorder.STARTED.get(0).getState());
    }

    /** Held sideways, the video screen is made again as soon as it opens. */
    @Test
    public void videoScreenMadeAgainAsItOpensDoesNotCrash() {
        Robolectric.buildActivity(CustomVideoActivity.class).setup().recreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void refusedCameraShowsWhyAndRetryAsksAgain() throws Exception {
        shadowOf(context).denyPermissions(Manifest.permission.CAMERA);
        openForm("Denmark", DANISH_FORM);
        menu(R.string.action_attach_picture_title).answer(false);
        assertTrue(app.shows(str(R.string.image_permission_rationale)));
        // Retry asks again.
        app.tap(str(R.string.permission_retry_text)).answer(true);
        assertEquals(0, attachedFiles());
    }

    @Test
    public void furtherControlsOneScreenEachWithAddressSuggestionsAndRequiredErrors() throws Exception {
        openForm("Denmark", DANISH_FORM).type("issueTextField", "Cash went missing");
        app.tap(continueText());
        assertTrue(app.shows("Name and address of the person involved"));
        app.type("form_name_edit_text", "Ann Berg");
        AutoCompleteTextView address = app.current().findViewById(R.id.form_danish_address_auto_complete_textview);
        app.type("form_danish_address", "He");
        assertEquals(0, address.getAdapter().getCount());
        app.type("form_danish_address", "Herrup").tap("Vester Herrupvej 14");
        assertEquals("Vester Herrupvej 14, 7830 Vinderup", address.getText().toString());
        app.tap(continueText());

        assertTrue(app.shows("How did you learn about it?"));
        app.tap(continueText());
        assertTrue(app.shows(str(R.string.dropdown_empty_error_message)));
        app.tap(str(R.string.form_empty_error_dialog_ok_text)).tap(str(R.string.select_a_value)).tap("A colleague told me");
        app.tap(continueText());

        // The system back key steps back a control too, so Continue does not skip one.
        assertTrue(app.shows("When did it happen?"));
        app.back().tap(continueText());
        assertTrue(app.shows("When did it happen?"));
        app.tap(str(R.string.select_a_date)).tap(str(R.string.okay));
        app.tap(continueText());

        assertTrue(app.shows("Anything else we should know?"));
        app.type("formTextarea", "It happened twice");
        app.tap(continueText());
        assertEquals(PostFormActivity.class, app.current().getClass());
        java.util.Map<Long, String> values = FormFlowDataHolder.instance().getMobileFormControlValues();
        assertEquals("Ann Berg\r\n\r\nVester Herrupvej 14, 7830 Vinderup", values.get(102L));
        assertEquals("1032", values.get(103L));
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()), values.get(104L));
        assertEquals("It happened twice", values.get(105L));
    }

    @Test
    public void attachmentsSurviveRecreationAndLeavingDeletesOnlyTheAppsOwnFiles() throws Exception {
        openForm("Denmark", DANISH_FORM);
        File picked = attachFile("contract.pdf", "contract");
        menu(R.string.action_attach_sound_title);
        app.tap(str(R.string.fa_microphone)).tap(str(R.string.fa_microphone));
        File[] recordings = app.current().getCacheDir().listFiles((dir, name) -> name.endsWith(".mp4"));
        assertEquals(1, recordings.length);

        app.current().recreate();
        app.settle();
        assertEquals(2, attachedFiles());
        assertFalse(menuVisible(R.id.action_attach_sound));

        app.back();
        assertTrue(app.shows(str(R.string.confirm_back_navigation_from_form_with_files)));
        positive();
        assertEquals(DashboardActivity.class, app.current().getClass());
        assertTrue(picked.exists());
        assertFalse(recordings[0].exists());
    }

    @Test
    public void contactDetailsUnlessAnonymousAndFolderChoice() throws Exception {
        openForm("Denmark", DANISH_FORM).type("issueTextField", "Invoices were forged").tap(continueText()).tap(continueText());
        app.tap(str(R.string.select_a_value)).tap("I saw it myself").tap(continueText()).tap(continueText()).tap(continueText());
        assertEquals(PostFormActivity.class, app.current().getClass());
        assertTrue(app.shows("Finance and accounting"));
        app.tap(continueText());
        assertTrue(app.shows(str(R.string.contact_info_empty_error_message)));
        app.tap(str(R.string.contact_info_empty_error_dialog_ok_text));
        assertEquals(str(R.string.contact_info_no_fields_filled_error), field(R.id.contact_info_email).getError().toString());

        app.tap("Finance and accounting").tap("Human resources");
        app.type("contact_info_email", "ann@example.com").tap(continueText());
        assertEquals(FollowCaseChoice.class, app.current().getClass());
        assertEquals(Long.valueOf(12), FormFlowDataHolder.instance().getFolderId());
        assertEquals("ann@example.com", FormFlowDataHolder.instance().getContactEmail());
        assertFalse(FormFlowDataHolder.instance().isAnonymous());
    }

    @Test
    public void newPinTwiceSendsCaseUploadsFileStoresKeyAndLocker() throws Exception {
        dashboard("Sweden");
        toFollowUp("Forklift brakes fail", "brakes.txt");
        send("1234", "1234");
        TestSupport.waitFor(() -> app.shows(str(R.string.uploading_case_dialog_close_button_text)));
        assertTrue(app.shows("100%"));
        BackendServer.CaseInfo sent = caseWithText("Forklift brakes fail");
        assertTrue(sent.confirmed && sent.followCase);
        assertEquals(Collections.singletonList("brakes.txt"), sent.fileNames);
        assertNull(sent.contactEmail);
        assertEquals(31, sent.folderId);
        assertEquals(sent.informationLocker, lockers()[0]);
        List<byte[]> keys = new DataStore<List<byte[]>>(app.current()).getObject(str(R.string.DATASTORE_CORRESPONDENCE_KEYS));
        assertEquals(sent.correspondenceKey, CryptoUtils.decryptWithIV(app.current(), keys.get(0)));

        app.tap(str(R.string.uploading_case_dialog_close_button_text));
        assertEquals(DashboardActivity.class, app.current().getClass());
    }

    @Test
    public void pinMistakesSendNothingExistingPinIsCheckedAndNoFollowUpKeepsNoLocker() throws Exception {
        dashboard("Sweden");
        toFollowUp("Scaffold is loose", null);
        send("1234", "1243");
        assertEquals(str(R.string.pin_codes_dont_match_error), field(R.id.edittext_confirm_create_pin).getError().toString());
        send("1234", "1234");
        caseCreatedThenDashboard(R.string.case_created_follow_case_in_secure_postbox);

        toFollowUp("Scaffold is still loose", null);
        assertTrue(app.shows(str(R.string.confirm_pin_headline_text)));
        send("9999", null);
        TestSupport.waitFor(() -> field(R.id.edittext_create_pin).getError() != null);
        assertEquals("Wrong PIN.", field(R.id.edittext_create_pin).getError().toString());
        assertNull(caseWithText("Scaffold is still loose"));
        send("1234", null);
        caseCreatedThenDashboard(R.string.case_created_follow_case_in_secure_postbox);
        assertEquals(2, lockers().length);
        assertEquals(1, server.cases().stream().filter(c -> c.text.equals("Scaffold is loose")).count());

        toFollowUp("Nobody fixed it", null).tap(str(R.string.create_post_box_switch_text)).tap(str(R.string.send_report_button_text));
        caseCreatedThenDashboard(R.string.case_created_thank_you);
        assertFalse(caseWithText("Nobody fixed it").followCase);
        assertTrue(caseWithText("Nobody fixed it").confirmed);
        assertEquals(2, lockers().length);
    }

    @Test
    public void forgotPinWipesStoredLockersAndKeys() throws Exception {
        dashboard("Sweden");
        new DataStore<String[]>(app.current()).setObject(str(R.string.DATASTORE_INFORMATION_LOCKER), new String[]{"locker-1"});
        new DataStore<ArrayList<byte[]>>(app.current()).setObject(str(R.string.DATASTORE_CORRESPONDENCE_KEYS), new ArrayList<>(Collections.singletonList(new byte[]{1, 2})));
        toFollowUp("Guard rail missing", null);
        assertTrue(app.shows(str(R.string.confirm_pin_headline_text)));
        app.tap(str(R.string.secure_box_login_dialog_forgot_pin)).tap(str(R.string.secure_box_forgot_pin_ok));
        assertTrue(app.shows(str(R.string.secure_box_reset_secure_postbox_text)));
        positive();
        assertEquals(0, lockers().length);
        assertTrue(new DataStore<List<byte[]>>(app.current()).getObject(str(R.string.DATASTORE_CORRESPONDENCE_KEYS)).isEmpty());
        assertTrue(app.shows(str(R.string.create_pin_headline_text)));
        assertEquals(View.VISIBLE, field(R.id.edittext_confirm_create_pin).getVisibility());
    }

    /**
     * A relay in front of the server, set as the country's proxy: it lists the uploads it gets and
     * answers the n-th itself with the status answer(n) gives (-1: no answer), or forwards it (0).
     */
    private HttpServer relay(List<String> uploads, IntUnaryOperator answer) throws Exception {
        HttpServer relay = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        relay.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        relay.createContext("/", exchange -> {
            String path = exchange.getRequestURI().toString();
            byte[] body = exchange.getRequestBody().readAllBytes();
            int status = path.contains("PostIssueFileAsync") && uploads.add(path) ? answer.applyAsInt(uploads.size()) : 0;
            if (status != 0) {
                if (status > 0) {
                    exchange.sendResponseHeaders(status, -1);
                }
                exchange.close();
                return;
            }
            HttpURLConnection to = (HttpURLConnection) new URL(server.baseUrl() + path.substring(1)).openConnection();
            to.setRequestProperty("Content-Type", exchange.getRequestHeaders().getFirst("Content-Type"));
            to.setDoOutput(true);
            to.getOutputStream().write(body);
            byte[] answered = to.getInputStream().readAllBytes();
            exchange.sendResponseHeaders(to.getResponseCode(), answered.length);
            exchange.getResponseBody().write(answered);
            exchange.close();
        });
        relay.start();
        TestSupport.routeCountryThrough(app.current(), 46, relay);
        return relay;
    }

    /** No answer in time to the first upload, a server error to the second. */
    @Test
    public void uploadTimesOutThenFailsAndIsRestartedUnderTheSameFileNumber() throws Exception {
        List<String> uploads = new ArrayList<>();
        UploadService.READ_TIMEOUT_MILLIS = 1000;
        dashboard("Sweden");
        toFollowUp("Ladder is broken", "ladder.txt");
        HttpServer relay = relay(uploads, n -> {
            if (n == 1) {
                LockSupport.parkNanos(2_500_000_000L);
            }
            return n == 1 ? -1 : n == 2 ? 500 : 0;
        });
        try {
            app.tap(str(R.string.create_post_box_switch_text)).tap(str(R.string.send_report_button_text));
            TestSupport.waitFor(() -> app.shows(str(R.string.upload_timed_out_msg)));
            // The failed second try is restarted five seconds later on the device's clock, while
            // the screen's thread goes on.
            long start = System.nanoTime();
            TestSupport.waitFor(() -> uploads.size() >= 2 && System.nanoTime() - start > 3_000_000_000L);
            assertTrue(System.nanoTime() - start < 4_500_000_000L);
            assertEquals(2, uploads.size());
            app.waitSeconds(2);
            TestSupport.waitFor(() -> app.shows(str(R.string.uploading_case_dialog_close_button_text)));
            assertEquals(3, uploads.size());
            assertEquals(uploads.get(0), uploads.get(2));
            assertTrue(caseWithText("Ladder is broken").confirmed);
            assertEquals(Collections.singletonList("ladder.txt"), caseWithText("Ladder is broken").fileNames);
        } finally {
            UploadService.READ_TIMEOUT_MILLIS = 30000;
            relay.stop(0);
        }
    }

    /** An attached file gone before its upload starts, or before its failed upload restarts, counts as failed. */
    @Test
    public void fileGoneBeforeItsUploadOrRestartCountsAsFailedAndTheCaseIsConfirmed() throws Exception {
        dashboard("Sweden");
        toFollowUp("Door lock is broken", "lock.txt");
        new File(Environment.getExternalStorageDirectory(), "Download/lock.txt").delete();
        app.tap(str(R.string.create_post_box_switch_text)).tap(str(R.string.send_report_button_text));
        TestSupport.waitFor(() -> app.shows(str(R.string.uploading_case_dialog_close_button_text)));
        assertTrue(caseWithText("Door lock is broken").confirmed);
        app.tap(str(R.string.uploading_case_dialog_close_button_text));

        List<String> uploads = new ArrayList<>();
        toFollowUp("Door lock is still broken", "lock2.txt");
        File gone = new File(Environment.getExternalStorageDirectory(), "Download/lock2.txt");
        HttpServer relay = relay(uploads, n -> gone.delete() ? 500 : 0);
        try {
            app.tap(str(R.string.create_post_box_switch_text)).tap(str(R.string.send_report_button_text));
            TestSupport.waitFor(() -> uploads.size() == 1);
            app.waitSeconds(2);
            TestSupport.waitFor(() -> app.shows(str(R.string.uploading_case_dialog_close_button_text)));
            assertTrue(app.shows(str(R.string.upload_failed)));
            assertTrue(caseWithText("Door lock is still broken").confirmed);
            assertTrue(caseWithText("Door lock is still broken").fileNames.isEmpty());
        } finally {
            relay.stop(0);
        }
    }
}
