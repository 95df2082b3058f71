/*
 * Shows a dialog with a microphone button that starts and stops an audio recording. On the first
 * tap it asks for the record-audio and storage permissions on API 23 and later; on older versions
 * it starts at once. A background AsyncTask then sets up a MediaRecorder that writes AAC audio in
 * an MPEG-4 container to a temp file in the app's cache directory. On the next tap the recorder is
 * stopped, the file goes to the host activity through IRecordAudioFragmentCallbacks, and the
 * dialog closes. getNewDialog must run first because it sets the static activity that the static
 * helpers use. The UI thread and the background task both read and write mMediaRecorder and
 * mRecordingFile.
 */
package com.velsafen.grundfoswhistleblowersystem.WB;

import Interfaces.IRecordAudioFragmentCallbacks;

import Logics.LOG;
import Logics.PermissionsLogic;
import Logics.ViewLogic;

import android.app.Activity;
import android.content.DialogInterface;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.velsafen.grundfoswhistleblowersystem.R;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RecordAudioFragment
{
    private static String TAG;
    private LinearLayout mRecord_audio_record_layout;
    private TextView mRecord_audio_headline;
    private TextView mRecord_audio_subtext;
    /**
     * Static, so all instances share it and each getNewDialog call replaces it; getRecordingFile
     * and makeToast are static and read it.
     */
    private static Activity mActivity;
    private View mView;
    private MediaRecorder mMediaRecorder;
    /**
     * Set to true only in initializeRecording, so every later tap goes to the stop branch.
     */
    private boolean mIsRecording;
    private String mFileName;
    private MaterialDialog materialDialog;
    private RecordingWrapper mRecordingWrapper;
    /**
     * Makes the stop branch run only once; taps after that do nothing.
     */
    private boolean mIsStopped = false;
    private RelativeLayout recordAudioBaseLayout;
    /**
     * Written by the background task and by its failure path, and read by the click handler on the
     * UI thread.
     */
    protected File mRecordingFile;

    /**
     * Inflates the view, wires the record button and builds the dialog. The host activity must
     * implement IRecordAudioFragmentCallbacks: the cast below is inside the try, so a host that
     * does not implement it only gets the error logged and the dialog closed.
     */
    public MaterialDialog getNewDialog(Activity activity)
    {
        // Assigns the static field through this, so it affects every instance.
        this.mActivity = activity;

        // A null root means the layout's own root parameters are ignored; the view is handed to
        // the dialog as its custom view.
        mView = LayoutInflater.from(activity).inflate(R.layout.fragment_record_audio, null);

        mRecord_audio_record_layout = (LinearLayout) mView.findViewById(R.id.record_audio_record_layout);
        recordAudioBaseLayout = (RelativeLayout) mView.findViewById(R.id.record_audio_base_layout);
        mRecord_audio_headline = (TextView) mView.findViewById(R.id.record_audio_headline);
        mRecord_audio_subtext = (TextView) mView.findViewById(R.id.record_audio_subtext);

        mRecord_audio_record_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mIsRecording) {
                    // From API 23 (M) the permissions must be granted at runtime before recording
                    // can start.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestRecordAudioPermissions();
                    } else
                    {
                        initializeRecording();
                    }
                } else {
                    if (!mIsStopped) {
                        // The recorder is stopped before the file is checked, so the MPEG-4 data
                        // is finished before the file is handed on.
                        tryStopMediaRecorder();
                        mIsStopped = true;
                        try {
                            // mRecordingFile stays null if the background task has not reached
                            // getRecordingFile yet, or if creating the temp file failed, and is
                            // cleared if the recorder failed to start.
                            if (mRecordingFile == null) {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        makeToast(mActivity.getString(R.string.recording_file_did_not_exist));
                                    }
                                });
                                // Dismissing also fires the dismiss listener; the recorder field
                                // is already null after the stop, so that second stop attempt
                                // returns at once.
                                materialDialog.dismiss();
                                return;
                            }
                            File file = mRecordingFile;
                            LOG.log("onClick: file = [" + file.getAbsolutePath() + "]");
                            // The file is created empty before recording starts; a recorder that
                            // failed to start has cleared mRecordingFile above.
                            if (file.exists()) {
                                IRecordAudioFragmentCallbacks recordAudioFragmentCallbacks = (IRecordAudioFragmentCallbacks) mActivity;
                                recordAudioFragmentCallbacks.AudioFileRecorded(file);
                            } else {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        makeToast(mActivity.getString(R.string.recording_file_did_not_exist));
                                    }
                                });
                            }
                        } catch (Exception ex) {
                            LOG.logError(mActivity, ex.getMessage(), ex);
                        }
                        // Runs after the file has been delivered, or after an error was logged;
                        // the dismiss listener again finds no recorder to stop.
                        materialDialog.dismiss();
                    }
                }
            }
        });

        materialDialog = buildDialog();
        return materialDialog;
    }

    /**
     * The dismiss listener covers every way of closing, including closing without a second tap, so
     * a running recorder is not left open.
     */
    private MaterialDialog buildDialog()
    {
        return new MaterialDialog.Builder(mActivity)
                .customView(mView, false)
                .dismissListener(new DialogInterface.OnDismissListener() {
                                     @Override
                                     public void onDismiss(DialogInterface dialog)
                                     {
                                         //If the user just closed the dialog, try to stop the media recorder to free up resources
                                         tryStopMediaRecorder();
                                     }
                                 }
                )
                .build();
    }

    /**
     * The retry callback calls this method again, so the request repeats each time retry is
     * chosen. Recording starts only from allPermissionsGranted.
     */
    private void requestRecordAudioPermissions()
    {
        PermissionsLogic.requestPermissions(mActivity, recordAudioBaseLayout,
                mActivity.getString(R.string.recording_permission_denied),
                mActivity.getString(R.string.recording_permission_rationale),
                new PermissionsLogic.OnPermissionRequestCallback()
                {
                    @Override public void allPermissionsGranted()
                    {
                        //If it did accept, start the actual recording
                        initializeRecording();
                    }

                    @Override public void snackBarRetryClicked()
                    {
                        //If it did not accept, ask again
                        requestRecordAudioPermissions();
                    }
                },
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.RECORD_AUDIO);
    }

    /**
     * The flag is set before the background task runs. A quick second tap can therefore reach the
     * stop branch while mMediaRecorder is still null or not yet started.
     */
    private void initializeRecording ()
    {
        mRecord_audio_headline.setText(R.string.record_audio_in_progress_text);
        mRecord_audio_subtext.setVisibility(View.VISIBLE);
        mIsRecording = true;

        mRecordingWrapper = new RecordingWrapper();
        // THREAD_POOL_EXECUTOR runs the task in parallel instead of queuing it behind other
        // AsyncTasks on the default serial executor.
        mRecordingWrapper.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        ViewLogic.setBackground(mRecord_audio_record_layout, ContextCompat.getDrawable(mActivity, R.drawable.microphone_circle_background_active));
    }

    /**
     * Builds the temp-file prefix from the current time, using a date pattern stored as a string
     * resource. createTempFile adds generated characters and ".mp4", and needs a prefix of at
     * least three characters. An IOException is logged and null is returned.
     */
    protected static File getRecordingFile ()
    {
        String timeStamp = new SimpleDateFormat(mActivity.getString(R.string.AUDIO_FILE_DATETIME_FORMAT)).format(new Date());
        File tempFile = null;
        try
        {
            tempFile = File.createTempFile( timeStamp, ".mp4", mActivity.getCacheDir());
            LOG.log("getRecordingFile() called");
        } catch(IOException ex) {
            LOG.logError(mActivity, "getRecordingFile failed:", ex);
        }
        return tempFile;
    }

    /**
     * Does nothing when there is no recorder. Otherwise the field is null on both the success path
     * and the failure path, so repeated calls are harmless.
     */
    private void tryStopMediaRecorder()
    {
        if (mMediaRecorder == null)
        {
            return;
        }

        LOG.log("ATTEMPTING TO STOP MEDIARECORDER");

        try
        {
            // stop() throws if the recorder never started or recorded no data; then reset is
            // skipped, and the recorder is released below.
            mMediaRecorder.stop();
            // reset returns the recorder to its initial state before release frees its native
            // resources.
            mMediaRecorder.reset();
            mMediaRecorder.release();
            mMediaRecorder = null;
        } catch (Exception e)
        {
            LOG.logError(mActivity, "MediaRecorder could not be stopped/reset/released", e);
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
    }

    /**
     * doInBackground sets up and starts the recorder off the UI thread; onPostExecute then runs on
     * the UI thread.
     */
    private class RecordingWrapper extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // A dialog closed while the recorder was starting (a quick second tap) found nothing
            // to stop, so the recorder is stopped now.
            if (!materialDialog.isShowing()) {
                tryStopMediaRecorder();
            }
        }

        @Override protected Void doInBackground(Void... params)
        {
            try {
                // Assigned at once, so a stop that runs during setup can find the recorder and
                // release it.
                mMediaRecorder = new MediaRecorder();
                try
                {
                    //First attempt to start the MediaRecorder with the DEFAULT source
                    mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
                }
                catch (Exception ex)
                {
                    //If that throws, switch back to MicSource
                    mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                }
                // MediaRecorder requires this order: audio source, output format, encoder, output
                // file, prepare, then start. For example, setting the encoder before the format
                // throws IllegalStateException.
                mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

                // If the temp file could not be created, the value is null and the
                // FileOutputStream constructor throws NullPointerException, which the catch below
                // handles.
                mRecordingFile = getRecordingFile();

                // The stream is closed once prepare has handed its descriptor to the recorder,
                // which keeps its own copy while it writes.
                FileOutputStream fos = new FileOutputStream(mRecordingFile);
                FileDescriptor fd = fos.getFD();
                mMediaRecorder.setOutputFile(fd);

                mMediaRecorder.prepare();
                fos.close();
                mMediaRecorder.start();
            } catch (Exception e) {
                // A failed start is logged, the empty file is not handed on, and the dialog closes
                // with a message.
                LOG.logError(mActivity, "COULD NOT START MEDIARECORDER: [" + e.getMessage() + "]", e);
                mRecordingFile = null;
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        makeToast(mActivity.getString(R.string.video_recording_start_error));
                        materialDialog.dismiss();
                    }
                });
            }
            return null;
        }
    }

    /**
     * Toasts must be shown on the UI thread, which is why the background task wraps its calls in
     * runOnUiThread.
     */
    protected static void makeToast(String text)
    {
        Toast.makeText(mActivity, text, Toast.LENGTH_SHORT).show();
    }
}
