/*
 * Stand-in (see UploadService): the texts of the status-bar notification shown for an upload.
 */
package net.gotev.uploadservice;

/**
 * Unset texts stay null here, whereas the library's config starts with default texts.
 */
public class UploadNotificationConfig {
    String title;
    String inProgressMessage;
    String completedMessage;
    String errorMessage;
    boolean autoClearOnSuccess;
    boolean clearOnAction;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setInProgressMessage(String message) {
        inProgressMessage = message;
    }

    public void setCompletedMessage(String message) {
        completedMessage = message;
    }

    public void setErrorMessage(String message) {
        errorMessage = message;
    }

    public void setAutoClearOnSuccess(boolean autoClear) {
        autoClearOnSuccess = autoClear;
    }

    public void setClearOnAction(boolean clear) {
        clearOnAction = clear;
    }
}
