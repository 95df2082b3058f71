/*
 * Builds and refreshes a dashboard with up to three kinds of section: a list of e-forms that each
 * start a form flow, one block per training folder listing its active questionnaires, and a FAQ
 * block, plus a PIN login into a secure postbox. On each resume it first fills the sections from
 * values cached in DataStore, then asks the service for app config and then for initial data, and
 * it rebuilds the sections only when the initial data comes back marked Updated. The
 * AvailableFeatures flags decide which sections appear, and their sort-order numbers, merged in
 * setDashboardItemsOrder from the fixed containers and the mTrainingViews map, decide the order.
 * Training and form choices reach the next screens through the TrainingDataHolder and
 * FormFlowDataHolder singletons, and the login passes its PIN and issues through
 * SecurePostboxSingleton. A user identification stored in shared preferences decides whether
 * trainings are listed or an input prompt is shown instead.
 */
package com.velsafen.grundfoswhistleblowersystem.Dashboard;

import DataHolders.FormFlowDataHolder;
import DataHolders.TrainingDataHolder;

import Interfaces.IAppConfigCallback;
import Interfaces.IGetInitialsCallback;
import Interfaces.ProgressIndicatorInit;

import Logics.AppConfigLogic;
import Logics.AppConfigSingleton;
import Logics.CorrespondenceStatusLogic;
import Logics.DataStore;
import Logics.DataStoreFactory;
import Logics.GetInitialsLogic;
import Logics.HtmlLogic;
import Logics.PreferenceFactory;
import Logics.RestCall;
import Logics.RestCallInit;
import Logics.RestResponse;
import Logics.ViewLogic;

import Objects.Enums.WBDashboardCircleType;
import Objects.SecurePostboxSingleton;

import Services.Common.GetAppConfig.GetAppConfigRO;
import Services.Common.GetAppConfig.RO.AvailableFeaturesRO;
import Services.Common.GetInitials.GetInitialsRO;
import Services.Common.GetInitials.RO.EFormRO;
import Services.Common.GetInitials.RO.ELEFolderRO;
import Services.Common.GetInitials.RO.FAQRO;
import Services.Common.GetInitials.RO.QuestionnaireRO;
import Services.WB.GetPostboxes.IO.GetPostboxesIO;
import Services.WB.GetPostboxes.IO.IssueIO;
import Services.WB.GetPostboxes.RO.GetPostboxesRO;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.velsafen.grundfoswhistleblowersystem.BaseActivity;
import com.velsafen.grundfoswhistleblowersystem.ELE.CompletedTrainingsActivity;
import com.velsafen.grundfoswhistleblowersystem.ELE.TrainingActivity;
import com.velsafen.grundfoswhistleblowersystem.ELE.TrainingMessagesActivity;
import com.velsafen.grundfoswhistleblowersystem.FAQ.InformationListActivity;
import com.velsafen.grundfoswhistleblowersystem.R;
import com.velsafen.grundfoswhistleblowersystem.WB.FirstFormControlActivity;
import com.velsafen.grundfoswhistleblowersystem.WB.SecurePostboxList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DashboardActivity extends BaseActivity {
    private BaseActivity mActivity;
    /**
     * Assigned in onCreateOptionsMenu and null until then, so setRefreshActionButtonState has to
     * check it before using it.
     */
    private Menu mActionBarMenu;
    private LinearLayout mLinearlayout_dashboard_whistleblowing;
    private RelativeLayout mDashboard_secure_post_box_link;
    private LinearLayout mLinearlayout_whistleblower_container;
    private LinearLayout mDashboard_faq_container;
    private RelativeLayout mDashboard_faq_read_more_link;

    private TextView mFaqHeader;
    private TextView mDashboard_faq_text;
    /**
     * Training folder blocks keyed by each folder's SortOrder. buildELEFolderViews fills it,
     * setDashboardItemsOrder reads it, and it is cleared before every rebuild so that views from
     * an earlier load are not ordered again.
     */
    private Map<Integer, View> mTrainingViews = new HashMap<Integer, View>();
    private Map<Long, View> mTrainingViewsToRemove;
    private LinearLayout mDashboard_features_root_view;
    /**
     * The login dialog currently open. success in callLoginService and a postbox reset in
     * doForgotPinClick both dismiss it, which is why it is kept in a field and not a local.
     */
    private MaterialDialog mLoginDialog;
    /**
     * Holds the latest text typed into the change-identification dialog in
     * showNoTrainingsAvailableIndicator. Its input callback writes it and its positive button
     * reads it.
     */
    private String newIdentification = "";
    /**
     * Locker strings read from DataStore. callLoginService turns each entry into one IssueIO, so
     * it is reloaded right before every login.
     */
    private String[] mInformationLockers;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // dataBindControls has to run after setContentView, because every findViewById inside it
        // resolves against this layout.
        setContentView(R.layout.activity_dashboard);
        mActivity = this;
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);

        setSupportActionBar(toolbar);
        dataBindControls();

        Bundle intentExtras = getIntent().getExtras();
        // With no extras, there are no snackbars to show and no login dialog to open, so onCreate
        // ends here.
        if (intentExtras==null){
            return;
        }

        // Each flag is a boolean extra whose key is a string resource. Bundle.getBoolean returns
        // false for a missing key, so an absent flag shows nothing.
        if (intentExtras.getBoolean(getString(R.string.INTENT_EXTRA_DISPLAY_LOGGED_OUT_TOAST))){
            Snackbar.make(findViewById(R.id.dashboard_root_view),
                    getString(R.string.logged_out_message),
                    Snackbar.LENGTH_LONG).show();
        }

        if (intentExtras.getBoolean(getString(R.string.INTENT_EXTRA_DISPLAY_COMPLETED_TRAINING_SNACKBAR))){
            Snackbar.make(findViewById(R.id.dashboard_root_view),
                    R.string.training_completed_snackbar_text,
                    Snackbar.LENGTH_LONG).show();
        }

        // Lets the caller open the secure postbox login right away. The dialog is built on top of
        // the views bound above.
        if (intentExtras.getBoolean(getString(R.string.INTENT_EXTRA_SHOW_SECURE_POSTBOX_LOGIN_DIALOG))){
            showLoginDialog();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        // Cached content is drawn synchronously first, and then the network reload is queued. The
        // user sees the last known dashboard while fresh data loads.
        super.onResume();
        loadInformationLockers();
        checkCorrespondenceStatus();
        tryLoadDashboardItemsAndPopulate();
        // post queues the runnable on the view's message queue, so the spinner and the service
        // call run after this onResume pass has finished. forceUpdate is false here, so
        // AppConfigLogic may reuse the config it already has.
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(true);
                loadDashboardItemsFromService(false);
            }
        });
    }

    /**
     * Pulls correspondence status only when the notifications preference is on, and the preference
     * counts as on when it is unset. Any exception from the pull is caught and dropped, so the
     * rest of onResume still runs.
     */
    private void checkCorrespondenceStatus() {
        boolean mayPull = PreferenceFactory.getBooleanPreference(R.string.SHARED_PREF_GET_NOTIFICATIONS, mActivity, true);
        if (!mayPull){
            return;
        }
        try
        {
            CorrespondenceStatusLogic.pullCorrespondenceStatus(mActivity);
        }
        catch(Exception ex)
        {
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mActionBarMenu = menu;
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.dashboard_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuId = item.getItemId();
        switch(menuId){
            // The menu refresh passes forceUpdate true, unlike the automatic load in onResume. The
            // spinner is switched on before the load starts.
            case R.id.action_refresh_dashboard:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mSwipeRefreshLayout.setRefreshing(true);
                        loadDashboardItemsFromService(true);
                    }
                });
                return true;
            default: return super.onOptionsItemSelected(item);

        }
    }

    /**
     * Looks up every view field used later and wires the three user entry points: pull-to-refresh,
     * the secure postbox link and the FAQ read-more link.
     */
    private void dataBindControls() {
        mLinearlayout_dashboard_whistleblowing = (LinearLayout) findViewById(R.id.linearlayout_dashboard_whistleblowing);
        mDashboard_secure_post_box_link = (RelativeLayout) findViewById(R.id.dashboard_secure_post_box_link);
        mLinearlayout_whistleblower_container = (LinearLayout) findViewById(R.id.linearlayout_whistleblower_container);
        mDashboard_faq_container = (LinearLayout) findViewById(R.id.dashboard_faq_container);
        mDashboard_faq_read_more_link = (RelativeLayout) findViewById(R.id.dashboard_faq_read_more_link);
        mDashboard_features_root_view = (LinearLayout) findViewById(R.id.dashboard_features_root_view);
        mFaqHeader = (TextView) findViewById(R.id.faq_header);
        mDashboard_faq_text = (TextView) findViewById(R.id.dashboard_faq_text);

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        // Pull-to-refresh always forces a config reload. The swipe layout itself has already
        // turned its spinner on before onRefresh is called.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadDashboardItemsFromService(true);
            }
        });

        mDashboard_secure_post_box_link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLoginDialog();
            }
        });

        mDashboard_faq_read_more_link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mActivity, InformationListActivity.class);
                startActivity(intent);
            }
        });

        // Starts from an empty array and is then replaced by whatever DataStore holds under the
        // locker key.
        mInformationLockers = new String[0];
        loadInformationLockers();
    }

    /**
     * Builds the PIN login dialog. autoDismiss(false) keeps it open when the OK button is pressed,
     * so it closes only on cancel, on a successful login in callLoginService, or after a postbox
     * reset.
     */
    private void showLoginDialog() {
        mLoginDialog = new MaterialDialog.Builder(mActivity)
                .title(R.string.secure_box_login_dialog_title)
                .customView(R.layout.fragment_secure_box_login, false)
                .positiveText(R.string.secure_box_login_dialog_ok)
                .negativeText(R.string.secure_box_login_dialog_cancel)
                .neutralText(R.string.secure_box_login_dialog_forgot_pin)
                .autoDismiss(false)
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        doForgotPinClick();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // getCustomView is guarded because the PIN field is looked up inside it.
                        if (dialog.getCustomView()==null) return;

                        final EditText pincodeEditText = (EditText) dialog.getCustomView().findViewById(R.id.secure_box_login_dialog_pincode);
                        // The dialog and field are passed along so that the service callbacks can
                        // dismiss this dialog or set an error on this field.
                        callLoginService(pincodeEditText.getText().toString(), dialog, pincodeEditText);
                    }
                })
                .build();
        mLoginDialog.show();

        final EditText pinTextField = (EditText) mLoginDialog.getCustomView().findViewById(R.id.secure_box_login_dialog_pincode);

        // Focus alone does not open the soft keyboard here. The delayed runnable then sends a
        // synthetic down/up pair at x = width - 5, y = 0, just inside the field's right edge.
        pinTextField.requestFocus();
        // Simulate a tap on the pin field so the keyboard opens
        new Handler().postDelayed(new Runnable(){
            public void run() {
                pinTextField.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                        MotionEvent.ACTION_DOWN, pinTextField.getWidth() - 5, 0, 0));
                pinTextField.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                        MotionEvent.ACTION_UP, pinTextField.getWidth() - 5, 0, 0));
            }
        }, 100);
    }

    /**
     * Replaces mInformationLockers with the array stored under the locker key, whatever DataStore
     * returns for it.
     */
    private void loadInformationLockers() {
        DataStore<String[]> dataStore = new DataStore<>(mActivity);
        mInformationLockers = dataStore.getObject(getString(R.string.DATASTORE_INFORMATION_LOCKER));
    }

    /**
     * Two chained calls: app config first, and inside its completion the initials request. The
     * AvailableFeatures flags in appConfigRO then gate what is built from getInitialsRO. The
     * identification is read once, at the start, and used when the initials arrive.
     */
    public void loadDashboardItemsFromService(final boolean forceUpdate) {
        final String identification = PreferenceFactory.getStringPreference(R.string.SHARED_PREF_IDENTIFICATION, this);

        AppConfigLogic.LoadAppConfig(mActivity, forceUpdate, new IAppConfigCallback() {
            @Override
            public void OnComplete(final GetAppConfigRO appConfigRO) {
                // UI changes are wrapped in runOnUiThread, which runs them on the UI thread
                // whichever thread delivers the callback. This first pass only shows or hides the
                // form and FAQ containers by feature flag.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (appConfigRO.AvailableFeatures.WhistleblowerEnabled){
                            mLinearlayout_whistleblower_container.setVisibility(View.VISIBLE);
                        } else {
                            mLinearlayout_whistleblower_container.setVisibility(View.GONE);
                        }

                        if (appConfigRO.AvailableFeatures.FAQEnabled){
                            mDashboard_faq_container.setVisibility(View.VISIBLE);
                        } else {
                            mDashboard_faq_container.setVisibility(View.GONE);
                        }
                    }
                });

                // The progress callback turns the swipe spinner on, and both completion paths turn
                // the toolbar refresh action view off again.
                GetInitialsLogic.GetInitials(mActivity, new ProgressIndicatorInit() {
                    @Override
                    public void showProgressIndicators() {
                        mSwipeRefreshLayout.setRefreshing(true);
                    }
                }, new IGetInitialsCallback() {
                    @Override
                    public void onComplete(final GetInitialsRO getInitialsRO) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setRefreshActionButtonState(false);
                                // When the service reports nothing changed, the views built from
                                // cache in tryLoadDashboardItemsAndPopulate are left as they are.
                                if (getInitialsRO.Updated==false){
                                    return;
                                }

                                // The form container is shown only when the feature is enabled and
                                // at least one e-form came back. Otherwise it is hidden, even if
                                // it was shown from cache before.
                                if (appConfigRO.AvailableFeatures.WhistleblowerEnabled && getInitialsRO.WBInitials.EForms.length != 0) {
                                    addListItemsToWhistleblowing(getInitialsRO.WBInitials.EForms);
                                    mLinearlayout_whistleblower_container.setVisibility(View.VISIBLE);
                                } else {
                                    mLinearlayout_whistleblower_container.setVisibility(View.GONE);
                                }

                                mTrainingViews.clear();
                                boolean showNoTrainingsAvailable = false;
                                if (appConfigRO.AvailableFeatures.ELEEnabled){
                                    DataStore<AvailableFeaturesRO> dataStore = new DataStore<>(mActivity);
                                    AvailableFeaturesRO appConfig = dataStore.getObject(getString(R.string.DATASTORE_AVAILABLE_FEATURES));

                                    // A null or empty folder list sets a flag instead of drawing
                                    // at once. The placeholder is added only after ordering, so
                                    // that it lands at index 0.
                                    if (getInitialsRO.ELEInitials.QuestionnairesByFolder != null && getInitialsRO.ELEInitials.QuestionnairesByFolder.size() > 0) {
                                        buildELEFolderViews(getInitialsRO.ELEInitials.QuestionnairesByFolder, appConfig);
                                    } else {
                                        showNoTrainingsAvailable = true;
                                    }
                                }

                                if (appConfigRO.AvailableFeatures.FAQEnabled){
                                    buildFAQViews(getInitialsRO.FAQInitials.DashboardText, getInitialsRO.FAQInitials.FAQs);
                                }

                                // Re-sorts the root view using the service's sort orders now that
                                // the training views and FAQ content are up to date.
                                setDashboardItemsOrder(appConfigRO.AvailableFeatures);

                                if (appConfigRO.AvailableFeatures.ELEEnabled){
                                    // A missing identification takes precedence over the
                                    // no-trainings message, so only one of the two prompts is
                                    // added.
                                    if (TextUtils.isEmpty(identification)){
                                        showIdentificationEmptyIndicator();
                                    } else if (showNoTrainingsAvailable){
                                        showNoTrainingsAvailableIndicator(null, null);
                                    }
                                }
                            }
                        });
                    }

                    @Override
                    public void onError(String errorMessage) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setRefreshActionButtonState(false);
                                mLinearlayout_dashboard_whistleblowing.removeAllViews();
                                mLinearlayout_whistleblower_container.setVisibility(View.GONE);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Shows the FAQ dashboard text as HTML with clickable links when it is non-empty, and shows
     * the read-more link when at least one FAQ exists. The header is hidden only when both are
     * missing, for example when the text is "" and faQs is null.
     */
    private void buildFAQViews(String dashboardText, List<FAQRO> faQs) {
        if (TextUtils.isEmpty(dashboardText)==false){
            mDashboard_faq_text.setVisibility(View.VISIBLE);
            Spanned htmlFormattedText = HtmlLogic.GetTextAsHtml(dashboardText);
            mDashboard_faq_text.setText(htmlFormattedText);
            mDashboard_faq_text.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            mDashboard_faq_text.setVisibility(View.GONE);
        }

        if (faQs != null && faQs.size()>0){
            mDashboard_faq_read_more_link.setVisibility(View.VISIBLE);
        } else {
            mDashboard_faq_read_more_link.setVisibility(View.GONE);
        }

        if(TextUtils.isEmpty(dashboardText) && (faQs==null || faQs.size()==0)){
            mFaqHeader.setVisibility(View.GONE);
        }else {
            mFaqHeader.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Inflates one training block per folder without attaching it, because attachToRoot is false.
     * Each block is registered in mTrainingViews under the folder's SortOrder and reaches the
     * screen only through setDashboardItemsOrder.
     */
    private void buildELEFolderViews(List<ELEFolderRO> eleFolders, AvailableFeaturesRO systemFeatures) {
        for (final ELEFolderRO eleFolder : eleFolders) {
            View trainingsView = LayoutInflater.from(mActivity).inflate(R.layout.fragment_dashboard_training_view, mDashboard_features_root_view, false);
            setupTrainingItem(trainingsView, eleFolder);

            LinearLayout trainingsContainer = (LinearLayout) trainingsView.findViewById(R.id.linearlayout_dashboard_training);
            // An empty or null active list replaces the container's children with the no-trainings
            // item for this folder.
            if (eleFolder.ActiveQuestionnaires == null || eleFolder.ActiveQuestionnaires.size()==0){
                showNoTrainingsAvailableIndicator(trainingsContainer, eleFolder);
            }

            RelativeLayout completedTrainingsLink = (RelativeLayout) trainingsView.findViewById(R.id.dashboard_show_completed_layout);
            if (eleFolder.CompletedQuestionnaires == null || eleFolder.CompletedQuestionnaires.size()==0){
                completedTrainingsLink.setVisibility(View.GONE);
            } else {
                completedTrainingsLink.setVisibility(View.VISIBLE);
            }
            // The key is the folder's SortOrder, so HashMap.put keeps one view per distinct
            // SortOrder.
            mTrainingViews.put(eleFolder.SortOrder, trainingsView);
        }

        setDashboardItemsOrder(systemFeatures);
    }

    /**
     * Rebuilds the root view in ascending sort order. With null features it returns before
     * removing anything, so the current order stays.
     */
    private void setDashboardItemsOrder(AvailableFeaturesRO systemFeatures) {
        if (systemFeatures==null){
            return;
        }

        // Every child is detached first. The fixed containers and older training views are then
        // free to be added again, because addView rejects a child that already has a parent.
        mDashboard_features_root_view.removeAllViews();
        Map<Integer, View> orderedItems = new HashMap<>();
        // Whistleblowing takes its slot first, so the FAQ and training entries have to avoid its
        // key.
        orderedItems.put(systemFeatures.WhistleblowerSortOrder, mLinearlayout_whistleblower_container);

        // A tie with whistleblowing moves FAQ one slot up. For example, both at 1 gives
        // whistleblowing 1 and FAQ 2. The new key cannot clash, because only one entry exists yet.
        if (orderedItems.containsKey(systemFeatures.FAQSortOrder)){
            orderedItems.put(systemFeatures.FAQSortOrder + 1, mDashboard_faq_container);
        } else {
            orderedItems.put(systemFeatures.FAQSortOrder, mDashboard_faq_container);
        }

        for(Map.Entry<Integer, View> trainingViewEntry : mTrainingViews.entrySet()){
            // A training folder whose SortOrder is already taken moves to the next free integer.
            // For example, with keys 1 and 2 taken, folder order 1 goes to 3. Earlier entries keep
            // their place.
            if (orderedItems.containsKey(trainingViewEntry.getKey())){
                orderedItems.put(getNextAvailableKey(trainingViewEntry.getKey(), orderedItems), trainingViewEntry.getValue());
            } else {
                orderedItems.put(trainingViewEntry.getKey(), trainingViewEntry.getValue());
            }
        }

        // TreeMap iterates its keys in ascending order, so views are added from the lowest sort
        // order to the highest. HashMap alone gives no order.
        TreeMap<Integer,View> treeMap = new TreeMap<>(orderedItems);
        for (View finalOrderedView : treeMap.values()) {
            mDashboard_features_root_view.addView(finalOrderedView);
        }
    }

    /**
     * Recursively checks key+1, key+2 and so on until one is not in the map. For example, key 4
     * with 5 and 6 present returns 7.
     */
    private int getNextAvailableKey(int key, Map<Integer, View> map){
        int newKey = key + 1;
        if (!map.containsKey(newKey)){
            return newKey;
        } else {
            return getNextAvailableKey(newKey, map);
        }
    }

    /**
     * Fills one folder block: the completed-trainings link, the list of active questionnaires or
     * the no-trainings item, and the folder name as header.
     */
    private void setupTrainingItem(View trainingView, final ELEFolderRO eleFolder) {
        RelativeLayout completedTrainingsLink = (RelativeLayout) trainingView.findViewById(R.id.dashboard_show_completed_layout);
        LinearLayout trainingsContainer = (LinearLayout) trainingView.findViewById(R.id.linearlayout_dashboard_training);
        LinearLayout trainingElementsContainer = (LinearLayout) trainingView.findViewById(R.id.linearlayout_training_container);
        TextView trainingHeaderText = (TextView) trainingView.findViewById(R.id.training_header);

        completedTrainingsLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen folder is handed over through the TrainingDataHolder singleton, not
                // through the Intent, and it is set before the activity starts.
                TrainingDataHolder.instance().setELEFolder(eleFolder);
                Intent intent = new Intent(mActivity, CompletedTrainingsActivity.class);
                startActivity(intent);
            }
        });


        // Visibility depends on CompletedQuestionnaires alone: shown for one or more entries,
        // hidden for none.
        if (eleFolder.CompletedQuestionnaires.size()>0) {
            completedTrainingsLink.setVisibility(View.VISIBLE);
        } else {
            completedTrainingsLink.setVisibility(View.GONE);
        }

        if (eleFolder.ActiveQuestionnaires.size() == 0){
            showNoTrainingsAvailableIndicator(trainingsContainer, eleFolder);
        } else {
            addListItemsToTraining(eleFolder.ActiveQuestionnaires, eleFolder, trainingsContainer);
        }
        trainingHeaderText.setText(eleFolder.FolderName);
    }

    /**
     * Adds one row per questionnaire to the folder's container, in list order. Each row's click
     * first checks the overdue date and then hands off to handleShowTraining.
     */
    private void addListItemsToTraining(List<QuestionnaireRO> trainings, final ELEFolderRO eleFolderRO, LinearLayout trainingsContainer) {
        for (final QuestionnaireRO questionnaire : trainings) {
            View listItem = LayoutInflater
                    .from(mActivity)
                    .inflate(R.layout.list_item_dashboard_trainings, trainingsContainer, false);
            setTextOfTrainingListItem(listItem, questionnaire);

            RelativeLayout clicker = (RelativeLayout) listItem.findViewById(R.id.list_item_dashboard_trainings_clickable_view);
            clicker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Joda's DateTime constructor treats a null object as the current instant. A
                    // null OverDueDate therefore gives a time just after today, which is not
                    // before it, so no warning is shown.
                    DateTime today =  DateTime.now();
                    DateTime overdueDate = new DateTime(questionnaire.OverDueDate);

                    // Overdue trainings can still be opened, but only after the user confirms the
                    // warning. The early return stops the click from also opening the training
                    // directly.
                    if (overdueDate.isBefore(today)){
                        new MaterialDialog.Builder(mActivity)
                                .title(R.string.out_of_date_alertdialog_title)
                                .content(R.string.training_out_of_date_error)
                                .positiveText(R.string.training_out_of_date_dialog_continue)
                                .negativeText(R.string.training_not_translated_dialog_cancel_text)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        handleShowTraining(questionnaire, eleFolderRO);
                                    }
                                })
                                .show();
                        return;
                    }

                    handleShowTraining(questionnaire, eleFolderRO);
                }
            });

            trainingsContainer.addView(listItem);
        }
    }

    /**
     * A translated questionnaire opens at once. Otherwise the service-supplied
     * NotTranslatedMessage is shown, and the training opens only on continue. An overdue and
     * untranslated training therefore asks twice.
     */
    private void handleShowTraining(final QuestionnaireRO questionnaire, final ELEFolderRO eleFolderRO) {
        if (questionnaire.IsTranslatedToRequestedLanguage){
            showTraining(questionnaire, eleFolderRO);
            return;
        }

        new MaterialDialog.Builder(mActivity)
                .title(R.string.training_not_translated_dialog_title)
                .content(questionnaire.NotTranslatedMessage)
                .positiveText(R.string.training_not_translated_dialog_continue_text)
                .negativeText(R.string.training_not_translated_dialog_cancel_text)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        showTraining(questionnaire,eleFolderRO);
                    }
                })
                .show();
    }

    /**
     * Stores the questionnaire and folder in TrainingDataHolder, then opens the messages screen
     * when the questionnaire has any messages, or the training screen directly when it has none.
     */
    private void showTraining(QuestionnaireRO questionnaire, ELEFolderRO eleFolderRO) {
        TrainingDataHolder.instance().setQuestionnaire(questionnaire);
        TrainingDataHolder.instance().setELEFolder(eleFolderRO);
        Intent intent;
        if (questionnaire.Messages.length > 0){
            intent = new Intent(mActivity, TrainingMessagesActivity.class);
        } else {
            intent = new Intent(mActivity, TrainingActivity.class);
        }
        startActivity(intent);
        return;
    }

    /**
     * Fills one training row: message badge, headline, description, a deadline line whose text and
     * colour depend on how fresh LastUpdatedDate is, and a status circle chosen by DispatchStatus.
     */
    private void setTextOfTrainingListItem(View listItem, QuestionnaireRO questionnaire) {
        TextView listItemHeadline = (TextView) listItem.findViewById(R.id.list_item_dashboard_trainings_headline);
        TextView listItemText = (TextView) listItem.findViewById(R.id.list_item_dashboard_trainings_text);
        TextView listItemDeadlineText = (TextView) listItem.findViewById(R.id.list_item_dashboard_trainings_deadline);
        TextView listItemStatusCircle = (TextView) listItem.findViewById(R.id.list_item_dashboard_trainings_circle);
        TextView listItemMessageBadge = (TextView) listItem.findViewById(R.id.list_item_dashboard_trainings_badge);
        RelativeLayout listItemRootView = (RelativeLayout) listItem.findViewById(R.id.list_item_dashboard_trainings_root_view);

        // The badge is made visible only here, and counts above nine are capped. For example, 3
        // messages shows "3" and 12 shows "9+".
        if (questionnaire.Messages.length > 0){
            listItemMessageBadge.setVisibility(View.VISIBLE);
            if (questionnaire.Messages.length > 9) {
                listItemMessageBadge.setText("9+");
            } else {
                listItemMessageBadge.setText(Integer.toString(questionnaire.Messages.length));
            }
        }

        listItemHeadline.setText(questionnaire.Headline);
        listItemText.setText(questionnaire.Description);

        DateTime now = DateTime.now();
        // A null LastUpdatedDate also becomes now, under the same Joda null rule, so it never
        // counts as stale.
        DateTime lastUpdatedDate = new DateTime(questionnaire.LastUpdatedDate);
        // Stale means last updated more than one day ago, and the warning also needs an
        // OverDueDate. The day count is rounded up by one. For example, 3 days and 2 hours ago
        // gives daysBetween 3 and shows 4.
        if(lastUpdatedDate.plusDays(1).isBefore(now) && questionnaire.OverDueDate!=null ) {
            listItemDeadlineText.setTextColor(ContextCompat.getColor(this, R.color.overdue_date_text_color));
            int days = Days.daysBetween(lastUpdatedDate, now).getDays();
            days = days+1;
            listItemDeadlineText.setText(String.format(getString(R.string.training_not_updated_recently_error), Integer.toString(days)));
        } else {
            listItemDeadlineText.setTextColor(ContextCompat.getColor(this, R.color.secondary_text));

            // The service's preformatted Deadline string is used when there is no DeadlineDate or
            // when the data was updated within the last day. Only stale data with a DeadlineDate
            // and no OverDueDate reaches the formatted-date branch.
            if (questionnaire.DeadlineDate==null||lastUpdatedDate.plusDays(1).isBefore(now)==false) {
                listItemDeadlineText.setText(questionnaire.Deadline);
            } else {
                try {
                        // Formats as a long date in the device's default locale. If conversion or
                        // formatting throws, the raw toString of DeadlineDate is shown after the
                        // same prefix instead.
                        DateTimeFormatter dtf = DateTimeFormat.longDate().withLocale(Locale.getDefault());
                        listItemDeadlineText.setText(getString(R.string.deadline_prefix_text) + " " + dtf.print(new DateTime(questionnaire.DeadlineDate).getMillis()));
                } catch (Exception e) {
                    listItemDeadlineText.setText(getString(R.string.deadline_prefix_text) + " " + questionnaire.DeadlineDate.toString());
                }
            }
        }

        // An empty description hides its line so that no blank text row is left.
        if (TextUtils.isEmpty(questionnaire.Description)) {
            listItemText.setVisibility(View.GONE);
        }

        // The status sets the circle's text and its background drawable. Pause and play also
        // enlarge the text to 20sp, and any other status leaves the circle as inflated.
        switch (questionnaire.DispatchStatus) {
            case Green:
                listItemStatusCircle.setText(getString(R.string.fa_check));
                ViewLogic.setBackground(listItemStatusCircle, ContextCompat.getDrawable(mActivity, R.drawable.list_item_dashboard_training_finished_circle));
                break;
            case YellowPause:
                listItemStatusCircle.setText(getString(R.string.fa_pause));
                listItemStatusCircle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                ViewLogic.setBackground(listItemStatusCircle, ContextCompat.getDrawable(mActivity, R.drawable.list_item_dashboard_training_in_progress_circle));
                break;
            case YellowPlay:
                listItemStatusCircle.setText(getString(R.string.fa_play));
                listItemStatusCircle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                ViewLogic.setBackground(listItemStatusCircle, ContextCompat.getDrawable(mActivity, R.drawable.list_item_dashboard_training_in_progress_circle));
                break;
            case RedExclamation:
                listItemStatusCircle.setText(getString(R.string.fa_exclamation));
                ViewLogic.setBackground(listItemStatusCircle, ContextCompat.getDrawable(mActivity, R.drawable.list_item_dashboard_training_warning_circle));
                break;
            default:
                break;
        }
    }

    /**
     * Shows the no-trainings item inside the given container. A null container means there is no
     * folder block yet, so a fresh one is inflated and put at index 0 of the root view with its
     * completed link hidden.
     */
    private void showNoTrainingsAvailableIndicator(ViewGroup container, final ELEFolderRO eleFolderRO) {
        if (container == null){
            View trainingsView = LayoutInflater.from(mActivity).inflate(R.layout.fragment_dashboard_training_view, mDashboard_features_root_view, false);
            mDashboard_features_root_view.addView(trainingsView, 0);
            container = (ViewGroup) trainingsView.findViewById(R.id.linearlayout_dashboard_training);

            RelativeLayout completedTrainingsLink = (RelativeLayout) trainingsView.findViewById(R.id.dashboard_show_completed_layout);
            completedTrainingsLink.setVisibility(View.GONE);
        }

        // The container's children are removed so that repeated calls leave a single placeholder.
        container.removeAllViews();
        View noTrainingsView = LayoutInflater.from(mActivity).inflate(R.layout.list_item_dashboard_no_trainings, container, false);

        TextView list_item_dashboard_no_trainings_text = (TextView) noTrainingsView.findViewById(R.id.list_item_dashboard_no_trainings_text);

        String identification = PreferenceFactory.getStringPreference(R.string.SHARED_PREF_IDENTIFICATION, mActivity);

        // The format takes two arguments: the folder name, or the information-header string when
        // no folder is given, and the current identification.
        list_item_dashboard_no_trainings_text
                .setText(String.format(getString(R.string.no_trainings_available_text)
                        ,eleFolderRO == null ? getString(R.string.title_information_header) : eleFolderRO.FolderName
                        , identification));

        final ViewGroup finalTrainingContainer = container;

        // Tapping the placeholder lets the user change the identification in a dialog prefilled
        // with the current value.
        noTrainingsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String oldIdentification = PreferenceFactory.getStringPreference(R.string.SHARED_PREF_IDENTIFICATION, mActivity);

                new MaterialDialog.Builder(mActivity)
                        .title(R.string.change_identification_dialog_title)
                        .content(R.string.enter_identification_hint)
                        .positiveText(R.string.change_identification_dialog_accept_text)
                        .negativeText(R.string.change_identification_dialog_cancel_text)
                        .alwaysCallInputCallback()
                        .input( null, oldIdentification, new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(MaterialDialog dialog, CharSequence input) {
                                newIdentification = input.toString().trim();
                            }
                        })
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(mActivity).edit();
                                prefEditor.putString(getString(R.string.SHARED_PREF_IDENTIFICATION), newIdentification);
                                // apply updates the in-memory preferences at once and writes to
                                // disk in the background, so the reads that follow already see the
                                // new value.
                                prefEditor.apply();

                                // An empty entry redraws from cache, which then shows the
                                // identification prompt. A non-empty entry redraws the placeholder
                                // and forces a reload from the service.
                                if (TextUtils.isEmpty(newIdentification)){
                                    tryLoadDashboardItemsAndPopulate();
                                } else {
                                    showNoTrainingsAvailableIndicator(finalTrainingContainer, eleFolderRO);
                                    loadDashboardItemsFromService(true);
                                    list_item_dashboard_no_trainings_text
                                            .setText(String.format(getString(R.string.no_trainings_available_text)
                                                    , eleFolderRO == null ? getString(R.string.title_information_header) : eleFolderRO.FolderName
                                                    , newIdentification));
                                }
                            }
                        })
                        .show();


            }
        });

        container.addView(noTrainingsView);
    }

    /**
     * Adds a training block at the top of the root view. The block holds an identification-missing
     * item whose click asks for an identification.
     */
    private void showIdentificationEmptyIndicator() {
        View trainingsView = LayoutInflater.from(mActivity).inflate(R.layout.fragment_dashboard_training_view, mDashboard_features_root_view, false);
        mDashboard_features_root_view.addView(trainingsView, 0);
        LinearLayout mainContainer = (LinearLayout) trainingsView.findViewById(R.id.linearlayout_dashboard_training);
        RelativeLayout completedTrainingsLink = (RelativeLayout) trainingsView.findViewById(R.id.dashboard_show_completed_layout);
        completedTrainingsLink.setVisibility(View.GONE);

        // The main container is emptied, but the prompt goes into the separate training elements
        // container of the same block.
        mainContainer.removeAllViews();
        LinearLayout trainingElementsContainer = (LinearLayout) trainingsView.findViewById(R.id.linearlayout_training_container);

        View identificationMissingView = LayoutInflater.from(mActivity).inflate(R.layout.list_item_dashboard_identification_missing, mainContainer, false);
        trainingElementsContainer.addView(identificationMissingView);
        identificationMissingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new MaterialDialog.Builder(mActivity)
                        .title(R.string.change_identification_dialog_title)
                        .content(R.string.enter_identification_hint)
                        .input( null, null, new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(MaterialDialog dialog, CharSequence input) {

                            }
                        })
                        .positiveText(R.string.change_identification_dialog_accept_text)
                        .negativeText(R.string.change_identification_dialog_cancel_text)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                // The typed text is read from the dialog's own input field when
                                // the user accepts, which is why the input callback above does
                                // nothing.
                                EditText identificationEditText = dialog.getInputEditText();
                                String text = identificationEditText.getText().toString().trim();

                                SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(mActivity).edit();
                                prefEditor.putString(getString(R.string.SHARED_PREF_IDENTIFICATION), text);
                                // The trimmed value is saved even when empty. Empty redraws from
                                // cache and brings back this prompt, while non-empty forces a
                                // service reload.
                                prefEditor.apply();

                                if (TextUtils.isEmpty(text)){
                                    tryLoadDashboardItemsAndPopulate();
                                } else {
                                    loadDashboardItemsFromService(true);
                                }
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * Draws the dashboard only from cached values, with no network call. Without cached features,
     * every section stays hidden and the ordering step returns early.
     */
    private void tryLoadDashboardItemsAndPopulate() {
        boolean showNoTrainingsAvailable = false;
        boolean identificationNeedsInput = false;

        DataStore<AvailableFeaturesRO> availableFeaturesDataStore = new DataStore<>(mActivity);
        AvailableFeaturesRO availableFeatures = availableFeaturesDataStore.getObject(getString(R.string.DATASTORE_AVAILABLE_FEATURES));

        if (availableFeatures!=null && availableFeatures.ELEEnabled) {
            DataStore<List<ELEFolderRO>> dataStore = new DataStore<>(mActivity);
            List<ELEFolderRO> eleFolders = dataStore.getObject(getString(R.string.DATASTORE_TRAINING_FOLDERS));

            // Old folder views are cleared before rebuilding, and also when the identification is
            // missing, so no stale training blocks get ordered.
            mTrainingViews.clear();

            String identification = PreferenceFactory.getStringPreference(R.string.SHARED_PREF_IDENTIFICATION, mActivity);
            // The identification is checked before the cached folders, so an empty identification
            // always leads to the prompt, even when folders are cached.
            if (TextUtils.isEmpty(identification)){
                identificationNeedsInput = true;
            } else if (eleFolders!=null && eleFolders.size() > 0) {
                buildELEFolderViews(eleFolders, availableFeatures);
            } else {
                showNoTrainingsAvailable = true;
            }
        }

        if (availableFeatures != null && availableFeatures.WhistleblowerEnabled) {
            mLinearlayout_whistleblower_container.setVisibility(View.VISIBLE);
            DataStore<EFormRO[]> eFormDataStore = new DataStore<>(mActivity);
            EFormRO[] eForms = eFormDataStore.getObject(getString(R.string.DATASTORE_EFORMS));

            // A null form array skips the list build. Null or empty then both hide the container
            // that was just made visible.
            if (eForms != null) {
                addListItemsToWhistleblowing(eForms);
            }

            if (eForms==null||eForms.length==0){
                mLinearlayout_whistleblower_container.setVisibility(View.GONE);
            }
        } else {
            mLinearlayout_whistleblower_container.setVisibility(View.GONE);
        }


        if (availableFeatures != null && availableFeatures.FAQEnabled) {
            mDashboard_faq_container.setVisibility(View.VISIBLE);
            DataStore<String> dashboardTextDataStore = new DataStore<>(mActivity);
            String dashboardText = dashboardTextDataStore.getObject(getString(R.string.DATASTORE_FAQ_DASHBOARD_TEXT));

            DataStore<List<FAQRO>> faqDataStore = new DataStore<>(mActivity);
            List<FAQRO> faQs = faqDataStore.getObject(getString(R.string.DATASTORE_FAQS));

            buildFAQViews(dashboardText, faQs);
        } else {
            mDashboard_faq_container.setVisibility(View.GONE);
        }

        // Ordering runs before the prompts below, which insert at index 0 and would otherwise be
        // removed by its removeAllViews.
        setDashboardItemsOrder(availableFeatures);

        if (identificationNeedsInput){
            showIdentificationEmptyIndicator();
            return;
        } else if (showNoTrainingsAvailable){
            showNoTrainingsAvailableIndicator(null, null);
            return;
        }
    }

    /**
     * Clears the list first, since it is filled once from cache and again from the service. Each
     * form then gets a row whose click may show the form's HTML DialogText for confirmation before
     * the form flow starts.
     */
    private void addListItemsToWhistleblowing(EFormRO[] eForms) {
        mLinearlayout_dashboard_whistleblowing.removeAllViews();
        for (final EFormRO eFormRO : eForms) {
            View listItem = LayoutInflater
                    .from(mActivity)
                    .inflate(R.layout.list_item_dashboard_whistleblower, mLinearlayout_dashboard_whistleblowing, false);
            setTextOfWhistleblowerListItem(listItem, eFormRO);

            listItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A form with no dialog text starts straight away. Otherwise the flow starts
                    // only from the dialog's accept button.
                    if (TextUtils.isEmpty(eFormRO.DialogText)){
                        startFormActivityFlow(eFormRO);
                    } else {
                        Spanned htmlFormattedText = HtmlLogic.GetTextAsHtml(eFormRO.DialogText);
                        new MaterialDialog.Builder(mActivity)
                                .title(eFormRO.FronpageTitle)
                                .content(htmlFormattedText)
                                .positiveText(R.string.dashboard_accept_whistleblower_dialog_text)
                                .negativeText(R.string.dashboard_cancel_whistleblower_dialog_text)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        startFormActivityFlow(eFormRO);
                                    }
                                })
                                .show();
                    }
                }

            });

            mLinearlayout_dashboard_whistleblowing.addView(listItem);
        }
    }

    /**
     * The form flow always starts at control index 0 with no answers, with the form passed
     * through FormFlowDataHolder.
     */
    private void startFormActivityFlow(EFormRO eForm) {
        FormFlowDataHolder.instance().setFormObject(eForm);
        FormFlowDataHolder.instance().setCurrentControlIndex(0l);
        FormFlowDataHolder.instance().setMobileFormControlValues(new HashMap<Long, String>());
        Intent intent = new Intent(mActivity, FirstFormControlActivity.class);
        startActivity(intent);
    }

    /**
     * Sets title and description and then chooses the left circle. A string resource names a
     * WBDashboardCircleType: a fixed image, a fixed letter, or, by default, the title's first
     * letter upper-cased.
     */
    private void setTextOfWhistleblowerListItem(View listItem, EFormRO eFormRO) {
        TextView listItemTitle = (TextView) listItem.findViewById(R.id.list_item_dashboard_whistleblower_title);
        TextView listItemText = (TextView) listItem.findViewById(R.id.list_item_dashboard_whistleblower_text);
        TextView listItemLeftImage = (TextView) listItem.findViewById(R.id.list_item_dashboard_whistleblower_left_image);
        RelativeLayout listItemImageContainer = (RelativeLayout) listItem.findViewById(R.id.dashboard_wb_left_image_image_container);

        listItemTitle.setText(eFormRO.FronpageTitle);
        listItemText.setText(eFormRO.FrontpageDescription);

        String iconLetters = eFormRO.FronpageTitle;
        if (TextUtils.isEmpty(iconLetters)){
            iconLetters = "?";
        }

        WBDashboardCircleType overwrite;
        try {
            // valueOf throws when the resource text matches no constant. Any such exception falls
            // back to the first letter of the title.
            overwrite = WBDashboardCircleType.valueOf(getString(R.string.OVERWRITE_WB_DASHBOARD_CIRCLE_TYPE));
        } catch(Exception e){
            overwrite = WBDashboardCircleType.ShowFirstLetterOfTitle;
        }

        switch (overwrite){
            case ShowOverwriteCircleImage:
                listItemImageContainer.setVisibility(View.VISIBLE);
                break;
            case ShowOverwriteLetter:
                String textAbbreviation = getString(R.string.OVERWRITE_WB_DASHBOARD_CIRCLE_ICON_TEXT);
                listItemLeftImage.setVisibility(View.VISIBLE);
                // Only the first character of the resource text is used, upper-cased, so "abc"
                // shows "A".
                listItemLeftImage.setText(Character.toString(textAbbreviation.charAt(0)).toUpperCase());
                break;
            case ShowFirstLetterOfTitle:
            default:
                listItemLeftImage.setVisibility(View.VISIBLE);
                // With an empty title, the circle stays visible but its text is not set.
                if (eFormRO.FronpageTitle != null && eFormRO.FronpageTitle.length() > 0) {
                    listItemLeftImage.setText(Character.toString(iconLetters.charAt(0)).toUpperCase());
                }
                break;
        }
    }

    /**
     * Swaps the refresh menu item's action view for an indeterminate progress layout while
     * refreshing, and back to the normal icon otherwise. It does nothing before the menu exists.
     */
    public void setRefreshActionButtonState(boolean refreshing) {
        if (mActionBarMenu != null) {
            final MenuItem refreshItem = mActionBarMenu.findItem(R.id.action_refresh_dashboard);
            if (refreshItem != null) {
                if (refreshing) {
                    refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
                } else {
                    refreshItem.setActionView(null);
                }
            }
        }
    }

    /**
     * Sends one request listing every stored information locker, with an identifier made of the
     * device id followed by the PIN. On success the returned issues are stored and the postbox
     * list opens. On error the PIN is cleared and the message is shown on the PIN field.
     */
    public void callLoginService(final String pincode, MaterialDialog loginDialog, final EditText pincodeEditText){
        // Lockers are re-read because a postbox reset may have emptied them since the screen
        // opened.
        loadInformationLockers();

        final ArrayList<IssueIO> issues = new ArrayList<>();
        // The passed dialog replaces the field, so the success callback dismisses the dialog the
        // user actually submitted.
        mLoginDialog = loginDialog;

        // The PIN is stored before the request is sent, and restCallError sets it back to null.
        SecurePostboxSingleton.instance().setPinCode(pincode);

        if (mInformationLockers!=null){
            for(String informationLocker : mInformationLockers) {
                issues.add(new IssueIO(informationLocker));
            }
        }

        GetPostboxesIO input = new GetPostboxesIO(
                AppConfigSingleton.getInstance(mActivity).getWBSiteConfigurationId(),
                getString(R.string.APP_GUID),
                PreferenceFactory.getSelectedLanguage(),
                DataStoreFactory.getSelectedCountry(mActivity).CountryId,
                getDeviceId_2() + pincode,
                issues.toArray(new IssueIO[0]));

        RestCallInit request = new RestCallInit<>(
                "WB/GetPostboxes",
                input,
                GetPostboxesRO.class
        );

        RestCall<GetPostboxesIO, GetPostboxesRO> restCall = new RestCall<GetPostboxesIO, GetPostboxesRO>(
                new ProgressIndicatorInit() {
                    @Override
                    public void showProgressIndicators() {
                        // Larger requests get the longer please-wait message. For example, 6
                        // lockers is more than 5 and picks it, while 5 keeps the normal one.
                        if (issues.size() > 5){
                            showProgressDialog(getString(R.string.logging_in_progress_message_please_wait), false);
                        } else {
                            showProgressDialog(getString(R.string.logging_in_progress_message), false);
                        }
                    }
                },
                new RestResponse<GetPostboxesRO>() {
                    @Override
                    public void restCallDone(String requestName, final GetPostboxesRO response) {
                        if (mLoginDialog!=null) {mLoginDialog.dismiss();}
                        SecurePostboxSingleton.instance().setIssues(response.Issues);
                        Intent intent = new Intent(mActivity, SecurePostboxList.class);
                        startActivity(intent);
                        return;
                    }

                    @Override
                    public void restCallError(String requestName, final String errorMessage, GetPostboxesRO response) {
                        SecurePostboxSingleton.instance().setPinCode(null);
                        // setError is posted to the field's view queue so that it runs on the UI
                        // thread.
                        pincodeEditText.post(new Runnable() {
                            public void run() {
                                pincodeEditText.setError(errorMessage);
                            }
                        });
                    }
                },
                this
        );

        // THREAD_POOL_EXECUTOR lets this AsyncTask run alongside other tasks instead of waiting
        // behind them in the default serial executor.
        restCall.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    /**
     * Two confirmations lead to a postbox reset, which stores an empty locker array and an empty
     * correspondence key list. On success the login dialog is closed and a confirmation is shown.
     */
    public void doForgotPinClick() {
        new MaterialDialog.Builder(mActivity)
                .title(R.string.secure_box_forgot_pin_title)
                .customView(R.layout.fragment_secure_box_forgot_pin, false)
                .positiveText(R.string.secure_box_forgot_pin_ok)
                .negativeText(R.string.secure_box_forgot_pin_cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        new MaterialDialog.Builder(mActivity)
                                .title(R.string.secure_box_reset_secure_postbox_title)
                                .customView(R.layout.fragment_secure_box_reset_postbox_confirm, false)
                                .positiveText(R.string.secure_box_reset_secure_postbox_ok)
                                .negativeText(R.string.secure_box_reset_secure_postbox_cancel)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        try {
                                            DataStore<String[]> dataStore = new DataStore<>(mActivity);
                                            dataStore.setObject(getString(R.string.DATASTORE_INFORMATION_LOCKER), new String[0]);

                                            DataStore<ArrayList<String>> keyDataStore = new DataStore<>(mActivity);
                                            keyDataStore.setObject(getString(R.string.DATASTORE_CORRESPONDENCE_KEYS), new ArrayList<String>());
                                        } catch (Exception e){
                                            // If either write throws, a toast reports it and the
                                            // login dialog stays open. A failure on the second
                                            // write leaves the lockers already emptied.
                                            makeToast(getString(R.string.reset_postbox_error));
                                            return;
                                        }

                                        // The dialog is dismissed only if it exists and is still
                                        // showing, since the reset can run after the login dialog
                                        // has already closed.
                                        if (mLoginDialog!=null&&mLoginDialog.isShowing()){
                                            mLoginDialog.dismiss();
                                        }

                                        new MaterialDialog.Builder(mActivity)
                                                .title(R.string.reset_successful)
                                                .content(R.string.postbox_has_been_reset)
                                                .positiveText(R.string.okay)
                                                .show();
                                    }
                                })
                                .show();
                    }
                })
                .show();
    }
}
