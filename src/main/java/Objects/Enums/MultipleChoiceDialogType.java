/*
 * Two outcome kinds for a multiple-choice dialog: error or success.
 */
package Objects.Enums;

public enum MultipleChoiceDialogType {
    Error,
    Success
}
