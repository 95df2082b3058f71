/*
 * Hands a finished audio recording's file back to its host.
 */
package Interfaces;

import java.io.File;

public interface IRecordAudioFragmentCallbacks {
    void AudioFileRecorded(File file);
}
