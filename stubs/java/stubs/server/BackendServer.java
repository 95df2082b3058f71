package stubs.server;

import Objects.GeneralRO;
import Services.Common.ELELoginDTO;
import Services.Common.GetAppConfig.GetAppConfigIO;
import Services.Common.GetAppConfig.GetAppConfigRO;
import Services.Common.GetAppConfig.RO.AvailableFeaturesRO;
import Services.Common.GetAppConfig.RO.CountriesRO;
import Services.Common.GetAppConfig.RO.CountryProxiesRO;
import Services.Common.GetAppConfig.RO.CountryProxyRO;
import Services.Common.GetAppConfig.RO.CountryRO;
import Services.Common.GetAppConfig.RO.ServiceConfigRO;
import Services.Common.GetInitials.GetInitialsIO;
import Services.Common.GetInitials.GetInitialsRO;
import Services.Common.GetInitials.RO.EFormRO;
import Services.Common.GetInitials.RO.ELEInitialsRO;
import Services.Common.GetInitials.RO.FAQInitialsRO;
import Services.Common.GetInitials.RO.FAQRO;
import Services.Common.GetInitials.RO.FolderRO;
import Services.Common.GetInitials.RO.MobileFormControlRO;
import Services.Common.GetInitials.RO.WBInitialsRO;
import Services.Common.LogError.LogErrorIO;
import Services.Common.WBLoginDTO;
import Services.ELE.CompleteMultipleChoiceStep.CompleteMultipleChoiceStepIO;
import Services.ELE.CompleteStep.CompleteStepIO;
import Services.ELE.GoToPreviousStep.GoToPreviousStepIO;
import Services.ELE.SetRemindersAsRead.SetRemindersAsReadIO;
import Services.ELE.SetRemindersAsRead.SetRemindersAsReadRO;
import Services.ELE.SyncCacheQueue.SyncCacheQueueIO;
import Services.External.DanishAddressAutoComplete.DanishAddressAutoCompleteRO;
import Services.WB.ChangePin.IO.ChangePinIO;
import Services.WB.ChangePin.IO.InformationLockerIO;
import Services.WB.ChangePin.RO.ChangePinRO;
import Services.WB.ConfirmCommentCreated.IO.ConfirmCommentCreatedIO;
import Services.WB.ConfirmCommentCreated.RO.ConfirmCommentCreatedRO;
import Services.WB.ConfirmIssueCreated.IO.ConfirmIssueCreatedIO;
import Services.WB.ConfirmIssueCreated.RO.ConfirmIssueCreatedRO;
import Services.WB.GetCorrespondenceStatus.GetCorrespondenceStatusIO;
import Services.WB.GetCorrespondenceStatus.GetCorrespondenceStatusRO;
import Services.WB.GetCorrespondenceStatus.IO.GetCorrespondenceStatusKeyWrapper;
import Services.WB.GetNewIssueGuid.IO.GetNewProxyIssueIdentifierIO;
import Services.WB.GetNewIssueGuid.RO.GetNewProxyIssueIdentifierRO;
import Services.WB.GetPostboxes.IO.GetPostboxesIO;
import Services.WB.GetPostboxes.IO.IssueIO;
import Services.WB.GetPostboxes.RO.GetPostboxesRO;
import Services.WB.MarkPostBoxAsRead.IO.MarkPostBoxAsReadIO;
import Services.WB.PostCorrespondence.IO.PostCorrespondenceIO;
import Services.WB.PostCorrespondence.RO.PostCorrespondenceRO;
import Services.WB.PostIssue.IO.PostIssueIO;
import Services.WB.ValidateLogin.IO.ValidateLoginIO;
import Services.WB.ValidateLogin.RO.ValidateLoginRO;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.StandardMBean;

/**
 * A small working replacement for the app's REST backend and for the Danish address
 * autocomplete service, for local runs and tests. It listens on 127.0.0.1 only, reads its
 * content from stubs/server/content.json (system property {@code stubs.server.content}; media
 * files from the "media" folder beside it, or {@code stubs.server.media}) and keeps all state in
 * memory: cases, comments, files, PIN bindings, training progress, logged errors.
 *
 * <p>Base address: {@code http://127.0.0.1:PORT/} (PORT 8089 by default). Commands are the path
 * after the base, case-sensitive.
 *
 * <h2>JSON commands</h2>
 * {@code POST base + command}, body = the app's IO class as JSON. The answer is the matching RO
 * class as compact single-line UTF-8 JSON, always with HTTP 200. A refusal is
 * {@code {"ServiceError":{"Success":false,"ErrorMessage":"<text in the request's language>",...}}};
 * ForceUpdate is always false.
 * <pre>
 * Common/GetAppConfig               GetAppConfigIO               -> GetAppConfigRO
 * Common/GetInitials                GetInitialsIO                -> GetInitialsRO (HashKey; Updated=false if the HashKey sent is current)
 * Common/LogError                   LogErrorIO                   -> GeneralRO (kept, see loggedErrors())
 * WB/GetNewProxyIssueIdentifier     GetNewProxyIssueIdentifierIO -> GetNewProxyIssueIdentifierRO
 * WB/PostIssue                      PostIssueIO                  -> PostIssueRO (InformationLocker; CorrespondenceKey only if FollowCase)
 * WB/ConfirmIssueCreated            ConfirmIssueCreatedIO        -> ConfirmIssueCreatedRO
 * WB/ValidateLogin                  ValidateLoginIO              -> ValidateLoginRO
 * WB/GetPostboxes                   GetPostboxesIO               -> GetPostboxesRO (one IssueRO per locker sent, same order)
 * WB/MarkPostBoxAsRead              MarkPostBoxAsReadIO          -> GeneralRO
 * WB/PostCorrespondence             PostCorrespondenceIO         -> PostCorrespondenceRO
 * WB/ConfirmCommentCreated          ConfirmCommentCreatedIO      -> ConfirmCommentCreatedRO
 * WB/GetCorrespondenceStatus        GetCorrespondenceStatusIO    -> GetCorrespondenceStatusRO
 * WB/ChangePin                      ChangePinIO                  -> ChangePinRO (the same lockers, now bound to the new PIN)
 * ELE/SyncCacheQueue                SyncCacheQueueIO             -> GeneralRO
 * ELE/CompleteStep                  CompleteStepIO               -> GeneralRO
 * ELE/GoToPreviousStep              GoToPreviousStepIO           -> GeneralRO
 * ELE/CompleteMultipleChoiceStep    CompleteMultipleChoiceStepIO -> CompleteMultipleChoiceStepRO (graded from the content)
 * ELE/SetRemindersAsRead            SetRemindersAsReadIO         -> SetRemindersAsReadRO
 * </pre>
 * PINs are compared as the exact string the app sends (device id + PIN).
 *
 * <h2>File uploads</h2>
 * {@code multipart/form-data} POST with one file part (any part name; its filename is kept);
 * path segments are percent-decoded. Answer: GeneralRO JSON, HTTP 200. A file re-sent with the
 * same name and bytes is kept once.
 * <pre>
 * WB/PostIssueFileAsync/{SiteId}/{AppGuid}/{CountryId}/{Lang}/{PinCode}/{FileType}/{FileNumber}/{InformationLocker}/{ProxyIssueIdentifier}/{ProxyIssueIdentifierType}/null
 * WB/PostCorrespondenceFileAsync/{SiteId}/{AppGuid}/{CountryId}/{Lang}/{PinCode}/{TempCorrespondenceCommentId}/{FileNumber}/{InformationLocker}/{FileType}/{ProxyIssueIdentifier}/{ProxyIssueIdentifierType}
 * </pre>
 *
 * <h2>GET routes</h2>
 * <pre>
 * WB/GetFile?informationLocker=L&amp;pinCode=P&amp;fileId=ID   (each value URL-encoded)
 *     A case's or comment's file: ID is IssueFileRO.IssueFileStoreId, L the case's locker, P the
 *     same device id + PIN string the JSON commands carry. 200 with the bytes, Content-Type and
 *     Content-Disposition: attachment; filename="original name". 404: unknown locker or file;
 *     403: wrong PIN; 400: missing parameter. Range requests are answered with 206.
 * File/Get/?fileName={AudioFileGuid}{.ext}     training narration audio (extension optional)
 * media/{name}                                 slide images and training video (URLs in the content)
 * autocomplete?q={URL-encoded text}            Danish addresses whose "tekst" contains the text,
 *     case-insensitive: a JSON array of {"tekst":..., "adresse":{...}} (DanishAddressAutoCompleteRO),
 *     [] for a blank query. So DANISH_ADDRESS_SERVICE_URL = "http://127.0.0.1:8089/autocomplete?q=".
 * </pre>
 *
 * <h2>Java API (in-process use by the start command and tests)</h2>
 * {@link #ensureStarted()}, {@link #stop()}, {@link #baseUrl()}, {@link #addCaseHandlerReply},
 * {@link #cases()}, {@link #findCase}, {@link #trainingProgress}, {@link #loggedErrors()},
 * {@link #resetState()}.
 */
public final class BackendServer {
    public static final int DEFAULT_PORT = 8089;
    private static final int BIND_WAIT_SECONDS = 120;
    private static BackendServer shared;

    private final Content content;
    private final CaseStore caseStore;
    private final TrainingStore trainingStore;
    private final List<String> loggedErrors = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Command> commands = new HashMap<>();
    private HttpServer http;
    private ExecutorService executor;
    private String base;

    /** A refusal that goes back to the app as ServiceError.Success=false with this message. */
    static final class Fail extends RuntimeException {
        Fail(String message) {
            super(message);
        }
    }

    private interface Command {
        Object run(byte[] body) throws Exception;
    }

    // ================================================================ start and stop

    /**
     * Starts (once per class loader) the shared instance on 127.0.0.1:8089 and returns it. If
     * the port is taken by another process, binding is retried every second for up to 120 s
     * before failing; if it is taken by an instance of this JVM loaded by another class loader
     * (another Robolectric sandbox), that instance is stopped and replaced, its state lost. Its
     * threads are daemon threads, so it does not keep the JVM alive.
     */
    public static synchronized BackendServer ensureStarted() {
        if (shared == null || shared.http == null) {
            stopOtherInstanceOfThisJvm(DEFAULT_PORT);
            shared = start(DEFAULT_PORT, true);
        }
        return shared;
    }

    /**
     * JMX handle of a running instance, so that an instance started in this JVM through another
     * class loader (each Robolectric sandbox loads its own copy of this class) can be found and
     * stopped instead of waiting for its port.
     */
    public interface ControlMBean {
        String getBaseUrl();

        void stop();
    }

    private static ObjectName jmxName(int port) throws MalformedObjectNameException {
        return new ObjectName("stubs.server:type=BackendServer,port=" + port);
    }

    /** If an instance of this JVM (loaded by another class loader) holds the port, it is stopped. */
    private static void stopOtherInstanceOfThisJvm(int port) {
        try {
            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            ObjectName name = jmxName(port);
            if (mbs.isRegistered(name)) {
                mbs.invoke(name, "stop", new Object[0], new String[0]);
            }
        } catch (JMException | RuntimeException e) {
            // nothing to take over: binding will wait for the port as usual
        }
    }

    /** Starts a separate instance on the given port (0: any free port), same binding retry. */
    public static BackendServer start(int port, boolean daemonThreads) {
        BackendServer s = new BackendServer(contentFile(), mediaDir());
        s.listen(port, daemonThreads);
        return s;
    }

    /** Stops listening. The shared instance can be started again with ensureStarted(). */
    public synchronized void stop() {
        if (http != null) {
            try {
                ObjectName name = jmxName(http.getAddress().getPort());
                MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
                if (mbs.isRegistered(name)) mbs.unregisterMBean(name);
            } catch (JMException | RuntimeException ignored) {
                // not registered
            }
            http.stop(0);
            executor.shutdownNow();
            http = null;
        }
    }

    /** Command line: {@code java stubs.server.BackendServer [port]}; runs until killed. */
    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        BackendServer s = start(port, false);
        System.out.println("Backend replacement listening on " + s.baseUrl() + " (content: " + contentFile() + ")");
    }

    private static Path contentFile() {
        return Paths.get(System.getProperty("stubs.server.content", "stubs/server/content.json")).toAbsolutePath();
    }

    private static Path mediaDir() {
        String m = System.getProperty("stubs.server.media");
        return m != null ? Paths.get(m).toAbsolutePath() : contentFile().resolveSibling("media");
    }

    private BackendServer(Path contentFile, Path mediaDir) {
        try {
            content = new Content(contentFile, mediaDir);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read the server content " + contentFile, e);
        }
        caseStore = new CaseStore(content);
        trainingStore = new TrainingStore(content);
        registerCommands();
    }

    private synchronized void listen(int port, boolean daemonThreads) {
        long deadline = System.currentTimeMillis() + BIND_WAIT_SECONDS * 1000L;
        HttpServer server;
        while (true) {
            try {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 64);
                break;
            } catch (BindException busy) {
                if (System.currentTimeMillis() >= deadline) {
                    throw new IllegalStateException("port " + port + " on 127.0.0.1 stayed busy for " + BIND_WAIT_SECONDS + " s", busy);
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException("interrupted while waiting for port " + port, e);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        executor = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "backend-replacement");
            t.setDaemon(daemonThreads);
            return t;
        });
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        // The dispatcher thread takes its daemon flag from the thread that starts it.
        final HttpServer toStart = server;
        Thread starter = new Thread(toStart::start, "backend-replacement-start");
        starter.setDaemon(daemonThreads);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        http = server;
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        try {
            ManagementFactory.getPlatformMBeanServer().registerMBean(new StandardMBean(new ControlMBean() {
                @Override
                public String getBaseUrl() {
                    return baseUrl();
                }

                @Override
                public void stop() {
                    BackendServer.this.stop();
                }
            }, ControlMBean.class), jmxName(server.getAddress().getPort()));
        } catch (JMException | RuntimeException e) {
            // only needed to hand the port over between class loaders
        }
    }

    // ================================================================ public API

    /** The base address, e.g. {@code http://127.0.0.1:8089/} (with the trailing slash). */
    public String baseUrl() {
        return base;
    }

    public int port() {
        return http == null ? -1 : http.getAddress().getPort();
    }

    /**
     * Adds a case handler's comment to a case, found by its information locker or its case id
     * (e.g. "C1001"). The case becomes published and has new info; the comment counts as unread
     * for WB/GetPostboxes (NewAdminComment) and WB/GetCorrespondenceStatus until the app calls
     * WB/MarkPostBoxAsRead. Throws IllegalArgumentException if no such case exists.
     */
    public void addCaseHandlerReply(String informationLockerOrCaseId, String text) {
        caseStore.addHandlerReply(informationLockerOrCaseId, text, null, null);
    }

    /** The same, with one attached file (served by WB/GetFile like the reporter's files). */
    public void addCaseHandlerReply(String informationLockerOrCaseId, String text, String fileName, byte[] fileContent) {
        caseStore.addHandlerReply(informationLockerOrCaseId, text, fileName, fileContent);
    }

    /** A snapshot of every case received so far, oldest first. */
    public List<CaseInfo> cases() {
        List<CaseInfo> out = new ArrayList<>();
        for (CaseStore.Case c : caseStore.cases()) out.add(new CaseInfo(c));
        return out;
    }

    /** A snapshot of one case by information locker or case id, or null. */
    public CaseInfo findCase(String informationLockerOrCaseId) {
        synchronized (caseStore) {
            CaseStore.Case c = caseStore.find(informationLockerOrCaseId);
            return c == null ? null : new CaseInfo(c);
        }
    }

    /**
     * The training progress the server holds for a participant of the first app in the content,
     * by QuestionnaireId, e.g. {@code current=2 furthest=2 completed=false answered=[10013] remindersRead=true}.
     */
    public Map<Long, String> trainingProgress(String participantIdentifier) {
        Content.App app = content.firstApp();
        return app == null ? Collections.emptyMap() : trainingStore.describe(app, participantIdentifier);
    }

    /** What Common/LogError received, one line per call: "Class.Method: Message | Exception | Source". */
    public List<String> loggedErrors() {
        synchronized (loggedErrors) {
            return new ArrayList<>(loggedErrors);
        }
    }

    /** Forgets all cases, comments, files, training progress and logged errors (the content stays). */
    public void resetState() {
        caseStore.clear();
        trainingStore.clear();
        loggedErrors.clear();
    }

    /** Read-only view of a case, for tests and the start command. */
    public static final class CaseInfo {
        public final String caseId;
        public final String password;
        public final String informationLocker;
        /** Null unless the reporter chose to follow the case. */
        public final String correspondenceKey;
        public final long countryId;
        public final String language;
        public final long formId;
        public final long folderId;
        /** The answer to the form's first control (the case text). */
        public final String text;
        /** EFormItemId -> value as the app sent it. */
        public final Map<Long, String> controlValues;
        public final String contactName;
        public final String contactEmail;
        public final String contactPhone;
        public final boolean followCase;
        public final boolean confirmed;
        public final boolean published;
        public final List<String> fileNames;
        public final List<String> reporterComments;
        public final List<String> handlerReplies;

        private CaseInfo(CaseStore.Case c) {
            caseId = c.caseId;
            password = c.password;
            informationLocker = c.informationLocker;
            correspondenceKey = c.correspondenceKey;
            countryId = c.countryId;
            language = c.language;
            formId = c.formId;
            folderId = c.folderId;
            text = c.text;
            controlValues = Collections.unmodifiableMap(new LinkedHashMap<>(c.controlValues));
            contactName = c.contactName;
            contactEmail = c.contactEmail;
            contactPhone = c.contactPhone;
            followCase = c.followCase;
            confirmed = c.confirmed;
            published = c.published;
            List<String> names = new ArrayList<>();
            c.files.forEach(f -> names.add(f.name));
            List<String> mine = new ArrayList<>();
            List<String> theirs = new ArrayList<>();
            for (CaseStore.Comment m : c.comments) {
                (m.fromReporter ? mine : theirs).add(m.text);
                m.files.forEach(f -> names.add(f.name));
            }
            fileNames = Collections.unmodifiableList(names);
            reporterComments = Collections.unmodifiableList(mine);
            handlerReplies = Collections.unmodifiableList(theirs);
        }

        @Override
        public String toString() {
            return caseId + " locker=" + informationLocker + " form=" + formId + " folder=" + folderId
                    + " confirmed=" + confirmed + " text=" + text + " files=" + fileNames
                    + " reporter=" + reporterComments + " handler=" + handlerReplies;
        }
    }

    // ================================================================ HTTP

    private void handle(HttpExchange ex) {
        try {
            String raw = ex.getRequestURI().getRawPath();
            String path = raw.startsWith("/") ? raw.substring(1) : raw;
            String method = ex.getRequestMethod();
            boolean get = "GET".equals(method) || "HEAD".equals(method);
            boolean post = "POST".equals(method);
            if (post && path.startsWith("WB/PostIssueFileAsync/")) {
                sendJson(ex, upload(ex, path.substring("WB/PostIssueFileAsync/".length()), true));
            } else if (post && path.startsWith("WB/PostCorrespondenceFileAsync/")) {
                sendJson(ex, upload(ex, path.substring("WB/PostCorrespondenceFileAsync/".length()), false));
            } else if (get && path.equals("WB/GetFile")) {
                download(ex);
            } else if (get && (path.equals("File/Get/") || path.equals("File/Get"))) {
                audio(ex);
            } else if (get && path.startsWith("media/")) {
                media(ex, decode(path.substring("media/".length())));
            } else if (get && path.equals("autocomplete")) {
                autocomplete(ex);
            } else if (post && commands.containsKey(path)) {
                sendJson(ex, command(path, ex.getRequestBody().readAllBytes()));
            } else {
                sendStatus(ex, commands.containsKey(path) ? 405 : 404, "no route " + method + " /" + path);
            }
        } catch (Throwable t) {
            try {
                sendStatus(ex, 500, String.valueOf(t));
            } catch (IOException ignored) {
                // the client has gone
            }
        } finally {
            ex.close();
        }
    }

    /** Runs a JSON command: refusals and unreadable requests become ServiceError answers, still HTTP 200. */
    private Object command(String name, byte[] body) {
        try {
            return commands.get(name).run(body);
        } catch (Fail f) {
            return Json.failure(f.getMessage());
        } catch (com.fasterxml.jackson.core.JsonProcessingException e) {
            return Json.failure(content.text("BadRequest", null) + " " + e.getOriginalMessage());
        } catch (Exception e) {
            return Json.failure(content.text("ServerError", null) + " " + e);
        }
    }

    private static void sendJson(HttpExchange ex, Object ro) throws IOException {
        byte[] bytes = Json.bytes(ro);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static void sendStatus(HttpExchange ex, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(status, head ? -1 : bytes.length);
        if (!head) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bytes);
            }
        }
    }

    /** Bytes with Range support (MediaPlayer and players stream with ranges). */
    private static void sendBytes(HttpExchange ex, byte[] data, String contentType, String attachmentName) throws IOException {
        Headers h = ex.getResponseHeaders();
        h.set("Content-Type", contentType);
        h.set("Accept-Ranges", "bytes");
        if (attachmentName != null) {
            String ascii = attachmentName.replaceAll("[^\\x20-\\x7e]", "_").replace("\"", "_").replace("\\", "_");
            h.set("Content-Disposition", "attachment; filename=\"" + ascii + "\"; filename*=UTF-8''"
                    + URLEncoder.encode(attachmentName, StandardCharsets.UTF_8).replace("+", "%20"));
        }
        int start = 0;
        int end = data.length - 1;
        int status = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range.trim());
        if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
            if (m.group(1).isEmpty()) {
                start = (int) Math.max(0, data.length - Long.parseLong(m.group(2)));
            } else {
                start = (int) Math.min(Long.parseLong(m.group(1)), Integer.MAX_VALUE);
                if (!m.group(2).isEmpty()) end = (int) Math.min(Long.parseLong(m.group(2)), data.length - 1L);
            }
            if (start >= data.length || start > end) {
                h.set("Content-Range", "bytes */" + data.length);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            status = 206;
            h.set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
        }
        int length = end - start + 1;
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(status, head || length == 0 ? -1 : length);
        if (!head && length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(data, start, length);
            }
        }
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            q.putIfAbsent(k, v);
        }
        return q;
    }

    /** Percent-decoding of a path segment ('+' stays '+'). */
    private static String decode(String segment) {
        return URLDecoder.decode(segment.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    // ================================================================ GET routes

    private void download(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        String locker = q.get("informationLocker");
        String pin = q.get("pinCode");
        String id = q.get("fileId");
        if (locker == null || pin == null || id == null || !id.matches("\\d+")) {
            sendStatus(ex, 400, "informationLocker, pinCode and fileId are needed");
            return;
        }
        CaseStore.StoredFile f;
        try {
            f = caseStore.file(locker, pin, Long.parseLong(id));
        } catch (SecurityException wrongPin) {
            sendStatus(ex, 403, "wrong PIN");
            return;
        }
        if (f == null) {
            sendStatus(ex, 404, "no such file");
            return;
        }
        sendBytes(ex, f.bytes, f.contentType, f.name);
    }

    private void audio(HttpExchange ex) throws IOException {
        String name = query(ex).getOrDefault("fileName", "");
        JsonNode entry = name.length() >= 36 ? content.audio(name.substring(0, 36)) : null;
        Path file = entry == null ? null : content.mediaDir.resolve(entry.path("File").asText()).normalize();
        if (file == null || !file.startsWith(content.mediaDir) || !Files.isRegularFile(file)) {
            sendStatus(ex, 404, "no such audio file");
            return;
        }
        sendBytes(ex, Files.readAllBytes(file), entry.path("ContentType").asText("audio/wav"), null);
    }

    private void media(HttpExchange ex, String name) throws IOException {
        Path file = content.mediaDir.resolve(name).normalize();
        if (name.contains("/") || name.contains("\\") || !file.startsWith(content.mediaDir) || !Files.isRegularFile(file)) {
            sendStatus(ex, 404, "no such media file");
            return;
        }
        String n = name.toLowerCase(Locale.ROOT);
        String type = n.endsWith(".png") ? "image/png" : n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg"
                : n.endsWith(".mp4") ? "video/mp4" : n.endsWith(".wav") ? "audio/wav" : n.endsWith(".mp3") ? "audio/mpeg"
                : "application/octet-stream";
        sendBytes(ex, Files.readAllBytes(file), type, null);
    }

    private void autocomplete(HttpExchange ex) throws IOException {
        String typed = query(ex).getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
        List<DanishAddressAutoCompleteRO> out = new ArrayList<>();
        if (!typed.isEmpty()) {
            for (JsonNode a : content.addresses()) {
                if (a.path("tekst").asText().toLowerCase(Locale.ROOT).contains(typed)) {
                    out.add(Json.MAPPER.treeToValue(a, DanishAddressAutoCompleteRO.class));
                }
            }
        }
        sendJson(ex, out);
    }

    // ================================================================ uploads

    private GeneralRO upload(HttpExchange ex, String rest, boolean issue) {
        String lang = null;
        try {
            List<String> s = new ArrayList<>();
            for (String seg : rest.split("/", -1)) s.add(decode(seg));
            while (!s.isEmpty() && s.get(s.size() - 1).isEmpty()) s.remove(s.size() - 1);
            if (s.size() < 11) throw new Fail(content.text("BadRequest", null));
            lang = s.get(3);
            Content.App app = app(s.get(1), lang);
            lang = app.lang(lang);
            Part part = Part.parse(ex.getRequestHeaders().getFirst("Content-Type"), ex.getRequestBody().readAllBytes());
            if (part == null) throw new Fail(content.text("NoFile", lang));
            long site = number(s.get(0), lang);
            long country = number(s.get(2), lang);
            if (issue) {
                // {Site}/{AppGuid}/{Country}/{Lang}/{Pin}/{FileType}/{FileNumber}/{Locker}/{ProxyId}/{ProxyType}/null
                caseStore.addIssueFile(app, site, country, s.get(4), s.get(5), number(s.get(6), lang), s.get(7), s.get(8),
                        part.fileName, part.contentType, part.bytes, lang);
            } else {
                // {Site}/{AppGuid}/{Country}/{Lang}/{Pin}/{CommentId}/{FileNumber}/{Locker}/{FileType}/{ProxyId}/{ProxyType}
                caseStore.addCommentFile(app, site, country, s.get(4), number(s.get(5), lang), number(s.get(6), lang), s.get(7), s.get(8),
                        part.fileName, part.contentType, part.bytes, lang);
            }
            return Json.ok();
        } catch (Fail f) {
            return Json.failure(f.getMessage());
        } catch (Exception e) {
            return Json.failure(content.text("ServerError", lang) + " " + e);
        }
    }

    private long number(String s, String lang) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            throw new Fail(content.text("BadRequest", lang));
        }
    }

    /** The file part of a multipart/form-data body (the first part with a filename, else the first part). */
    private static final class Part {
        String fileName;
        String contentType;
        byte[] bytes;

        static Part parse(String contentTypeHeader, byte[] body) {
            Matcher bm = contentTypeHeader == null ? null
                    : Pattern.compile("boundary=(\"?)([^\";]+)\\1", Pattern.CASE_INSENSITIVE).matcher(contentTypeHeader);
            if (bm == null || !bm.find()) return null;
            byte[] delimiter = ("--" + bm.group(2)).getBytes(StandardCharsets.ISO_8859_1);
            Part first = null;
            int pos = indexOf(body, delimiter, 0);
            while (pos >= 0) {
                int headerStart = pos + delimiter.length;
                if (headerStart + 1 < body.length && body[headerStart] == '-' && body[headerStart + 1] == '-') break;
                headerStart = skipLineEnd(body, headerStart);
                int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
                if (headerEnd < 0) break;
                int next = indexOf(body, delimiter, headerEnd + 4);
                if (next < 0) break;
                int dataEnd = next;
                if (dataEnd >= 2 && body[dataEnd - 2] == '\r' && body[dataEnd - 1] == '\n') dataEnd -= 2;
                String headers = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
                Part p = new Part();
                Matcher fn = Pattern.compile("filename=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE).matcher(headers);
                p.fileName = fn.find() ? fn.group(1) : null;
                Matcher ct = Pattern.compile("(?im)^content-type:\\s*([^\\r\\n;]+)").matcher(headers);
                p.contentType = ct.find() ? ct.group(1).trim() : null;
                p.bytes = java.util.Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, dataEnd));
                if (p.fileName != null) {
                    int slash = Math.max(p.fileName.lastIndexOf('/'), p.fileName.lastIndexOf('\\'));
                    p.fileName = p.fileName.substring(slash + 1);
                    if (p.fileName.isEmpty()) p.fileName = "file";
                    return p;
                }
                if (first == null) first = p;
                pos = next;
            }
            if (first != null) first.fileName = "file";
            return first;
        }

        private static int skipLineEnd(byte[] b, int i) {
            if (i < b.length && b[i] == '\r') i++;
            if (i < b.length && b[i] == '\n') i++;
            return i;
        }

        private static int indexOf(byte[] hay, byte[] needle, int from) {
            outer:
            for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
                for (int j = 0; j < needle.length; j++) {
                    if (hay[i + j] != needle[j]) continue outer;
                }
                return i;
            }
            return -1;
        }
    }

    // ================================================================ JSON commands

    private <T> T read(byte[] body, Class<T> type) throws IOException {
        T value = Json.MAPPER.readValue(body, type);
        if (value == null) throw new Fail(content.text("BadRequest", null));
        return value;
    }

    private Content.App app(String appGuid, String lang) {
        Content.App app = content.app(appGuid);
        if (app == null) throw new Fail(content.text("UnknownApp", lang));
        return app;
    }

    private Content.App eleApp(ELELoginDTO io) {
        Content.App app = app(io.AppGuid, io.LanguageISO6391Code);
        if (io.CustomerId != app.eleCustomerId) throw new Fail(content.text("UnknownCustomer", app.lang(io.LanguageISO6391Code)));
        return app;
    }

    private Content.App wbApp(WBLoginDTO io) {
        return app(io.AppGuid, io.LanguageISO6391Code);
    }

    private static String participant(ELELoginDTO io) {
        return io.ParticipantIdentifier == null ? "" : io.ParticipantIdentifier;
    }

    private void registerCommands() {
        commands.put("Common/GetAppConfig", body -> getAppConfig(read(body, GetAppConfigIO.class)));
        commands.put("Common/GetInitials", body -> getInitials(read(body, GetInitialsIO.class)));
        commands.put("Common/LogError", body -> {
            LogErrorIO io = read(body, LogErrorIO.class);
            loggedErrors.add(new Date() + " " + io.Class + "." + io.Method + ": " + io.Message + " | " + io.Exception
                    + " | " + io.Source + " [" + io.AppGuid + "]");
            return Json.ok();
        });

        commands.put("WB/GetNewProxyIssueIdentifier", body -> {
            GetNewProxyIssueIdentifierIO io = read(body, GetNewProxyIssueIdentifierIO.class);
            Content.App app = wbApp(io);
            GetNewProxyIssueIdentifierRO ro = Json.ok(new GetNewProxyIssueIdentifierRO());
            ro.ProxyIssueIdentifier = caseStore.newProxyIdentifier(app, io.SiteId, io.CountryId, app.lang(io.LanguageISO6391Code));
            return ro;
        });
        commands.put("WB/PostIssue", body -> {
            PostIssueIO io = read(body, PostIssueIO.class);
            Content.App app = wbApp(io);
            return caseStore.postIssue(app, io, app.lang(io.LanguageISO6391Code));
        });
        commands.put("WB/ConfirmIssueCreated", body -> {
            ConfirmIssueCreatedIO io = read(body, ConfirmIssueCreatedIO.class);
            ConfirmIssueCreatedRO ro = Json.ok(new ConfirmIssueCreatedRO());
            ro.IssueWasCreated = caseStore.confirmIssue(wbApp(io), io.InformationLocker, io.PinCode);
            return ro;
        });
        commands.put("WB/ValidateLogin", body -> {
            ValidateLoginIO io = read(body, ValidateLoginIO.class);
            Content.App app = wbApp(io);
            caseStore.validateLogin(app, io.SiteId, io.CountryId, io.InformationLockerData, io.PinCode,
                    app.lang(io.LanguageISO6391Code));
            return Json.ok(new ValidateLoginRO());
        });
        commands.put("WB/GetPostboxes", body -> {
            GetPostboxesIO io = read(body, GetPostboxesIO.class);
            Content.App app = wbApp(io);
            List<String> lockers = new ArrayList<>();
            if (io.Issues != null) for (IssueIO i : io.Issues) lockers.add(i == null ? null : i.InformationLocker);
            GetPostboxesRO ro = Json.ok(new GetPostboxesRO());
            ro.Issues = caseStore.postboxes(app, io.SiteId, io.CountryId, io.PinCode, lockers, app.lang(io.LanguageISO6391Code));
            return ro;
        });
        commands.put("WB/MarkPostBoxAsRead", body -> {
            MarkPostBoxAsReadIO io = read(body, MarkPostBoxAsReadIO.class);
            Content.App app = wbApp(io);
            caseStore.markRead(app, io.SiteId, io.CountryId, io.InformationLocker, io.PinCode, app.lang(io.LanguageISO6391Code));
            return Json.ok();
        });
        commands.put("WB/PostCorrespondence", body -> {
            PostCorrespondenceIO io = read(body, PostCorrespondenceIO.class);
            Content.App app = wbApp(io);
            PostCorrespondenceRO ro = Json.ok(new PostCorrespondenceRO());
            ro.TempCorrespondenceCommentId = caseStore.postCorrespondence(app, io.SiteId, io.CountryId,
                    io.InformationLockerData, io.PinCode, io.CorrespondenceId, io.ProxyIssueIdentifier,
                    io.TempCorrespondenceCommentIdentifier, io.Text, io.NrOfFiles, app.lang(io.LanguageISO6391Code));
            return ro;
        });
        commands.put("WB/ConfirmCommentCreated", body -> {
            ConfirmCommentCreatedIO io = read(body, ConfirmCommentCreatedIO.class);
            ConfirmCommentCreatedRO ro = Json.ok(new ConfirmCommentCreatedRO());
            ro.CommentWasCreated = caseStore.confirmComment(wbApp(io), io.SiteId, io.TempCorrespondenceCommentIdentifier);
            return ro;
        });
        commands.put("WB/GetCorrespondenceStatus", body -> {
            GetCorrespondenceStatusIO io = read(body, GetCorrespondenceStatusIO.class);
            Content.App app = wbApp(io);
            List<String> keys = new ArrayList<>();
            if (io.CorrespondenceKeys != null) {
                for (GetCorrespondenceStatusKeyWrapper k : io.CorrespondenceKeys) if (k != null) keys.add(k.CorrespondenceKey);
            }
            GetCorrespondenceStatusRO ro = Json.ok(new GetCorrespondenceStatusRO());
            ro.NewCommentsCreated = caseStore.correspondenceStatus(app, io.SiteId, io.CountryId, keys, app.lang(io.LanguageISO6391Code));
            return ro;
        });
        commands.put("WB/ChangePin", body -> {
            ChangePinIO io = read(body, ChangePinIO.class);
            Content.App app = wbApp(io);
            List<String> lockers = new ArrayList<>();
            if (io.InformationLockers != null) {
                for (InformationLockerIO l : io.InformationLockers) lockers.add(l == null ? null : l.InformationLocker);
            }
            ChangePinRO ro = Json.ok(new ChangePinRO());
            ro.InformationLockers = caseStore.changePin(app, io.SiteId, io.CountryId, io.OldPinCode, io.NewPinCode, lockers,
                    app.lang(io.LanguageISO6391Code));
            return ro;
        });

        commands.put("ELE/SyncCacheQueue", body -> {
            SyncCacheQueueIO io = read(body, SyncCacheQueueIO.class);
            trainingStore.sync(eleApp(io), participant(io), io.CacheQueueItems);
            return Json.ok();
        });
        commands.put("ELE/CompleteStep", body -> {
            CompleteStepIO io = read(body, CompleteStepIO.class);
            Content.App app = eleApp(io);
            trainingStore.completeStep(app, participant(io), io.QuestionnaireStepId, app.lang(io.LanguageISO6391Code));
            return Json.ok();
        });
        commands.put("ELE/GoToPreviousStep", body -> {
            GoToPreviousStepIO io = read(body, GoToPreviousStepIO.class);
            Content.App app = eleApp(io);
            trainingStore.previousStep(app, participant(io), io.QuestionnaireStepId, app.lang(io.LanguageISO6391Code));
            return Json.ok();
        });
        commands.put("ELE/CompleteMultipleChoiceStep", body -> {
            CompleteMultipleChoiceStepIO io = read(body, CompleteMultipleChoiceStepIO.class);
            Content.App app = eleApp(io);
            return trainingStore.completeMultipleChoice(app, participant(io), io.QuestionnaireStepId,
                    io.SelectedQuestionnaireStepMultipleChoiceItemIdList, io.LanguageISO6391Code);
        });
        commands.put("ELE/SetRemindersAsRead", body -> {
            SetRemindersAsReadIO io = read(body, SetRemindersAsReadIO.class);
            Content.App app = eleApp(io);
            SetRemindersAsReadRO ro = Json.ok(new SetRemindersAsReadRO());
            ro.DispatchStatus = trainingStore.setRemindersRead(app, participant(io), io.QuestionnaireIdentifier,
                    app.lang(io.LanguageISO6391Code));
            return ro;
        });
    }

    private GetAppConfigRO getAppConfig(GetAppConfigIO io) throws IOException {
        Content.App app = app(io.AppGuid, null);
        JsonNode n = app.localize(app.node, app.defaultLanguage, base);
        GetAppConfigRO ro = Json.ok(new GetAppConfigRO());
        ro.AvailableFeatures = Json.MAPPER.treeToValue(n.path("AvailableFeatures"), AvailableFeaturesRO.class);
        ro.ServiceConfig = Json.MAPPER.treeToValue(n.path("ServiceConfig"), ServiceConfigRO.class);
        ro.Countries = new CountriesRO();
        ro.Countries.Countries = new ArrayList<>();
        for (JsonNode c : n.path("Countries")) ro.Countries.Countries.add(Json.MAPPER.treeToValue(c, CountryRO.class));
        ro.CountryProxies = new CountryProxiesRO();
        ro.CountryProxies.CountryProxies = new ArrayList<>();
        for (JsonNode c : n.path("CountryProxies")) ro.CountryProxies.CountryProxies.add(Json.MAPPER.treeToValue(c, CountryProxyRO.class));
        return ro;
    }

    private GetInitialsRO getInitials(GetInitialsIO io) throws IOException {
        Content.App app = app(io.AppGuid, io.LanguageISO6391Code);
        String lang = app.lang(io.LanguageISO6391Code);
        if (!app.countries.containsKey(io.CountryId)) throw new Fail(content.text("UnknownCountry", lang));

        GetInitialsRO ro = Json.ok(new GetInitialsRO());
        ro.WBInitials = new WBInitialsRO();
        List<EFormRO> forms = new ArrayList<>();
        for (JsonNode f : app.forms.values()) {
            if (!app.formOffered(f, io.CountryId)) continue;
            EFormRO form = Json.MAPPER.treeToValue(app.localize(f, lang, base), EFormRO.class);
            if (form.MobileFormControls == null) form.MobileFormControls = new ArrayList<>();
            for (MobileFormControlRO c : form.MobileFormControls) if (c.Values == null) c.Values = new ArrayList<>();
            if (form.Folders == null) form.Folders = new FolderRO[0];
            forms.add(form);
        }
        ro.WBInitials.EForms = forms.toArray(new EFormRO[0]);

        JsonNode faq = app.localize(app.node.path("FAQ"), lang, base);
        ro.FAQInitials = new FAQInitialsRO();
        ro.FAQInitials.DashboardText = faq.path("DashboardText").asText("");
        ro.FAQInitials.FAQs = new ArrayList<>();
        for (JsonNode q : faq.path("FAQs")) ro.FAQInitials.FAQs.add(Json.MAPPER.treeToValue(q, FAQRO.class));

        ro.ELEInitials = new ELEInitialsRO();
        ro.ELEInitials.QuestionnairesByFolder = trainingStore.folders(app, io.ParticipantIdentifier, io.LanguageISO6391Code, base);

        ro.HashKey = Json.sha256Hex(Json.bytes(ro)).substring(0, 32);
        ro.Updated = !ro.HashKey.equals(io.HashKey);
        return ro;
    }
}
