package com.velsafen.grundfoswhistleblowersystem.Settings;

import Interfaces.ProgressIndicatorInit;

import Logics.AppConfigSingleton;
import Logics.DataStore;
import Logics.DataStoreFactory;
import Logics.PreferenceFactory;
import Logics.RestCall;
import Logics.RestCallInit;
import Logics.RestResponse;

import Services.Common.GetAppConfig.RO.AvailableFeaturesRO;
import Services.WB.ChangePin.IO.ChangePinIO;
import Services.WB.ChangePin.IO.InformationLockerIO;
import Services.WB.ChangePin.RO.ChangePinRO;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.support.design.widget.Snackbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.prefs.MaterialEditTextPreference;
import com.afollestad.materialdialogs.prefs.MaterialListPreference;
import com.velsafen.grundfoswhistleblowersystem.R;

import java.util.ArrayList;
import java.util.List;

public class SettingsFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private SettingsActivity mActivity;
    private MaterialDialog mMaterialDialog;
    private CheckBoxPreference mGetNotificationsPreference;

    /**
     * Method to be executed when the user changes the country in the list of countries.
     */
    private Preference.OnPreferenceChangeListener countryPreferenceChanged = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // The list's entries and entry values are both the country names, so newValue is a
            // name and has to be mapped back to a country object before it is stored.
            DataStoreFactory.setSelectedCountry(mActivity, DataStoreFactory.getCountryByName(mActivity, newValue.toString()));
            return true;
        }
    };

    /**
     * Method to be executed when the user changes the identification text.
     */
    private Preference.OnPreferenceChangeListener identificationPreferenceChanged = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {

            // If the user tries to empty the identification text box
            if (TextUtils.isEmpty(newValue.toString().trim())) {

                // Clear the preference directly
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mActivity);
                SharedPreferences.Editor editor = sharedPref.edit();
                // Writing null here removes the identification key from the shared preferences,
                // because the rejected change below never persists anything itself.
                editor.putString(getString(R.string.SHARED_PREF_IDENTIFICATION), null);
                editor.apply();

                // Reject the change
                return false;
            }

            return true;
        }
    };

    /**
     * This method is called to create the settings fragment
     *
     * @param savedInstanceState Used to save the state of the view.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Make sure that we match the specific preferences
        addPreferencesFromResource(R.xml.preferences);

        // Get a single access to the activity hosting this fragment
        mActivity = (SettingsActivity) getActivity();

        // Find the country and user-id field
        MaterialListPreference countryPreference = (MaterialListPreference) getPreferenceScreen().findPreference(getString(R.string.SHARED_PREF_COUNTRY));
        // The stored country's name is selected here, which means it must appear among the names
        // that getCountryNames returns.
        countryPreference.setValue(DataStoreFactory.getSelectedCountry(mActivity).Name);
        PreferenceCategory userPreferenceCategory = (PreferenceCategory) getPreferenceScreen().findPreference(getString(R.string.SHARED_PREF_USER_CATEGORY));
        final MaterialEditTextPreference identificationPreference = (MaterialEditTextPreference) getPreferenceScreen().findPreference(getString(R.string.SHARED_PREF_IDENTIFICATION));
        final Preference changePinPreference = getPreferenceScreen().findPreference(getString(R.string.SHARED_PREF_CHANGE_PIN));
        PreferenceCategory systemPreferenceCategory = (PreferenceCategory) getPreferenceScreen().findPreference(getString(R.string.SHARED_PREF_SYSTEM_CATEGORY));
        final PreferenceCategory securePostBoxPreferenceCategory = (PreferenceCategory) getPreferenceScreen().findPreference(getString(R.string.SHARED_PREF_SECURE_POST_BOX_CATEGORY));
        mGetNotificationsPreference = (CheckBoxPreference) getPreferenceScreen().findPreference(getString(R.string.SHARED_PREF_GET_NOTIFICATIONS));

        /**
         * Store the change pin summary text as the value of the change pin preference
         */
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mActivity);
        SharedPreferences.Editor editor = sharedPref.edit();
        // The change pin entry is a plain preference that updatePreference handles, so its summary
        // is read from this key. Storing the summary text before the change listener is registered
        // and before onResume keeps it from showing "Default".
        editor.putString(getString(R.string.SHARED_PREF_CHANGE_PIN), getString(R.string.change_pin_summary));
        editor.apply();

        /**
         * Set the entries and the entry values for the country list box
         */
        List<String> CountryNameList = DataStoreFactory.getCountryNames(mActivity);
        // Entries and entry values come from the same list, so the value that reaches
        // countryPreferenceChanged is always a displayed name.
        countryPreference.setEntries(CountryNameList.toArray(new CharSequence[0]));
        countryPreference.setEntryValues(CountryNameList.toArray(new CharSequence[0]));

        // Set the country change callback
        countryPreference.setOnPreferenceChangeListener(countryPreferenceChanged);

        // Set the identification change callback to make it impossible to empty the identification text box
        identificationPreference.setOnPreferenceChangeListener(identificationPreferenceChanged);

        // Remove the secure post box settings if no information locker exists
        DataStore<String[]> store = new DataStore<>(mActivity);
        String[] informationLocker = store.getObject(getString(R.string.DATASTORE_INFORMATION_LOCKER));
        // Null and empty arrays are handled the same way: with no locker there is no PIN to change
        // and nothing to be notified about.
        if (informationLocker == null || informationLocker.length == 0) {

            // Remove the whole secure post box preference category and the notifications preference
            getPreferenceScreen().removePreference(securePostBoxPreferenceCategory);
            // The notifications checkbox sits in the system category, not the secure post box
            // category, so it has to be removed from that category separately.
            systemPreferenceCategory.removePreference(mGetNotificationsPreference);

        }
        else {

            /**
             * Add click information to the change pin button
             */
            changePinPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    showChangePinDialog();

                    // Returning false leaves the click unconsumed, so any default handling of the
                    // preference still runs after the dialog opens.
                    return false;
                }
            });
        }

        DataStore<AvailableFeaturesRO> availableFeaturesDataStore = new DataStore<>(mActivity);
        AvailableFeaturesRO availableFeaturesRO = availableFeaturesDataStore.getObject(getString(R.string.DATASTORE_AVAILABLE_FEATURES));
        // The user category is removed only when the features object exists and says the feature
        // is off. When nothing is stored, the category stays visible.
        if (availableFeaturesRO != null && !availableFeaturesRO.ELEEnabled) {
            getPreferenceScreen().removePreference(userPreferenceCategory);
        }

        // Registered on every create and unregistered in onDestroy.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Set up a change pin dialog to show to the user and let him chose a new pincode
     */
    private void showChangePinDialog() {

        // Create view for the custom dialog
        LayoutInflater inflater = LayoutInflater.from(mActivity);
        View dialogView = inflater.inflate(R.layout.fragment_change_pin_dialog, null);
        final EditText oldPincodeEditText = (EditText) dialogView.findViewById(R.id.old_pincode_edittext);
        final EditText newPincodeEditText = (EditText) dialogView.findViewById(R.id.new_pincode_edittext);
        final EditText confirmNewPincodeEditText = (EditText) dialogView.findViewById(R.id.confirm_new_pincode_edittext);

        /**
         * Add listener to validate the new pincode when changing text
         */
        newPincodeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {

                // The length test uses max_pin_length as a lower bound: any PIN shorter than that
                // value shows the error. It only warns and does not block the positive button.
                if (newPincodeEditText.getText().length() < getActivity().getResources().getInteger(R.integer.max_pin_length)) {
                    newPincodeEditText.setError(String.format(getString(R.string.pin_code_length_error), getActivity().getResources().getInteger(R.integer.max_pin_length)));
                } else {
                    newPincodeEditText.setError(null);
                }

            }

        });

        /**
         * Add listener to check that the confirmation matches the new pincode when changing text
         */
        confirmNewPincodeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                if (newPincodeEditText.getText().toString().equals(confirmNewPincodeEditText.getText().toString())) {
                    confirmNewPincodeEditText.setError(null);
                } else {
                    confirmNewPincodeEditText.setError(getString(R.string.pin_codes_dont_match_error));
                }
            }

        });

        /**
         * Create the datastore to fetch the information lockers that are used here.
         * We keep the information lockers as we need them later to change the pincodes.
         */
        DataStore<String[]> store = new DataStore<>(mActivity);
        // This relies on onCreate having attached this dialog only when the locker array was
        // non-null and non-empty. A null array would make the loop below throw.
        String[] informationLockers = store.getObject(getString(R.string.DATASTORE_INFORMATION_LOCKER));
        final ArrayList<InformationLockerIO> informationLockerIOsList = new ArrayList<>();
        // Each locker string is wrapped in its own InformationLockerIO, so the server receives one
        // entry per stored locker and can change the PIN on all of them in a single call.
        for (String locker : informationLockers) {
            InformationLockerIO informationLockerIO = new InformationLockerIO();
            informationLockerIO.InformationLocker = locker;
            informationLockerIOsList.add(informationLockerIO);
        }

        /**
         * Create a Material Dialog to view to the user
         */
        mMaterialDialog = new MaterialDialog.Builder(mActivity)
                .customView(dialogView, false)
                .title(R.string.change_pin_dialog_title)
                .positiveText(R.string.change_pin_positive_button_text)
                .negativeText(R.string.cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {

                        // Make sure that all the fields are okay before we execute this
                        changePinClick(oldPincodeEditText, newPincodeEditText, confirmNewPincodeEditText, informationLockerIOsList);

                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .autoDismiss(false)
                .show();

        /**
         * Then we have set the view and need to make sure that the focus go into the old pincode edit text box
         */
        oldPincodeEditText.requestFocus();

        /**
         * Then we simulate a tap near the right edge of the old pincode box. This is done with a slight delay to make sure that the dialog is already visible
         */
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The touch is placed 5 px inside the right edge at y = 0. The 100 ms delay gives
                // the dialog time to lay out, so getWidth is not still 0.
                oldPincodeEditText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                        MotionEvent.ACTION_DOWN, oldPincodeEditText.getWidth() - 5, 0, 0));
                oldPincodeEditText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                        MotionEvent.ACTION_UP, oldPincodeEditText.getWidth() - 5, 0, 0));
            }
        }, 100);
    }

    /**
     * This method is executed when the change pin button has been clicked.
     * The server changes the pincodes for all the information lockers.
     */
    private void changePinClick(final EditText oldPincodeEditText, EditText newPincodeEditText, EditText confirmNewPincodeEditText, final ArrayList<InformationLockerIO> informationLockerIOsList) {

        /**
         * First of all we make sure that the confirmation matches the new pin code
         */
        if (!confirmNewPincodeEditText.getText().toString().equals(newPincodeEditText.getText().toString())) {
            confirmNewPincodeEditText.setError(getString(R.string.pin_codes_dont_match_error));
            confirmNewPincodeEditText.requestFocus();
            return;
        }

        // Prefix the pincodes with the device id
        ChangePinIO changePinIO = new ChangePinIO(AppConfigSingleton.getInstance(mActivity).getWBSiteConfigurationId(),
                getString(R.string.APP_GUID),
                PreferenceFactory.getSelectedLanguage(),
                DataStoreFactory.getSelectedCountry(mActivity).CountryId,
                mActivity.getDeviceId_2() + oldPincodeEditText.getText().toString(),
                mActivity.getDeviceId_2() + newPincodeEditText.getText().toString(),
                informationLockerIOsList.toArray(new InformationLockerIO[0]));

        // Create the call that need to be done
        RestCallInit init = new RestCallInit("WB/ChangePin", changePinIO, ChangePinRO.class);

        // Execute the call
        new RestCall<ChangePinIO, ChangePinRO>(new ProgressIndicatorInit() {
            @Override
            public void showProgressIndicators() {

                mActivity.showProgressDialog(getString(R.string.changing_pin_wait), false);

            }
        }, new RestResponse<ChangePinRO>() {
            @Override
            public void restCallDone(final String requestName, final ChangePinRO changePinRO) {

                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        DataStore<String[]> store = new DataStore<>(mActivity);

                        // Store the new information lockers
                        store.setObject(getString(R.string.DATASTORE_INFORMATION_LOCKER), changePinRO.InformationLockers);

                        // Make sure that we dismiss the view
                        mMaterialDialog.dismiss();

                        // The snackbar is attached to the activity's content view because the
                        // dialog is dismissed just before it is shown.
                        Snackbar snackbar = Snackbar.make(mActivity.findViewById(android.R.id.content), R.string.pin_changed_snackbar_text, Snackbar.LENGTH_LONG);
                        View sbView = snackbar.getView();
                        // The text color is forced to white, which depends on the support
                        // library's snackbar_text id existing inside the snackbar view.
                        TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
                        textView.setTextColor(Color.WHITE);
                        snackbar.show();
                    }
                });
            }

            @Override
            public void restCallError(final String requestName, final String errorString, ChangePinRO changePinRO) {

                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                            /**
                            * We have to tell the user whats going wrong
                            */
                        oldPincodeEditText.setText("");
                        oldPincodeEditText.setError(errorString);
                        oldPincodeEditText.requestFocus();

                    }
                });
            }
        }, mActivity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, init);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Show the current value in the settings screen
        for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
            Preference preference = getPreferenceScreen().getPreference(i);

            if (preference instanceof PreferenceGroup) {
                PreferenceGroup preferenceGroup = (PreferenceGroup) preference;
                for (int j = 0; j < preferenceGroup.getPreferenceCount(); j++) {
                    Preference singlePref = preferenceGroup.getPreference(j);
                    updatePreference(singlePref, singlePref.getKey());
                }
            } else {
                updatePreference(preference, preference.getKey());
            }
        }
    }

    @Override
    public void onDestroy() {
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {

        // findPreference returns null for keys without a preference on this screen, such as keys
        // for removed categories, and updatePreference ignores those.
        updatePreference(findPreference(key), key);
    }

    private void updatePreference(Preference preference, String key) {
        if (preference == null)
            return;
        if (preference instanceof ListPreference) {
            return;
        }
        if (preference instanceof SwitchPreference){
            return;
        }
        if (preference instanceof CheckBoxPreference) {
            return;
        }
        // Only plain preferences reach this line: list, switch and checkbox preferences return
        // early, so their summaries stay as set in the layout. A key with no stored string shows
        // the literal text "Default".
        preference.setSummary(getPreferenceManager().getSharedPreferences().getString(key, "Default"));
    }
}
