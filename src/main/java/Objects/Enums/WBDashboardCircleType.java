/*
 * Three ways a dashboard circle can be drawn: title letter, overwrite letter or image.
 */
package Objects.Enums;

public enum WBDashboardCircleType {
    ShowFirstLetterOfTitle,
    ShowOverwriteLetter,
    ShowOverwriteCircleImage
}
