package stubs.server;

import Objects.Enums.DispatchStatus;
import Services.Common.GetInitials.RO.ELEFolderRO;
import Services.Common.GetInitials.RO.MessageRO;
import Services.Common.GetInitials.RO.QuestionnaireRO;
import Services.ELE.CompleteMultipleChoiceStep.CompleteMultipleChoiceStepRO;
import Services.ELE.GetQuestionnaire.GetQuestionnaireRO;
import Services.ELE.GetQuestionnaire.RO.QuestionnaireStepMultipleChoiceItemRO;
import Services.ELE.GetQuestionnaire.RO.QuestionnaireStepMultipleChoiceRO;
import Services.ELE.GetQuestionnaire.RO.QuestionnaireStepRO;
import Services.ELE.SyncCacheQueue.IO.CacheQueueItemIO;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

/**
 * Training (ELE) progress per participant, kept in memory: which step each participant is on,
 * how far they came, their multiple-choice answers, whether they completed a training and whether
 * they read its reminders. GetInitials reports it back through {@link #folders}.
 */
final class TrainingStore {
    private static final long DAY = 24L * 3600 * 1000;

    private final Content content;
    /** Key: ELE customer id | participant identifier | questionnaire id. */
    private final Map<String, Progress> progress = new LinkedHashMap<>();

    /** One participant's progress in one training. */
    static final class Progress {
        int current;
        int furthest;
        boolean completed;
        Date completedDate;
        Date lastUpdated;
        boolean remindersRead;
        final Set<Long> answeredSteps = new HashSet<>();
        final Map<Long, Set<Long>> checkedItems = new HashMap<>();

        @Override
        public String toString() {
            return "current=" + current + " furthest=" + furthest + " completed=" + completed
                    + " answered=" + new TreeSet<>(answeredSteps) + " remindersRead=" + remindersRead;
        }
    }

    TrainingStore(Content content) {
        this.content = content;
    }

    synchronized void clear() {
        progress.clear();
    }

    private Progress progress(Content.App app, String participant, long questionnaireId) {
        return progress.computeIfAbsent(app.eleCustomerId + "|" + participant + "|" + questionnaireId, k -> new Progress());
    }

    private Progress existing(Content.App app, String participant, long questionnaireId) {
        return progress.get(app.eleCustomerId + "|" + participant + "|" + questionnaireId);
    }

    private Content.StepRef step(Content.App app, long stepId, String lang) {
        Content.StepRef ref = app.steps.get(stepId);
        if (ref == null) throw new BackendServer.Fail(content.text("UnknownStep", lang));
        return ref;
    }

    /** ELE/CompleteStep: the step is done, the participant is now on the next one. */
    synchronized void completeStep(Content.App app, String participant, long stepId, String lang) {
        Content.StepRef ref = step(app, stepId, lang);
        Progress p = progress(app, participant, ref.questionnaire.id);
        moveTo(p, ref.index + 1, ref.questionnaire.steps.size());
    }

    /** ELE/GoToPreviousStep: stepId is the step being left. */
    synchronized void previousStep(Content.App app, String participant, long stepId, String lang) {
        Content.StepRef ref = step(app, stepId, lang);
        Progress p = progress(app, participant, ref.questionnaire.id);
        p.current = Math.max(0, ref.index - 1);
        p.lastUpdated = now();
    }

    /** ELE/CompleteMultipleChoiceStep: grade all-or-nothing against the content's correct items. */
    synchronized CompleteMultipleChoiceStepRO completeMultipleChoice(Content.App app, String participant, long stepId,
                                                                     List<Long> selected, String lang) {
        Content.StepRef ref = step(app, stepId, lang);
        JsonNode mc = ref.node.path("QuestionnaireStepMultipleChoice");
        if (!mc.isObject()) throw new BackendServer.Fail(content.text("UnknownStep", lang));
        Set<Long> correct = new TreeSet<>();
        Set<Long> known = new TreeSet<>();
        for (JsonNode item : mc.path("QuestionnaireStepMultipleChoiceItemList")) {
            long id = item.path("QuestionnaireStepMultipleChoiceItemId").asLong();
            known.add(id);
            if (item.path("IsCorrectAnswer").asBoolean()) correct.add(id);
        }
        Set<Long> chosen = new TreeSet<>();
        if (selected != null) {
            for (Long id : selected) {
                if (id != null) chosen.add(id);
            }
        }
        if (!known.containsAll(chosen)) throw new BackendServer.Fail(content.text("UnknownStep", lang));
        boolean right = chosen.equals(correct);

        Progress p = progress(app, participant, ref.questionnaire.id);
        p.checkedItems.put(stepId, chosen);
        if (right) {
            p.answeredSteps.add(stepId);
            moveTo(p, ref.index + 1, ref.questionnaire.steps.size());
        } else {
            p.lastUpdated = now();
        }
        String qLang = questionnaireLanguage(app, ref.questionnaire, lang);
        CompleteMultipleChoiceStepRO ro = new CompleteMultipleChoiceStepRO();
        ro.IsCorrectAnswer = right;
        ro.ResultMessage = content.localizedText(mc.path(right ? "CorrectAnswerMessage" : "WrongAnswerMessage"),
                qLang, app.defaultLanguage);
        return Json.ok(ro);
    }

    /** ELE/SetRemindersAsRead: the reminders of that training are read; returns the new status. */
    synchronized DispatchStatus setRemindersRead(Content.App app, String participant, UUID identifier, String lang) {
        Content.Questionnaire q = identifier == null ? null : app.questionnairesByIdentifier.get(identifier);
        if (q == null) throw new BackendServer.Fail(content.text("UnknownTraining", lang));
        Progress p = progress(app, participant, q.id);
        p.remindersRead = true;
        return status(q, p);
    }

    /** ELE/SyncCacheQueue: the app's offline record of where the participant is; completion is kept once reached. */
    synchronized void sync(Content.App app, String participant, List<CacheQueueItemIO> items) {
        if (items == null) return;
        for (CacheQueueItemIO item : items) {
            if (item == null) continue;
            Content.Questionnaire q = app.questionnaires.get(item.QuestionnaireId);
            if (q == null) continue; // unknown trainings are passed over so the app's queue can clear
            Progress p = progress(app, participant, q.id);
            int last = q.steps.size() - 1;
            p.current = (int) Math.max(0, Math.min(item.CurrentStepIndex, last));
            p.furthest = (int) Math.max(p.furthest, Math.max(p.current, Math.min(item.FurthestStepIndex, last)));
            if (item.IsCompleted && !p.completed) {
                p.completed = true;
                p.completedDate = item.CompletedDate != null ? item.CompletedDate : now();
            }
            p.lastUpdated = now();
        }
    }

    /** The training part of GetInitials for this participant: every folder, its trainings split by completion. */
    synchronized List<ELEFolderRO> folders(Content.App app, String participant, String requestedLang, String base)
            throws JsonProcessingException {
        List<ELEFolderRO> result = new ArrayList<>();
        if (participant == null || participant.trim().isEmpty()) return result;
        String appLang = app.lang(requestedLang);
        for (JsonNode folder : app.node.path("TrainingFolders")) {
            ELEFolderRO f = new ELEFolderRO();
            f.FolderId = folder.path("FolderId").asLong();
            f.SortOrder = folder.path("SortOrder").asInt();
            f.FolderName = content.localizedText(folder.path("FolderName"), appLang, app.defaultLanguage);
            f.ActiveQuestionnaires = new ArrayList<>();
            f.CompletedQuestionnaires = new ArrayList<>();
            for (JsonNode qn : folder.path("Questionnaires")) {
                Content.Questionnaire q = app.questionnaires.get(qn.path("QuestionnaireId").asLong());
                Progress p = existing(app, participant, q.id);
                QuestionnaireRO ro = questionnaire(app, q, p, requestedLang, base);
                (p != null && p.completed ? f.CompletedQuestionnaires : f.ActiveQuestionnaires).add(ro);
            }
            result.add(f);
        }
        return result;
    }

    private QuestionnaireRO questionnaire(Content.App app, Content.Questionnaire q, Progress p, String requestedLang,
                                          String base) throws JsonProcessingException {
        String qLang = questionnaireLanguage(app, q, requestedLang);
        String appLang = app.lang(requestedLang);
        JsonNode n = app.localize(q.node, qLang, base);

        QuestionnaireRO ro = new QuestionnaireRO();
        ro.QuestionnaireId = q.id;
        ro.QuestionnaireIdentifier = q.identifier;
        ro.Headline = n.path("Headline").asText(null);
        ro.Description = n.path("Description").asText(null);
        ro.DeadlineDate = daysFromStart(q.node.path("DeadlineDays"));
        ro.OverDueDate = daysFromStart(q.node.path("OverDueDays"));
        if (ro.DeadlineDate != null) {
            ro.Deadline = content.text("DeadlineOn", qLang, new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(ro.DeadlineDate));
        }
        ro.IsTranslatedToRequestedLanguage = q.languages.contains(requestedLang);
        if (!ro.IsTranslatedToRequestedLanguage) {
            ro.NotTranslatedMessage = content.text("NotTranslated", appLang,
                    new Locale(qLang).getDisplayLanguage(new Locale(appLang)));
        }
        ro.LastUpdatedDate = p != null && p.lastUpdated != null ? p.lastUpdated : content.startedAt;
        ro.CompletedDate = p != null && p.completed ? p.completedDate : null;

        List<MessageRO> messages = new ArrayList<>();
        if (p == null || !p.remindersRead) {
            for (JsonNode r : n.path("Reminders")) {
                MessageRO m = new MessageRO();
                m.Text = r.path("Text").asText();
                m.Timestamp = new Date(content.startedAt.getTime() - r.path("DaysAgo").asLong() * DAY);
                messages.add(m);
            }
        }
        ro.Messages = messages.toArray(new MessageRO[0]);

        QuestionnaireStepRO[] steps = Json.MAPPER.treeToValue(n.path("QuestionnaireSteps"), QuestionnaireStepRO[].class);
        for (QuestionnaireStepRO s : steps) {
            QuestionnaireStepMultipleChoiceRO mc = s.QuestionnaireStepMultipleChoice;
            if (mc == null) continue;
            if (mc.QuestionnaireStepMultipleChoiceItemList == null) {
                mc.QuestionnaireStepMultipleChoiceItemList = new QuestionnaireStepMultipleChoiceItemRO[0];
            }
            mc.AlreadyAnswered = p != null && p.answeredSteps.contains(s.QuestionnaireStepId);
            Set<Long> checked = p == null ? null : p.checkedItems.get(s.QuestionnaireStepId);
            for (QuestionnaireStepMultipleChoiceItemRO item : mc.QuestionnaireStepMultipleChoiceItemList) {
                item.IsChecked = checked != null && checked.contains(item.QuestionnaireStepMultipleChoiceItemId);
            }
        }
        GetQuestionnaireRO gq = Json.ok(new GetQuestionnaireRO());
        gq.QuestionnaireSteps = steps;
        gq.QuestionnaireIsCompleted = p != null && p.completed;
        gq.CurrentQuestionnaireIndex = p == null ? 0 : Math.max(0, Math.min(p.current, steps.length - 1));
        ro.GetQuestionnaire = gq;
        ro.DispatchStatus = status(q, p);
        return ro;
    }

    /** The language a training is shown in: the one asked for if it has it, else the app's default, else its first. */
    private static String questionnaireLanguage(Content.App app, Content.Questionnaire q, String requested) {
        if (requested != null && q.languages.contains(requested)) return requested;
        return q.languages.contains(app.defaultLanguage) ? app.defaultLanguage : q.languages.get(0);
    }

    /** Green: completed; red: deadline passed or unread reminders; yellow pause: started; yellow play: not started. */
    private DispatchStatus status(Content.Questionnaire q, Progress p) {
        if (p != null && p.completed) return DispatchStatus.Green;
        Date deadline = daysFromStart(q.node.path("DeadlineDays"));
        boolean unreadReminders = q.node.path("Reminders").size() > 0 && (p == null || !p.remindersRead);
        if ((deadline != null && deadline.before(new Date())) || unreadReminders) return DispatchStatus.RedExclamation;
        if (p != null && (p.current > 0 || p.furthest > 0 || !p.answeredSteps.isEmpty())) return DispatchStatus.YellowPause;
        return DispatchStatus.YellowPlay;
    }

    private Date daysFromStart(JsonNode days) {
        return days.isNumber() ? new Date(content.startedAt.getTime() + days.asLong() * DAY) : null;
    }

    private static void moveTo(Progress p, int index, int stepCount) {
        p.current = Math.max(0, Math.min(index, stepCount - 1));
        p.furthest = Math.max(p.furthest, p.current);
        p.lastUpdated = now();
    }

    private static Date now() {
        return new Date(System.currentTimeMillis() / 1000 * 1000);
    }

    /** Progress of one participant, by questionnaire id, for the server's public API. */
    synchronized Map<Long, String> describe(Content.App app, String participant) {
        Map<Long, String> out = new LinkedHashMap<>();
        for (Long qid : app.questionnaires.keySet()) {
            Progress p = existing(app, participant, qid);
            if (p != null) out.put(qid, p.toString());
        }
        return out;
    }
}
