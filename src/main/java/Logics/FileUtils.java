package Logics;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.util.Locale;

/**
 * File paths, sizes and names.
 */
public class FileUtils {

    /**
     * The file-system path of a file:// Uri, of a document the system's picker hands back (on the
     * device's storage, in Downloads or from the media providers), or of a content:// Uri whose
     * provider gives the path of its file (a media row); null when there is none.
     */
    public static String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            try {
                String authority = String.valueOf(uri.getAuthority());
                if (authority.equals("com.android.externalstorage.documents")) {
                    String[] document = DocumentsContract.getDocumentId(uri).split(":", 2);
                    return "primary".equalsIgnoreCase(document[0]) ? Environment.getExternalStorageDirectory() + "/" + document[1] : null;
                }
                if (authority.equals("com.android.providers.downloads.documents")) {
                    uri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(DocumentsContract.getDocumentId(uri)));
                } else if (authority.equals("com.android.providers.media.documents")) {
                    String[] document = DocumentsContract.getDocumentId(uri).split(":", 2);
                    Uri table = "image".equals(document[0]) ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                            : "video".equals(document[0]) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    uri = ContentUris.withAppendedId(table, Long.parseLong(document[1]));
                }
                try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                    }
                }
            } catch (Exception e) {
                LOG.logError(context, "getPath failed for [" + uri + "]", e);
            }
        }
        return null;
    }

    public static String getHumanReadableFileSize(long bytes) {
        return getHumanReadableFileSize(bytes, true, 2);
    }

    /**
     * E.g. 1234567 bytes gives "1.23 MB" with si (units of 1000) and 2 decimals, "1.18 MiB" without.
     */
    public static String getHumanReadableFileSize(long bytes, boolean si, int decimals) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String prefix = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format(Locale.US, "%." + decimals + "f %sB", bytes / Math.pow(unit, exp), prefix);
    }

    /**
     * The extension with its dot, e.g. ".mp3" for "narration.mp3"; "" when the name has none.
     */
    public static String getExtension(String fileName) {
        if (fileName == null) {
            return "";
        }
        int dot = fileName.lastIndexOf('.');
        return dot >= 0 && dot > fileName.lastIndexOf('/') ? fileName.substring(dot) : "";
    }
}
