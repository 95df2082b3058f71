package Logics;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class FileExifLogic {

    /**
     * Removes the EXIF (and XMP) metadata of a JPEG file in place: its APP1 segments, which hold
     * the location, device and time the photo was taken. Other files are left as they are.
     */
    public static void removeExifData(Context context, File file) {
        try {
            byte[] jpeg = new byte[(int) file.length()];
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                in.readFully(jpeg);
            }
            if (jpeg.length < 4 || (jpeg[0] & 0xFF) != 0xFF || (jpeg[1] & 0xFF) != 0xD8) {
                return;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream(jpeg.length);
            out.write(jpeg, 0, 2);
            int i = 2;
            // Segments before the image data: FF, marker, two length bytes that count themselves.
            while (i + 4 <= jpeg.length && (jpeg[i] & 0xFF) == 0xFF && (jpeg[i + 1] & 0xFF) != 0xDA) {
                int length = 2 + (((jpeg[i + 2] & 0xFF) << 8) | (jpeg[i + 3] & 0xFF));
                if ((jpeg[i + 1] & 0xFF) != 0xE1) {
                    out.write(jpeg, i, Math.min(length, jpeg.length - i));
                }
                i += length;
            }
            if (i < jpeg.length) {
                out.write(jpeg, i, jpeg.length - i);
            }
            try (FileOutputStream stream = new FileOutputStream(file)) {
                out.writeTo(stream);
            }
        } catch (Exception e) {
            LOG.logError(context, "Could not remove the EXIF data of [" + file + "]", e);
        }
    }
}
