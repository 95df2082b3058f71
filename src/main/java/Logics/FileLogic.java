/*
 * Maps an attachment's TempFileType to a localized name from the string resources.
 */
package Logics;

import Objects.Enums.TempFileType;

import android.content.Context;

import com.velsafen.grundfoswhistleblowersystem.R;

public class FileLogic {

    /**
     * The kind of an attached file in words, e.g. "Photo".
     */
    public static String getFileTypeName(Context context, TempFileType fileType) {
        // Audio, Video and Picture have names of their own. Every other type gets the generic file
        // name. A null fileType throws NullPointerException at the switch.
        switch (fileType) {
            case Audio:
                return context.getString(R.string.file_type_audio);
            case Video:
                return context.getString(R.string.file_type_video);
            case Picture:
                return context.getString(R.string.file_type_picture);
            default:
                return context.getString(R.string.file_type_file);
        }
    }
}
