package com.velsafen.grundfoswhistleblowersystem;

import Logics.ActiveActivitiesTracker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.velsafen.grundfoswhistleblowersystem.Settings.DevelopmentHelperActivity;
import com.velsafen.grundfoswhistleblowersystem.Settings.SettingsActivity;
import com.velsafen.grundfoswhistleblowersystem.receivers.UserPresentReceiver;

import java.util.UUID;

/**
 * Base of every screen: progress indicators, toasts, the device id put in front of PINs, the
 * settings menu items and the count of started screens.
 */
public class BaseActivity extends AppCompatActivity {

    @SuppressLint("StaticFieldLeak")
    private static Context mAppContext;
    private static Context sUserPresentReceiverContext;

    protected SwipeRefreshLayout mSwipeRefreshLayout;
    protected boolean lockRotation = true;
    private MaterialDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAppContext = getApplicationContext();
        if (sUserPresentReceiverContext != mAppContext) {
            // A manifest receiver no longer gets this implicit broadcast (targetSdk 26+), so the
            // new-message check is registered once for the application.
            sUserPresentReceiverContext = mAppContext;
            mAppContext.registerReceiver(new UserPresentReceiver(), new IntentFilter(Intent.ACTION_USER_PRESENT));
        }
        if (lockRotation) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActiveActivitiesTracker.activityStarted();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ActiveActivitiesTracker.activityStopped();
    }

    public static void makeToast(String text) {
        if (mAppContext != null) {
            Toast.makeText(mAppContext, text, Toast.LENGTH_LONG).show();
        }
    }

    public void showProgressDialog(int messageRes, boolean cancelable) {
        showProgressDialog(getString(messageRes), cancelable);
    }

    public void showProgressDialog(final String message, final boolean cancelable) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.setContent(message);
                    return;
                }
                mProgressDialog = new MaterialDialog.Builder(BaseActivity.this)
                        .content(message)
                        .progress(true, 0)
                        .cancelable(cancelable)
                        .show();
            }
        });
    }

    /**
     * Safe from any thread: the work is posted to the UI thread.
     */
    public void clearProgressIndicators() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                if (mSwipeRefreshLayout != null) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        });
    }

    /**
     * An id made once on this device and kept in the preferences, so every PIN sent keeps the
     * same prefix across launches.
     */
    public String getDeviceId_2() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String id = prefs.getString("DEVICE_ID_2", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("DEVICE_ID_2", id).apply();
        }
        return id;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        } else if (id == R.id.action_development_helper) {
            startActivity(new Intent(this, DevelopmentHelperActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
