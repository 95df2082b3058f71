/*
 * Fixed set of three status values: finished, warning and in progress.
 */
package Objects.Enums;

public enum DashboardTrainingStatusEnum {
    FINISHED,
    WARNING,
    IN_PROGRESS
}
