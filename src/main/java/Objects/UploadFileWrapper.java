/*
 * Mutable pair of a file name and a TempFileType, both null until their setters run.
 */
package Objects;

import Objects.Enums.TempFileType;

public class UploadFileWrapper {
    private String fileName;
    private TempFileType fileType;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public TempFileType getFileType() {
        return fileType;
    }

    public void setFileType(TempFileType fileType) {
        this.fileType = fileType;
    }
}
