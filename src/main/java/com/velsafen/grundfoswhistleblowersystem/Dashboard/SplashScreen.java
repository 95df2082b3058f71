/*
 * Shows the splash layout once per process, then starts InitialSetupActivity after a configurable
 * delay and finishes itself. A static flag records that first showing. Any later creation in the
 * same process skips the layout and forwards to the setup screen at once, reordering an existing
 * instance to the front. Destroying the screen cancels a pending forward.
 */
package com.velsafen.grundfoswhistleblowersystem.Dashboard;

import Logics.LOG;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.velsafen.grundfoswhistleblowersystem.BaseActivity;
import com.velsafen.grundfoswhistleblowersystem.R;
import com.velsafen.grundfoswhistleblowersystem.Settings.InitialSetupActivity;

public class SplashScreen extends BaseActivity {

    private BaseActivity mActivity;
    /**
     * Static, so it survives activity recreation and stays true until the process ends.
     */
    private static boolean splashScreenLoaded = false;
    /** Runs the first delay; its pending launch is cancelled when this screen is destroyed. */
    private final Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = this;

        if(!splashScreenLoaded) {
            setContentView(R.layout.activity_splash_screen);

            // Fallback used when the resource text does not parse as a double.
            double seconds = 1.48767;
            try {
                seconds = Double.parseDouble(getString(R.string.splash_screen_timer_in_seconds));
            } catch (Exception ex) {
                LOG.logError(this, "SPLASH_SCREEN_TIMER WAS NOT A DOUBLE: [" + getString(R.string.splash_screen_timer_in_seconds) + "]", ex);
            }

            // The cast truncates: a resource value of "2.5" gives 2500 ms, and the fallback
            // 1.48767 gives 1487 ms.
            int ms_timer = (int) (1000 * seconds);

            mHandler.postDelayed(new Runnable() {

                /*
                 * Showing splash screen with a timer.
                 */

                @Override
                public void run() {
                    // This method will be executed once the timer is over
                    // Start the initial setup activity
                    Intent i = new Intent(mActivity, InitialSetupActivity.class);
                    startActivity(i);

                    // close this activity
                    finish();
                }
            }, ms_timer);

            // Set as soon as the timer is scheduled, so a recreation before it fires takes the
            // immediate-forward branch.
            splashScreenLoaded = true;
        }
        else
        {
            Intent i = new Intent(mActivity, InitialSetupActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            startActivity(i);

            // close this activity
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Drops the pending launch, so a destroyed splash never starts the setup screen. The
        // static flag stays set.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
