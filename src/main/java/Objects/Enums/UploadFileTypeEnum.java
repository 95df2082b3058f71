/*
 * Four kinds of upload: video, sound clip, file or photo.
 */
package Objects.Enums;

public enum UploadFileTypeEnum {
    VIDEO,
    SOUNDCLIP,
    FILE,
    PHOTO
}
