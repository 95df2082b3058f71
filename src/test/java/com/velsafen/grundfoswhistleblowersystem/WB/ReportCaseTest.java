package com.velsafen.grundfoswhistleblowersystem.WB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import DataHolders.FormFlowDataHolder;

import Logics.CryptoUtils;
import Logics.DataStore;

import Services.Common.GetAppConfig.RO.CountryProxiesRO;
import Services.Common.GetAppConfig.RO.CountryProxyRO;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.net.Uri;
import android.provider.MediaStore;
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
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import net.gotev.uploadservice.UploadService;

import stubs.server.BackendServer;

/**
 * Reporting a case as a user does, against the replacement server: the form row, attachments,
 * further controls, contact details, the follow-up PIN, the upload and the forgot-PIN reset.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportCaseTest {
    private AppDriver app;
    private BackendServer server;

    /** The device's media store as far as the camera needs it: each new row gets a file. */
    public static class MediaStand extends ContentProvider {
        static final List<File> FILES = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            FILES.add(new File(getContext().getCacheDir(), values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)));
            return ContentUris.withAppendedId(uri, FILES.size() - 1);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            File file = FILES.get((int) ContentUris.parseId(uri));
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{file.getPath(), file.getName()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        app = new AppDriver();
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** A new user in the given country taps the form row (by its description) and accepts its dialog. */
    private AppDriver openForm(String country, String form) {
        return dashboard(country).tap(form).tap(str(R.string.dashboard_accept_whistleblower_dialog_text));
    }

    private AppDriver dashboard(String country) {
        return app.start().tap("Denmark").tap(country).tap("Continue");
    }

    /** The menu item as a user picks it (from the attachments submenu too). */
    private void pick(int id) {
        app.current().onOptionsItemSelected(shadowOf(app.current()).getOptionsMenu().findItem(id));
    }

    /** What an outside app (camera, file picker) is asked for. */
    private Intent pickOutside(int id) {
        pick(id);
        return shadowOf(app.current()).getNextStartedActivityForResult().intent;
    }

    private File attachFile(String name, String content) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        Intent picker = pickOutside(R.id.action_attach_file);
        shadowOf(app.current()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        app.settle();
        return file;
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
        openForm("Denmark", "Tell us about possible wrongdoing");
        assertTrue(app.shows("Describe what happened"));
        app.tap(continueText());
        assertTrue(app.shows(str(R.string.form_empty_error_message)));
        app.tap(str(R.string.form_empty_error_dialog_ok_text));

        // Photo: the camera app writes into the media row the screen made for it.
        Robolectric.setupContentProvider(MediaStand.class, MediaStore.AUTHORITY);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Capture";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Intent capture = pickOutside(R.id.action_attach_picture);
        byte[] exif = "Exif\0\0GPS 55.67N 12.56E".getBytes(StandardCharsets.ISO_8859_1);
        byte[] photo = new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE1, 0, (byte) (exif.length + 2)};
        try (FileOutputStream out = new FileOutputStream(MediaStand.FILES.get(0))) {
            out.write(photo);
            out.write(exif);
            out.write(new byte[]{(byte) 0xFF, (byte) 0xDA, 0, 4, 1, 2, (byte) 0xFF, (byte) 0xD9});
        }
        shadowOf(app.current()).receiveResult(capture, Activity.RESULT_OK, null);
        app.settle();
        String stored = new String(Files.readAllBytes(MediaStand.FILES.get(0).toPath()), StandardCharsets.ISO_8859_1);
        assertFalse(stored.contains("GPS"));
        assertTrue(stored.startsWith("\u00FF\u00D8\u00FF\u00DA"));
        assertTrue(app.shows(".jpg (" + str(R.string.file_type_picture) + ")"));

        attachFile("invoice.pdf", "invoice");
        assertTrue(app.shows("invoice.pdf (" + str(R.string.file_type_file) + ")"));

        // Audio: tap the microphone to start, again to stop.
        pick(R.id.action_attach_sound);
        app.tap(str(R.string.fa_microphone)).tap(str(R.string.fa_microphone));
        assertTrue(app.shows("(" + str(R.string.file_type_audio) + ")"));
        assertFalse(menuVisible(R.id.action_attach_sound));

        // Video: recorded in the app's own screen, started for a result.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_720P,
                ShadowCamcorderProfile.createProfile(10, 1, 2, 2, 3500000, 30, 1280, 720, 3, 96000, 44100, 1));
        pick(R.id.action_custom_video_recorder);
        app.settle();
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
    }

    @Test
    public void furtherControlsOneScreenEachWithAddressSuggestionsAndRequiredErrors() throws Exception {
        openForm("Denmark", "Tell us about possible wrongdoing").type("issueTextField", "Cash went missing");
        app.tap(continueText());
        assertTrue(app.shows("Name and address of the person involved"));
        app.type("form_name_edit_text", "Ann Berg");
        AutoCompleteTextView address = app.current().findViewById(R.id.form_danish_address_auto_complete_textview);
        app.type("form_danish_address", "He");
        assertEquals(0, address.getAdapter().getCount());
        app.type("form_danish_address", "Herrup");
        TestSupport.waitFor(() -> address.getAdapter().getCount() == 2);
        address.showDropDown();
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(1);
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
        openForm("Denmark", "Tell us about possible wrongdoing");
        File picked = attachFile("contract.pdf", "contract");
        pick(R.id.action_attach_sound);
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
        openForm("Denmark", "Tell us about possible wrongdoing").type("issueTextField", "Invoices were forged").tap(continueText()).tap(continueText());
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
        assertEquals(java.util.Collections.singletonList("brakes.txt"), sent.fileNames);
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
        new DataStore<ArrayList<byte[]>>(app.current()).setObject(str(R.string.DATASTORE_CORRESPONDENCE_KEYS), new ArrayList<>(java.util.Collections.singletonList(new byte[]{1, 2})));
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
     * The first upload attempt gets no answer in time (a timeout notice, the library tries again),
     * the second gets a server error (the screen restarts the file): a relay in front of the
     * replacement server, set as the country's proxy, does both.
     */
    @Test
    public void uploadTimesOutThenFailsAndIsRestartedUnderTheSameFileNumber() throws Exception {
        List<String> uploads = new ArrayList<>();
        HttpServer relay = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        relay.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        relay.createContext("/", exchange -> {
            String path = exchange.getRequestURI().toString();
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (path.contains("PostIssueFileAsync") && uploads.add(path) && uploads.size() < 3) {
                if (uploads.size() == 2) {
                    exchange.sendResponseHeaders(500, -1);
                } else {
                    LockSupport.parkNanos(2_500_000_000L);
                }
                exchange.close();
                return;
            }
            HttpURLConnection to = (HttpURLConnection) new URL(server.baseUrl() + path.substring(1)).openConnection();
            to.setRequestMethod(exchange.getRequestMethod());
            to.setRequestProperty("Content-Type", exchange.getRequestHeaders().getFirst("Content-Type"));
            to.setDoOutput(body.length > 0);
            if (body.length > 0) {
                to.getOutputStream().write(body);
            }
            byte[] answer = to.getInputStream().readAllBytes();
            exchange.sendResponseHeaders(to.getResponseCode(), answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        relay.start();
        UploadService.READ_TIMEOUT_MILLIS = 1000;
        try {
            dashboard("Sweden");
            toFollowUp("Ladder is broken", "ladder.txt");
            CountryProxyRO route = new CountryProxyRO();
            route.CountryId = 46;
            route.ProxyServiceUrl = "http://127.0.0.1:" + relay.getAddress().getPort() + "/";
            CountryProxiesRO proxies = new CountryProxiesRO();
            proxies.CountryProxies = java.util.Collections.singletonList(route);
            new DataStore<CountryProxiesRO>(app.current()).setObject(str(R.string.DATASTORE_COUNTRY_PROXIES), proxies);

            app.tap(str(R.string.create_post_box_switch_text)).tap(str(R.string.send_report_button_text));
            TestSupport.waitFor(() -> app.shows(str(R.string.upload_timed_out_msg)));
            TestSupport.waitFor(() -> app.shows(str(R.string.uploading_case_dialog_close_button_text)));
            assertEquals(3, uploads.size());
            assertEquals(uploads.get(0), uploads.get(2));
            assertTrue(caseWithText("Ladder is broken").confirmed);
            assertEquals(java.util.Collections.singletonList("ladder.txt"), caseWithText("Ladder is broken").fileNames);
        } finally {
            UploadService.READ_TIMEOUT_MILLIS = 30000;
            relay.stop(0);
        }
    }
}
