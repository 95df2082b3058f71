/*
 * First-run screen where the user picks a country before moving on to the dashboard. On every
 * resume it reads a completion flag from DataStore. If the flag is set, goToDashboard runs at
 * once; otherwise databindControls fetches a fresh app config behind a progress dialog, preselects
 * the first country and wires the picker and the continue button. goToDashboard stores the
 * selected country, if there is one, and saves the completion flag. Only when that save succeeds
 * does it start DashboardActivity and finish this screen.
 */
package com.velsafen.grundfoswhistleblowersystem.Settings;

import Interfaces.IAppConfigCallback;

import Logics.AppConfigLogic;
import Logics.DataStore;
import Logics.DataStoreFactory;
import Logics.LOG;
import Logics.PreferenceFactory;

import Objects.InitialSetupCompleteWrapper;

import Services.Common.GetAppConfig.GetAppConfigRO;
import Services.Common.GetAppConfig.RO.CountryRO;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListAdapter;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListItem;
import com.velsafen.grundfoswhistleblowersystem.BaseActivity;
import com.velsafen.grundfoswhistleblowersystem.Dashboard.DashboardActivity;
import com.velsafen.grundfoswhistleblowersystem.R;

import java.util.ArrayList;
import java.util.List;

public class InitialSetupActivity extends BaseActivity {

    private BaseActivity mActivity;
    private TextView mInitial_setup_headline;
    private Button mButton_continue;
    private RelativeLayout mCountrySelectorLayout;
    private TextView mTextviewSelectedCountry;
    private List<CountryRO> countriesRO;
    private ArrayList<CountryRO> mCountries;
    private CountryRO mSelectedCountry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_initial_setup);
        // Set here so that onResume, which runs after onCreate, can use it as the DataStore
        // context.
        mActivity = this;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // If reading the flag throws, the message is logged and isc stays the fresh wrapper
        // created here.
        InitialSetupCompleteWrapper isc = new InitialSetupCompleteWrapper();
        //get the InitialSetup Complete value
        try {
            DataStore<InitialSetupCompleteWrapper> ds = new DataStore<>(mActivity);
            isc = ds.getObject(getString(R.string.DATASTORE_INITIAL_SETUP_COMPLETED));
        } catch (Exception ex) {
            LOG.log(ex.getMessage());
        }


        //If the Value has been saved as true, then we know this is finished
        if (isc != null && isc.IsCompleted == true) {
            goToDashboard();
        } else {
            // Reached when nothing is stored (null) or the flag is false, so the setup controls
            // are bound.
            databindControls();
        }
    }

    private void databindControls() {
        //load the Control References
        mInitial_setup_headline = (TextView) findViewById(R.id.initial_setup_headline_1);
        // The logo content description string is inserted into the welcome headline template.
        mInitial_setup_headline.setText(String.format(getString(R.string.initial_setup_welcome_headline), getString(R.string.company_logo_content_description)));

        mButton_continue = (Button) findViewById(R.id.button_continue);
        mCountrySelectorLayout = (RelativeLayout) findViewById(R.id.country_selector_layout);
        mTextviewSelectedCountry = (TextView) findViewById(R.id.textview_selected_country);

        //Binding Controls

        //show the loading progress dialog...
        showProgressDialog(R.string.initial_setup_loading_text, false);
        //load the APPCONFIG.
        //Force FORCED any old cached version of the AppConfig
        AppConfigLogic.LoadAppConfig(mActivity, true, new IAppConfigCallback() {
            @Override
            public void OnComplete(GetAppConfigRO appConfig) {
                // The view updates inside this callback go through runOnUiThread, so they run on
                // the UI thread whichever thread delivers the config.
                countriesRO = appConfig.Countries.Countries;


                // Preselecting the first country means Continue can store a country without the
                // picker being opened. With an empty list, mSelectedCountry stays null and
                // goToDashboard skips storing a country.
                if (countriesRO.size() > 0) {
                    mSelectedCountry = countriesRO.get(0);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mTextviewSelectedCountry.setText(mSelectedCountry.Name);
                        }
                    });
                }

                //run on the UI thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The progress dialog is cleared whenever the config arrives, including
                        // when it has no countries.
                        clearProgressIndicators();
                    }
                });

            }
        });


        mCountrySelectorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCountryPicker();
            }
        });

        mButton_continue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PreferenceFactory.finishingFlag = false;
                goToDashboard();
            }
        });

    }

    private void goToDashboard() {
        try {
            // When no country has been chosen, no country is stored, but setup is still marked
            // complete.
            if (mSelectedCountry != null) {
                DataStoreFactory.setSelectedCountry(mActivity, mSelectedCountry);
            }
        } catch (Exception ex) {
            // A failure to store the country is logged together with the app GUID, and execution
            // continues to save the completion flag.
            LOG.logError(mActivity, "Could not set country or language - either country or language may not be set up on this site? AppGuid = [" + getString(R.string.APP_GUID) + "]", ex);
        }


        //Save the value to the DataStore that InitialSetup is Complete
        InitialSetupCompleteWrapper isc = new InitialSetupCompleteWrapper();
        isc.IsCompleted = true;
        try {
            DataStore<InitialSetupCompleteWrapper> ds = new DataStore<>(mActivity);
            ds.setObject(getString(R.string.DATASTORE_INITIAL_SETUP_COMPLETED), isc);

        } catch (Exception ex) {
            // If the completed flag cannot be saved, the error is logged, the dashboard is not
            // started and the user stays on this screen.
            LOG.logError(mActivity, "Could not save that the initial setup is completed", ex);
            return;
        }

        //start the dashboard
        Intent mainIntent = new Intent(mActivity, DashboardActivity.class);
        startActivity(mainIntent);
        // Finished, so Back from the dashboard leaves the app instead of reopening the dashboard.
        finish();
    }

    private void showCountryPicker() {
        //initialize new arraylist of countries
        mCountries = new ArrayList<>();
        // With zero or one country there is nothing to choose. For example, one country is
        // selected and the dashboard opens at once. With null or zero countries, an empty
        // CountryRO is selected and passed on.
        if (countriesRO == null || countriesRO.size() <= 1) {
            CountryRO country;
            if (countriesRO == null || countriesRO.size() == 0) {
                country = new CountryRO();
            } else {
                country = countriesRO.get(0);
            }
            mCountries.add(country);
            mSelectedCountry = mCountries.get(0);
            goToDashboard();
            return;
        } else {
            //add all the countries to our arraylist
            for (CountryRO country : countriesRO) {
                mCountries.add(country);
            }
        }

        // The index in the callback maps straight into mCountries, because the items below are
        // added in the same order.
        final MaterialSimpleListAdapter adapter = new MaterialSimpleListAdapter(
                new MaterialSimpleListAdapter.Callback() {
                    @Override
                    public void onMaterialListItemSelected(MaterialDialog dialog, int index, MaterialSimpleListItem item) {
                        mSelectedCountry = mCountries.get(index);
                        dialog.dismiss();

                        //set the selected country string in the UI
                        mTextviewSelectedCountry.setText(mSelectedCountry.Name);
                    }
                });

        for (CountryRO c : mCountries) {
            adapter.add(new MaterialSimpleListItem.Builder(mActivity)
                    .content(c.Name)
                    .build());
        }

        // The dialog is built and shown through runOnUiThread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new MaterialDialog.Builder(mActivity)
                        .title(R.string.country_selection)
                        .adapter(adapter, null)
                        .show();
            }
        });
    }
}
