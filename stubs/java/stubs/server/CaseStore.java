package stubs.server;

import Objects.Enums.TempFileType;
import Services.WB.GetPostboxes.RO.IssueCommentRO;
import Services.WB.GetPostboxes.RO.IssueFileRO;
import Services.WB.GetPostboxes.RO.IssueRO;
import Services.WB.PostIssue.IO.MobileFormControlValueIO;
import Services.WB.PostIssue.IO.PostIssueIO;
import Services.WB.PostIssue.RO.PostIssueRO;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Whistleblowing cases (WB), kept in memory: each case with its form answers, files, comments,
 * information locker, correspondence key, case id and password, bound to the exact PIN string
 * the app sent (stored as a SHA-256 hash).
 */
final class CaseStore {
    private static final String ALPHANUM = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";

    private final Content content;
    private final SecureRandom random = new SecureRandom();
    private long nextCaseNumber = 1001;
    private long nextCorrespondenceId = 5001;
    private long nextCommentId = 7001;
    private long nextFileId = 9001;
    /** Orders comments and correspondence-status checks. */
    private long sequence;

    private final Map<UUID, Reservation> reservations = new HashMap<>();
    private final List<Case> cases = new ArrayList<>();
    private final Map<String, Case> byLocker = new HashMap<>();
    private final Map<String, Case> byCorrespondenceKey = new HashMap<>();
    private final Map<Long, Comment> commentsById = new HashMap<>();
    private final Map<String, Comment> commentsByIdentifier = new HashMap<>();

    private static final class Reservation {
        long siteId;
        boolean used;
    }

    static final class Case {
        String appGuid;
        long siteId;
        long countryId;
        String language;
        long formId;
        long folderId;
        String caseId;
        String password;
        long correspondenceId;
        UUID proxyIssueIdentifier;
        String informationLocker;
        String pinHash;
        String correspondenceKey;
        long keyCheckedAt;
        boolean followCase;
        String contactName;
        String contactEmail;
        String contactPhone;
        final Map<Long, String> controlValues = new LinkedHashMap<>();
        String text;
        long expectedFiles;
        boolean confirmed;
        boolean published;
        boolean hasNewInfo;
        Date createdAt;
        final List<StoredFile> files = new ArrayList<>();
        final List<Comment> comments = new ArrayList<>();
    }

    static final class Comment {
        long id;
        String identifier;
        Case owner;
        boolean fromReporter;
        String text;
        Date createdAt;
        long sequence;
        long expectedFiles;
        boolean readByReporter;
        final List<StoredFile> files = new ArrayList<>();
    }

    static final class StoredFile {
        long id;
        String name;
        String extension;
        String contentType;
        TempFileType type;
        byte[] bytes;
        long number;
    }

    CaseStore(Content content) {
        this.content = content;
    }

    synchronized void clear() {
        reservations.clear();
        cases.clear();
        byLocker.clear();
        byCorrespondenceKey.clear();
        commentsById.clear();
        commentsByIdentifier.clear();
    }

    // ---------------------------------------------------------------- checks

    private void checkSite(Content.App app, long siteId, long countryId, String lang) {
        if (siteId != app.wbSiteId) throw new BackendServer.Fail(content.text("UnknownSite", lang));
        if (!app.countries.containsKey(countryId)) throw new BackendServer.Fail(content.text("UnknownCountry", lang));
    }

    /** The case of this locker if the PIN is the one bound to it; else a failure naming why. */
    private Case caseFor(Content.App app, String locker, String pin, String lang) {
        Case c = locker == null ? null : byLocker.get(locker);
        if (c == null || !c.appGuid.equalsIgnoreCase(app.appGuid)) throw new BackendServer.Fail(content.text("UnknownCase", lang));
        if (pin == null || pin.isEmpty()) throw new BackendServer.Fail(content.text("NoPin", lang));
        if (!hash(pin).equals(c.pinHash)) throw new BackendServer.Fail(content.text("WrongPin", lang));
        return c;
    }

    // ---------------------------------------------------------------- new case

    /** WB/GetNewProxyIssueIdentifier: reserve a fresh identifier for the next PostIssue. */
    synchronized UUID newProxyIdentifier(Content.App app, long siteId, long countryId, String lang) {
        checkSite(app, siteId, countryId, lang);
        UUID id = UUID.randomUUID();
        Reservation r = new Reservation();
        r.siteId = siteId;
        reservations.put(id, r);
        return id;
    }

    /** WB/PostIssue: validate the answers against the form and open a pending case. */
    synchronized PostIssueRO postIssue(Content.App app, PostIssueIO io, String lang) {
        checkSite(app, io.SiteId, io.CountryId, lang);
        JsonNode form = app.forms.get(io.EFormId);
        if (form == null || !app.formOffered(form, io.CountryId)) throw new BackendServer.Fail(content.text("UnknownForm", lang));

        long folderId;
        JsonNode folders = form.path("Folders");
        if (io.FolderId == null) {
            folderId = folders.size() > 0 ? folders.get(0).path("FolderId").asLong() : 0;
        } else {
            folderId = io.FolderId;
            boolean found = false;
            for (JsonNode f : folders) found |= f.path("FolderId").asLong() == folderId;
            if (!found) throw new BackendServer.Fail(content.text("UnknownFolder", lang));
        }

        if (io.PinCode == null || io.PinCode.isEmpty()) throw new BackendServer.Fail(content.text("NoPin", lang));
        UUID proxy;
        try {
            proxy = UUID.fromString(String.valueOf(io.ProxyIssueIdentifier));
        } catch (IllegalArgumentException e) {
            throw new BackendServer.Fail(content.text("ProxyIdInvalid", lang));
        }
        Reservation reservation = reservations.get(proxy);
        if (reservation == null || reservation.used || reservation.siteId != io.SiteId) {
            throw new BackendServer.Fail(content.text("ProxyIdInvalid", lang));
        }

        Map<Long, JsonNode> controls = new LinkedHashMap<>();
        form.path("MobileFormControls").forEach(c -> controls.put(c.path("EFormItemId").asLong(), c));
        Map<Long, String> values = new LinkedHashMap<>();
        if (io.ControlValues != null) {
            for (MobileFormControlValueIO v : io.ControlValues) {
                if (v == null) continue;
                if (!controls.containsKey(v.EFormItemId)) {
                    throw new BackendServer.Fail(content.text("UnknownField", lang, v.EFormItemId));
                }
                values.put(v.EFormItemId, v.Value);
            }
        }
        int index = 0;
        for (JsonNode control : controls.values()) {
            long id = control.path("EFormItemId").asLong();
            String label = content.localizedText(control.path("LabelText"), lang, app.defaultLanguage);
            String value = values.get(id);
            boolean blank = value == null || value.trim().isEmpty();
            if (blank && control.path("Required").asBoolean() && !(index == 0 && io.NrOfFiles > 0)) {
                throw new BackendServer.Fail(content.text("RequiredField", lang, label));
            }
            if (!blank && !validValue(control, value.trim())) {
                throw new BackendServer.Fail(content.text("InvalidValue", lang, label));
            }
            index++;
        }
        if (!form.path("AllowAnonymous").asBoolean()
                && isBlank(io.ContactName) && isBlank(io.ContactEmail) && isBlank(io.ContactPhone)) {
            throw new BackendServer.Fail(content.text("ContactRequired", lang));
        }

        reservation.used = true;
        Case c = new Case();
        c.appGuid = app.appGuid;
        c.siteId = io.SiteId;
        c.countryId = io.CountryId;
        c.language = lang;
        c.formId = io.EFormId;
        c.folderId = folderId;
        c.caseId = "C" + (nextCaseNumber++);
        c.password = randomText(10);
        c.correspondenceId = nextCorrespondenceId++;
        c.proxyIssueIdentifier = proxy;
        c.informationLocker = newLocker();
        c.pinHash = hash(io.PinCode);
        c.followCase = io.FollowCase;
        c.contactName = io.ContactName;
        c.contactEmail = io.ContactEmail;
        c.contactPhone = io.ContactPhone;
        c.controlValues.putAll(values);
        c.text = controls.isEmpty() ? null : values.get(controls.keySet().iterator().next());
        c.expectedFiles = io.NrOfFiles;
        c.createdAt = new Date();
        if (io.FollowCase) {
            c.correspondenceKey = UUID.randomUUID().toString();
            c.keyCheckedAt = sequence;
            byCorrespondenceKey.put(c.correspondenceKey, c);
        }
        cases.add(c);
        byLocker.put(c.informationLocker, c);

        PostIssueRO ro = Json.ok(new PostIssueRO());
        ro.InformationLocker = c.informationLocker;
        ro.CorrespondenceKey = c.correspondenceKey;
        return ro;
    }

    private static boolean validValue(JsonNode control, String value) {
        switch (control.path("MobileFormControlType").asText()) {
            case "DropDown":
                for (JsonNode v : control.path("Values")) {
                    if (String.valueOf(v.path("EFormItemValueId").asLong()).equals(value)) return true;
                }
                return false;
            case "Datepicker":
                try {
                    LocalDate.parse(value);
                    return true;
                } catch (RuntimeException e) {
                    return false;
                }
            default:
                return true;
        }
    }

    /** Multipart upload of a case file (WB/PostIssueFileAsync). Re-sent identical files are kept once. */
    synchronized void addIssueFile(Content.App app, long siteId, long countryId, String pin, String fileType, long number,
                                   String locker, String proxyId, String fileName, String contentType, byte[] bytes,
                                   String lang) {
        checkSite(app, siteId, countryId, lang);
        Case c = caseFor(app, locker, pin, lang);
        if (!c.proxyIssueIdentifier.toString().equalsIgnoreCase(proxyId)) {
            throw new BackendServer.Fail(content.text("UnknownCase", lang));
        }
        addFile(c.files, number, fileName, contentType, bytes, typeOf(fileType, fileName));
    }

    /** WB/ConfirmIssueCreated: the case is complete once locker and PIN match. */
    synchronized boolean confirmIssue(Content.App app, String locker, String pin) {
        Case c = locker == null ? null : byLocker.get(locker);
        if (c == null || !c.appGuid.equalsIgnoreCase(app.appGuid) || pin == null || !hash(pin).equals(c.pinHash)) {
            return false;
        }
        c.confirmed = true;
        return true;
    }

    // ---------------------------------------------------------------- postbox

    /** WB/ValidateLogin. */
    synchronized void validateLogin(Content.App app, long siteId, long countryId, String locker, String pin, String lang) {
        checkSite(app, siteId, countryId, lang);
        caseFor(app, locker, pin, lang);
    }

    /** WB/GetPostboxes: one entry per locker asked for, in that order. */
    synchronized IssueRO[] postboxes(Content.App app, long siteId, long countryId, String pin, List<String> lockers,
                                     String lang) {
        checkSite(app, siteId, countryId, lang);
        String pinHash = pin == null ? null : hash(pin);
        boolean anyKnown = false;
        boolean anyMatch = false;
        for (String l : lockers) {
            Case c = l == null ? null : byLocker.get(l);
            if (c != null && c.appGuid.equalsIgnoreCase(app.appGuid)) {
                anyKnown = true;
                anyMatch |= c.pinHash.equals(pinHash);
            }
        }
        if (anyKnown && !anyMatch) throw new BackendServer.Fail(content.text("WrongPin", lang));
        IssueRO[] result = new IssueRO[lockers.size()];
        for (int i = 0; i < lockers.size(); i++) {
            String l = lockers.get(i);
            Case c = l == null ? null : byLocker.get(l);
            if (c == null || !c.appGuid.equalsIgnoreCase(app.appGuid) || !c.pinHash.equals(pinHash)) {
                result[i] = emptyIssue(l);
                result[i].IssueNotFound = true;
            } else if (!c.confirmed) {
                result[i] = emptyIssue(l);
                result[i].IssueFoundButNotCreated = true;
                result[i].ProxyIssueIdentifier = c.proxyIssueIdentifier;
            } else {
                result[i] = issue(app, c, lang);
            }
        }
        return result;
    }

    private static IssueRO emptyIssue(String locker) {
        IssueRO ro = new IssueRO();
        ro.InformationLocker = locker;
        ro.ProxyIssueIdentifier = new UUID(0, 0);
        ro.PhotoFiles = new IssueFileRO[0];
        ro.VideoFiles = new IssueFileRO[0];
        ro.AudioFiles = new IssueFileRO[0];
        ro.AttachedFiles = new IssueFileRO[0];
        ro.IssueComments = new IssueCommentRO[0];
        return ro;
    }

    private IssueRO issue(Content.App app, Case c, String lang) {
        IssueRO ro = emptyIssue(c.informationLocker);
        JsonNode form = app.forms.get(c.formId);
        ro.ProxyIssueIdentifier = c.proxyIssueIdentifier;
        ro.FormName = form == null ? null : content.localizedText(form.path("FronpageTitle"), lang, app.defaultLanguage);
        ro.CreatedDateDescription = content.text("CaseCreatedOn", lang, displayDate(c.createdAt));
        ro.Text = c.text;
        ro.CaseId = c.caseId;
        ro.Password = c.password;
        ro.CorrespondenceId = c.correspondenceId;
        ro.HasNewInfo = c.hasNewInfo;
        ro.IsPublished = c.published;
        ro.PhotoFiles = files(c.files, TempFileType.Picture);
        ro.VideoFiles = files(c.files, TempFileType.Video);
        ro.AudioFiles = files(c.files, TempFileType.Audio);
        ro.AttachedFiles = files(c.files, TempFileType.File);
        ro.PhotoFilesCount = ro.PhotoFiles.length;
        ro.VideoFilesCount = ro.VideoFiles.length;
        ro.AudioFilesCount = ro.AudioFiles.length;
        ro.AttachedFilesCount = ro.AttachedFiles.length;
        List<IssueCommentRO> comments = new ArrayList<>();
        for (Comment m : c.comments) {
            IssueCommentRO cr = new IssueCommentRO();
            cr.CreatedDate = displayDate(m.createdAt);
            cr.Message = html(m.text);
            cr.Files = files(m.files, null);
            cr.FileCount = cr.Files.length;
            cr.IsPublicUserSubmitted = m.fromReporter;
            cr.NewAdminComment = !m.fromReporter && !m.readByReporter;
            cr.ReporterName = m.fromReporter
                    ? (isBlank(c.contactName) ? content.text("Anonymous", lang) : c.contactName)
                    : content.text("CaseHandler", lang);
            cr.TempCorrespondenceCommentIdentifier = m.identifier;
            comments.add(cr);
        }
        ro.IssueComments = comments.toArray(new IssueCommentRO[0]);
        return ro;
    }

    /** Files of one kind (null: all); a case file of kind NA counts as attached. */
    private static IssueFileRO[] files(List<StoredFile> stored, TempFileType type) {
        List<IssueFileRO> out = new ArrayList<>();
        for (StoredFile f : stored) {
            TempFileType t = f.type == TempFileType.NA ? TempFileType.File : f.type;
            if (type != null && t != type) continue;
            IssueFileRO ro = new IssueFileRO();
            ro.IssueFileStoreId = f.id;
            ro.FileByteSize = f.bytes.length;
            ro.FileExtension = f.extension;
            out.add(ro);
        }
        return out.toArray(new IssueFileRO[0]);
    }

    /** WB/MarkPostBoxAsRead: the reporter has seen the case handler's comments. */
    synchronized void markRead(Content.App app, long siteId, long countryId, String locker, String pin, String lang) {
        checkSite(app, siteId, countryId, lang);
        Case c = caseFor(app, locker, pin, lang);
        c.hasNewInfo = false;
        for (Comment m : c.comments) {
            if (!m.fromReporter) m.readByReporter = true;
        }
    }

    /** WB/PostCorrespondence: a reporter's comment; the same client identifier gives back the same comment. */
    synchronized long postCorrespondence(Content.App app, long siteId, long countryId, String locker, String pin,
                                         long correspondenceId, String proxyId, String identifier, String text,
                                         long nrOfFiles, String lang) {
        checkSite(app, siteId, countryId, lang);
        Case c = caseFor(app, locker, pin, lang);
        if (!c.confirmed) throw new BackendServer.Fail(content.text("CaseNotCreated", lang));
        if (c.correspondenceId != correspondenceId
                || (proxyId != null && !c.proxyIssueIdentifier.toString().equalsIgnoreCase(proxyId))) {
            throw new BackendServer.Fail(content.text("UnknownCase", lang));
        }
        Comment existing = identifier == null ? null : commentsByIdentifier.get(identifier);
        if (existing != null) {
            if (existing.owner != c) throw new BackendServer.Fail(content.text("UnknownComment", lang));
            return existing.id;
        }
        Comment m = newComment(c, true, text, identifier == null ? UUID.randomUUID().toString() : identifier);
        m.expectedFiles = nrOfFiles;
        return m.id;
    }

    private Comment newComment(Case c, boolean fromReporter, String text, String identifier) {
        Comment m = new Comment();
        m.id = nextCommentId++;
        m.identifier = identifier;
        m.owner = c;
        m.fromReporter = fromReporter;
        m.text = text == null ? "" : text;
        m.createdAt = new Date();
        m.sequence = ++sequence;
        c.comments.add(m);
        commentsById.put(m.id, m);
        commentsByIdentifier.put(m.identifier, m);
        return m;
    }

    /** Multipart upload of a comment file (WB/PostCorrespondenceFileAsync); fileType may be null (restart form). */
    synchronized void addCommentFile(Content.App app, long siteId, long countryId, String pin, long commentId, long number,
                                     String locker, String fileType, String fileName, String contentType, byte[] bytes,
                                     String lang) {
        checkSite(app, siteId, countryId, lang);
        Case c = caseFor(app, locker, pin, lang);
        Comment m = commentsById.get(commentId);
        if (m == null || m.owner != c || !m.fromReporter) throw new BackendServer.Fail(content.text("UnknownComment", lang));
        addFile(m.files, number, fileName, contentType, bytes, typeOf(fileType, fileName));
    }

    /** WB/ConfirmCommentCreated: does a comment with this client identifier exist on this site? */
    synchronized boolean confirmComment(Content.App app, long siteId, String identifier) {
        Comment m = identifier == null ? null : commentsByIdentifier.get(identifier);
        return m != null && m.owner.siteId == siteId && m.owner.appGuid.equalsIgnoreCase(app.appGuid);
    }

    /**
     * WB/GetCorrespondenceStatus: true if, for a known key, the case handler wrote a comment the
     * reporter has not read and that is newer than the last status check of that key. Unknown
     * keys (and the app's decoys) are passed over.
     */
    synchronized boolean correspondenceStatus(Content.App app, long siteId, long countryId, List<String> keys, String lang) {
        checkSite(app, siteId, countryId, lang);
        boolean news = false;
        for (String k : keys) {
            Case c = k == null ? null : byCorrespondenceKey.get(k);
            if (c == null || !c.appGuid.equalsIgnoreCase(app.appGuid)) continue;
            for (Comment m : c.comments) {
                news |= !m.fromReporter && !m.readByReporter && m.sequence > c.keyCheckedAt;
            }
            c.keyCheckedAt = sequence;
        }
        return news;
    }

    /** WB/ChangePin: every locker must open with the old PIN; then all are bound to the new one (same lockers). */
    synchronized String[] changePin(Content.App app, long siteId, long countryId, String oldPin, String newPin,
                                    List<String> lockers, String lang) {
        checkSite(app, siteId, countryId, lang);
        if (newPin == null || newPin.isEmpty()) throw new BackendServer.Fail(content.text("NoPin", lang));
        List<Case> found = new ArrayList<>();
        for (String l : lockers) found.add(caseFor(app, l, oldPin, lang));
        String newHash = hash(newPin);
        for (Case c : found) c.pinHash = newHash;
        return lockers.toArray(new String[0]);
    }

    /** A case's or comment's file, for the locker and PIN (download route). */
    synchronized StoredFile file(String locker, String pin, long fileId) {
        Case c = locker == null ? null : byLocker.get(locker);
        if (c == null) return null;
        if (pin == null || !hash(pin).equals(c.pinHash)) throw new SecurityException("wrong PIN");
        for (StoredFile f : c.files) if (f.id == fileId) return f;
        for (Comment m : c.comments) for (StoredFile f : m.files) if (f.id == fileId) return f;
        return null;
    }

    // ---------------------------------------------------------------- case handler side (public API)

    synchronized Case find(String lockerOrCaseId) {
        if (lockerOrCaseId == null) return null;
        Case c = byLocker.get(lockerOrCaseId);
        if (c != null) return c;
        for (Case x : cases) if (x.caseId.equalsIgnoreCase(lockerOrCaseId.trim())) return x;
        return null;
    }

    synchronized void addHandlerReply(String lockerOrCaseId, String text, String fileName, byte[] bytes) {
        Case c = find(lockerOrCaseId);
        if (c == null) throw new IllegalArgumentException("no case with locker or case id " + lockerOrCaseId);
        Comment m = newComment(c, false, text, UUID.randomUUID().toString());
        if (fileName != null && bytes != null) {
            addFile(m.files, 1, fileName, null, bytes, typeOf(null, fileName));
        }
        c.hasNewInfo = true;
        c.published = true;
    }

    synchronized List<Case> cases() {
        return Collections.unmodifiableList(new ArrayList<>(cases));
    }

    // ---------------------------------------------------------------- helpers

    /** Keeps the files in the order of their numbers (FileNumber), whatever the order their uploads finish in. */
    private void addFile(List<StoredFile> files, long number, String name, String contentType, byte[] bytes, TempFileType type) {
        for (StoredFile f : files) {
            if (f.name.equals(name) && Arrays.equals(f.bytes, bytes)) return;
        }
        StoredFile f = new StoredFile();
        f.id = nextFileId++;
        f.name = name;
        int dot = name.lastIndexOf('.');
        f.extension = dot >= 0 ? name.substring(dot).toLowerCase(Locale.ROOT) : "";
        String guessed = URLConnection.guessContentTypeFromName(name);
        f.contentType = contentType != null && !contentType.startsWith("application/octet-stream") ? contentType
                : guessed != null ? guessed : "application/octet-stream";
        f.type = type;
        f.bytes = bytes;
        f.number = number;
        int at = files.size();
        while (at > 0 && files.get(at - 1).number > number) at--;
        files.add(at, f);
    }

    /** From the URL's FileType segment; without it (a restarted comment upload) from the file name. */
    private static TempFileType typeOf(String fileType, String fileName) {
        if (fileType != null) {
            for (TempFileType t : TempFileType.values()) {
                if (t.name().equals(fileType)) return t;
            }
        }
        String n = fileName == null ? "" : fileName.toLowerCase(Locale.ROOT);
        if (n.matches(".*\\.(jpe?g|png|gif|webp|heic|bmp)$")) return TempFileType.Picture;
        if (n.matches(".*\\.(mp3|m4a|aac|wav|amr|ogg|3gp)$")) return TempFileType.Audio;
        if (n.matches(".*\\.(mp4|mov|mkv|webm|avi)$")) return TempFileType.Video;
        return TempFileType.File;
    }

    private String newLocker() {
        String l;
        do {
            l = UUID.randomUUID().toString().replace("-", "") + randomText(8);
        } while (byLocker.containsKey(l));
        return l;
    }

    private String randomText(int n) {
        StringBuilder sb = new StringBuilder(n);
        for (int i = 0; i < n; i++) sb.append(ALPHANUM.charAt(random.nextInt(ALPHANUM.length())));
        return sb.toString();
    }

    static String hash(String s) {
        return Json.sha256Hex(s.getBytes(StandardCharsets.UTF_8));
    }


    private static String displayDate(Date d) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(d);
    }

    /** Plain text as the HTML the app renders: escaped, line breaks as <br />. */
    static String html(String text) {
        if (text == null) return "";
        String s = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        return s.replace("\r\n", "\n").replace("\r", "\n").replace("\n", "<br />");
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
