package stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The server's content (stubs/server/content.json), read once at start and never changed.
 *
 * A text in the file may be a plain string or an object keyed by ISO 639-1 language code
 * ({"en": ..., "da": ...}); {@link #localize} picks the language asked for, else the app's default
 * language, and replaces {BASE} by the server's base address.
 */
final class Content {
    final Path mediaDir;
    /** Server start, to whole seconds: relative dates in the content (DeadlineDays...) count from here. */
    final Date startedAt;
    private final Map<String, App> apps = new LinkedHashMap<>();
    private final Map<String, JsonNode> audioByGuid = new HashMap<>();
    private final List<JsonNode> addresses = new ArrayList<>();
    private final JsonNode serverTexts;
    private final Set<String> languageCodes = new LinkedHashSet<>();

    Content(Path file, Path mediaDir) throws IOException {
        this.mediaDir = mediaDir;
        this.startedAt = new Date(System.currentTimeMillis() / 1000 * 1000);
        JsonNode root = Json.MAPPER.readTree(Files.readAllBytes(file));
        for (JsonNode a : root.path("Apps")) {
            App app = new App(a);
            apps.put(app.appGuid.toLowerCase(Locale.ROOT), app);
            languageCodes.addAll(app.languages);
        }
        for (JsonNode f : root.path("AudioFiles")) {
            audioByGuid.put(f.path("AudioFileGuid").asText().toLowerCase(Locale.ROOT), f);
        }
        root.path("DanishAddresses").forEach(addresses::add);
        serverTexts = root.path("ServerTexts");
        serverTexts.forEach(t -> t.fieldNames().forEachRemaining(languageCodes::add));
    }

    /** The app (tenant) with this AppGuid, or null. */
    App app(String appGuid) {
        return appGuid == null ? null : apps.get(appGuid.trim().toLowerCase(Locale.ROOT));
    }

    /** The first app of the content (the app's own APP_GUID in the shipped content), or null. */
    App firstApp() {
        return apps.isEmpty() ? null : apps.values().iterator().next();
    }

    /** Audio entry ({AudioFileGuid, File, ContentType}) for a GUID, or null. */
    JsonNode audio(String guid) {
        return guid == null ? null : audioByGuid.get(guid.toLowerCase(Locale.ROOT));
    }

    List<JsonNode> addresses() {
        return Collections.unmodifiableList(addresses);
    }

    /** A server message from ServerTexts in the given language (else English, else any), formatted with args. */
    String text(String key, String lang, Object... args) {
        JsonNode t = serverTexts.path(key);
        String pattern = pick(t, lang, "en");
        if (pattern == null) pattern = key;
        return args.length == 0 ? pattern : String.format(Locale.ROOT, pattern, args);
    }

    /** A deep copy of node with every localized text resolved to lang (fallback: fallbackLang) and {BASE} filled in. */
    JsonNode localize(JsonNode node, String lang, String fallbackLang, String base) {
        if (node == null || node.isMissingNode() || node.isNull()) return node;
        if (isLocalizedText(node)) {
            return TextNode.valueOf(pick(node, lang, fallbackLang).replace("{BASE}", base));
        }
        if (node.isTextual()) {
            return TextNode.valueOf(node.asText().replace("{BASE}", base));
        }
        if (node.isObject()) {
            ObjectNode copy = Json.MAPPER.createObjectNode();
            Iterator<Map.Entry<String, JsonNode>> it = node.fields();
            while (it.hasNext()) {
                Map.Entry<String, JsonNode> e = it.next();
                copy.set(e.getKey(), localize(e.getValue(), lang, fallbackLang, base));
            }
            return copy;
        }
        if (node.isArray()) {
            ArrayNode copy = Json.MAPPER.createArrayNode();
            node.forEach(n -> copy.add(localize(n, lang, fallbackLang, base)));
            return copy;
        }
        return node.deepCopy();
    }

    /** A text in the given language: a plain string as it is, else the lang entry, else fallback, else the first. */
    String localizedText(JsonNode node, String lang, String fallbackLang) {
        if (node == null || node.isNull() || node.isMissingNode()) return null;
        return node.isTextual() ? node.asText() : pick(node, lang, fallbackLang);
    }

    private boolean isLocalizedText(JsonNode node) {
        if (!node.isObject() || node.size() == 0) return false;
        Iterator<Map.Entry<String, JsonNode>> it = node.fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> e = it.next();
            if (!languageCodes.contains(e.getKey()) || !(e.getValue().isTextual() || e.getValue().isNull())) return false;
        }
        return true;
    }

    private static String pick(JsonNode t, String lang, String fallbackLang) {
        if (t == null || !t.isObject() || t.size() == 0) return null;
        if (lang != null && t.hasNonNull(lang)) return t.get(lang).asText();
        if (fallbackLang != null && t.hasNonNull(fallbackLang)) return t.get(fallbackLang).asText();
        for (JsonNode v : t) {
            if (!v.isNull()) return v.asText();
        }
        return null;
    }

    /** One tenant of the content, resolved by AppGuid. */
    final class App {
        final JsonNode node;
        final String appGuid;
        final List<String> languages = new ArrayList<>();
        final String defaultLanguage;
        final long eleCustomerId;
        final long wbSiteId;
        final Map<Long, JsonNode> countries = new LinkedHashMap<>();
        final Map<Long, JsonNode> forms = new LinkedHashMap<>();
        final Map<Long, Questionnaire> questionnaires = new LinkedHashMap<>();
        final Map<UUID, Questionnaire> questionnairesByIdentifier = new HashMap<>();
        final Map<Long, StepRef> steps = new HashMap<>();

        App(JsonNode a) {
            node = a;
            appGuid = a.path("AppGuid").asText();
            a.path("Languages").forEach(l -> languages.add(l.asText()));
            defaultLanguage = a.path("DefaultLanguage").asText(languages.isEmpty() ? "en" : languages.get(0));
            eleCustomerId = a.path("ServiceConfig").path("ELECustomerId").asLong();
            wbSiteId = a.path("ServiceConfig").path("WBSiteConfigurationId").asLong();
            a.path("Countries").forEach(c -> countries.put(c.path("CountryId").asLong(), c));
            a.path("EForms").forEach(f -> forms.put(f.path("EFormId").asLong(), f));
            for (JsonNode folder : a.path("TrainingFolders")) {
                for (JsonNode q : folder.path("Questionnaires")) {
                    Questionnaire qq = new Questionnaire(folder, q, this);
                    questionnaires.put(qq.id, qq);
                    questionnairesByIdentifier.put(qq.identifier, qq);
                    for (int i = 0; i < qq.steps.size(); i++) {
                        steps.put(qq.steps.get(i).path("QuestionnaireStepId").asLong(), new StepRef(qq, i, qq.steps.get(i)));
                    }
                }
            }
        }

        /** The language the content answers in: the one asked for if the app has it, else its default. */
        String lang(String requested) {
            return requested != null && languages.contains(requested) ? requested : defaultLanguage;
        }

        /** A form offered in this country (a form without "Countries" is offered everywhere). */
        boolean formOffered(JsonNode form, long countryId) {
            JsonNode cs = form.path("Countries");
            if (!cs.isArray()) return true;
            for (JsonNode c : cs) {
                if (c.asLong() == countryId) return true;
            }
            return false;
        }

        JsonNode localize(JsonNode n, String lang, String base) {
            return Content.this.localize(n, lang, defaultLanguage, base);
        }
    }

    static final class Questionnaire {
        final JsonNode folder;
        final JsonNode node;
        final long id;
        final UUID identifier;
        final List<JsonNode> steps = new ArrayList<>();
        final List<String> languages = new ArrayList<>();

        Questionnaire(JsonNode folder, JsonNode q, App app) {
            this.folder = folder;
            this.node = q;
            id = q.path("QuestionnaireId").asLong();
            identifier = UUID.fromString(q.path("QuestionnaireIdentifier").asText());
            q.path("QuestionnaireSteps").forEach(steps::add);
            q.path("Languages").forEach(l -> languages.add(l.asText()));
            if (languages.isEmpty()) languages.addAll(app.languages);
        }
    }

    static final class StepRef {
        final Questionnaire questionnaire;
        final int index;
        final JsonNode node;

        StepRef(Questionnaire questionnaire, int index, JsonNode node) {
            this.questionnaire = questionnaire;
            this.index = index;
            this.node = node;
        }
    }
}
