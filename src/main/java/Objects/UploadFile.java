/*
 * Upload entry that can travel as Serializable or as Parcelable. The Parcel form writes path,
 * number, file and type name in that order, and the Parcel constructor reads them back in the same
 * order.
 */
package Objects;

import Objects.Enums.TempFileType;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.Serializable;

public class UploadFile implements Serializable, Parcelable {

    public String OriginalPath;
    public int FileNumber;
    public File File;
    public TempFileType FileType;

    public UploadFile()
    {

    }

    /**
     * Reads must stay in writeToParcel's order. FileType is restored from its enum name, and
     * valueOf throws on a name it does not know.
     */
    protected UploadFile(Parcel in) {
        OriginalPath = in.readString();
        FileNumber = in.readInt();
        File = (File)in.readSerializable();
        FileType = TempFileType.valueOf(in.readString());
    }

    public static final Creator<UploadFile> CREATOR = new Creator<UploadFile>() {
        @Override
        public UploadFile createFromParcel(Parcel in) {
            return new UploadFile(in);
        }

        @Override
        public UploadFile[] newArray(int size) {
            return new UploadFile[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(OriginalPath);
        parcel.writeInt(FileNumber);
        parcel.writeSerializable(File);
        // FileType must be non-null here, since name() is called on it.
        parcel.writeString(FileType.name());
    }
}
