/*
 * Media kinds for a temporary file, with NA declared first.
 */
package Objects.Enums;

public enum TempFileType {
    NA,
    Audio,
    Video,
    Picture,
    File
}
