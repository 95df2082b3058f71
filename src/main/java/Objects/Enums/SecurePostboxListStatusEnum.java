/*
 * Two status values, finished and warning, for a secure postbox list.
 */
package Objects.Enums;

public enum SecurePostboxListStatusEnum {
    FINISHED,
    WARNING
}
