/*
 * Four status values, each named by an icon colour or symbol; QuestionnaireRO carries one.
 */
package Objects.Enums;

public enum DispatchStatus {
    RedExclamation,
    YellowPlay,
    YellowPause,
    Green

}
