/*
 * One questionnaire with ids, dates, texts, translation state, a DispatchStatus, messages and an
 * embedded GetQuestionnaireRO.
 */
package Services.Common.GetInitials.RO;

import Objects.Enums.DispatchStatus;

import Services.ELE.GetQuestionnaire.GetQuestionnaireRO;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

public class QuestionnaireRO implements Serializable{
    public long QuestionnaireId;
    public UUID QuestionnaireIdentifier;
    public Date DeadlineDate;
    /**
     * Jackson reads and writes CompletedDate as text in the yyyy-MM-dd'T'HH:mm:ss pattern with no
     * offset in it; the other Date fields keep Jackson's default form.
     */
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss")
    public Date CompletedDate;
    public Date LastUpdatedDate;
    public String Headline;
    public String Description;
    public String Deadline;
    public Date OverDueDate;
    public boolean IsTranslatedToRequestedLanguage;
    public DispatchStatus DispatchStatus;
    public String NotTranslatedMessage;
    public MessageRO[] Messages;
    public GetQuestionnaireRO GetQuestionnaire;
}
