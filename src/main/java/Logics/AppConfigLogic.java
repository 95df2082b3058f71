/*
 * Fetches the app configuration from the Common/GetAppConfig endpoint asynchronously. On success
 * it writes countries, available features, service config and country proxies to the DataStore. It
 * then refreshes AppConfigSingleton and finally invokes the optional callback. On failure it
 * clears progress indicators and shows the error message as a toast on the UI thread.
 */
package Logics;

import Interfaces.IAppConfigCallback;

import Services.Common.GetAppConfig.GetAppConfigIO;
import Services.Common.GetAppConfig.GetAppConfigRO;

import android.app.Activity;
import android.os.AsyncTask;

import com.velsafen.grundfoswhistleblowersystem.BaseActivity;
import com.velsafen.grundfoswhistleblowersystem.R;

public class AppConfigLogic {
    public static void LoadAppConfig(final Activity activity, boolean forceOffline, final IAppConfigCallback callback) {

        String app_guid = activity.getString(R.string.APP_GUID);

        final GetAppConfigIO io = new GetAppConfigIO(app_guid, "");

        RestCallInit request = new RestCallInit<GetAppConfigIO, GetAppConfigRO>("Common/GetAppConfig", io, GetAppConfigRO.class);

        // The trailing flags pass whether the device currently lacks a network connection and
        // whether the caller forces offline mode.
        RestCall<GetAppConfigIO, GetAppConfigRO> task = new RestCall<GetAppConfigIO, GetAppConfigRO>(null, new RestResponse<GetAppConfigRO>() {
            @Override
            public void restCallDone(String tag, GetAppConfigRO result) {

                // Each part of the result is stored under its own string-resource key, so readers
                // can load one section without the whole response.
                new DataStore(activity).setObject(activity.getString(R.string.DATASTORE_COUNTRIES), result.Countries.Countries);
                new DataStore(activity).setObject(activity.getString(R.string.DATASTORE_AVAILABLE_FEATURES), result.AvailableFeatures);
                new DataStore(activity).setObject(activity.getString(R.string.DATASTORE_SERVICE_CONFIG), result.ServiceConfig);
                new DataStore(activity).setObject(activity.getString(R.string.DATASTORE_COUNTRY_PROXIES), result.CountryProxies);

                // Pushes the fresh service config into the cached singleton, so its IDs take
                // effect without reloading the DataStore.
                AppConfigSingleton.getInstance(activity).setAppConfigs(result.ServiceConfig);

                // The callback runs only after all DataStore writes and the singleton update, so
                // it sees the new values.
                if(callback != null){
                    callback.OnComplete(result);
                }
            }

            @Override
            public void restCallError(String tag, final String result, GetAppConfigRO response) {
                // The activity must be a BaseActivity, because the cast below throws otherwise.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((BaseActivity) activity).clearProgressIndicators();
                        BaseActivity.makeToast(result);
                    }
                });
            }
        }, activity, !NetworkLogic.isNetworkAvailable(activity), forceOffline);

        // The thread pool executor runs this request in parallel instead of queuing it behind
        // other AsyncTasks on the default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);

    }
}
