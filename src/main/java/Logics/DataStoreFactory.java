/*
 * Answers queries on the stored country list. getCountries reads the list from the DataStore under
 * the countries key and turns any exception into an empty list. getCountryByName and
 * getCountryNames both build on it, and so do the selected country and the service address.
 */
package Logics;

import Services.Common.GetAppConfig.RO.CountryProxiesRO;
import Services.Common.GetAppConfig.RO.CountryProxyRO;
import Services.Common.GetAppConfig.RO.CountryRO;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.velsafen.grundfoswhistleblowersystem.R;

import java.util.ArrayList;
import java.util.List;

public class DataStoreFactory
{
    /**
     * Never null: an empty CountryRO stands for no selection.
     */
    public static CountryRO getSelectedCountry(Context context)
    {
        CountryRO country = getCountryByName(context, PreferenceFactory.getStringPreference(R.string.SHARED_PREF_COUNTRY, context));
        return country != null ? country : new CountryRO();
    }

    /**
     * Kept by name under the country preference, the value the settings list shows.
     */
    public static void setSelectedCountry(Context context, CountryRO country)
    {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.SHARED_PREF_COUNTRY), country != null && country.Name != null ? country.Name : "")
                .apply();
    }

    /**
     * The selected country's proxy when the app config names one, else the address setting.
     */
    public static String getServiceUrl(Context context)
    {
        CountryProxiesRO proxies = new DataStore<CountryProxiesRO>(context).getObject(context.getString(R.string.DATASTORE_COUNTRY_PROXIES));
        if (proxies != null && proxies.CountryProxies != null)
        {
            long countryId = getSelectedCountry(context).CountryId;
            for (CountryProxyRO proxy : proxies.CountryProxies)
            {
                if (proxy.CountryId == countryId && !TextUtils.isEmpty(proxy.ProxyServiceUrl))
                {
                    return proxy.ProxyServiceUrl;
                }
            }
        }
        return context.getString(R.string.SERVICE_URL);
    }

    public static CountryRO getCountryByName(Context context, String name)
    {
        List<CountryRO> countries = getCountries(context);
        if (countries == null)
        {
            return null;
        }

        // An empty or null name with exactly one stored country returns that country without
        // comparing; name "" and a one-item list give its only entry.
        if (TextUtils.isEmpty(name) && countries.size() == 1)
        {
            return countries.get(0);
        }
        else
        {
            // Otherwise the first country whose Name equals name exactly, case-sensitive, wins; no
            // match gives null.
            for (CountryRO country : countries)
            {
                if (country.Name.equals(name))
                {
                    return country;
                }
            }
        }

        return null;
    }

    public static List<CountryRO> getCountries(Context context)
    {
        List<CountryRO> countries = new ArrayList<>();
        try
        {
            DataStore<List<CountryRO>> dStore = new DataStore<>(context);
            // The list starts empty so a failing read still returns a list; only the List type is
            // checked, not the element type.
            countries = dStore.getObject(context.getString(R.string.DATASTORE_COUNTRIES));
        }
        catch (Exception e)
        {
            // Fall back to the empty list
        }
        return countries;
    }

    public static List<String> getCountryNames(Context context)
    {
        List<String> names = new ArrayList<>();
        List<CountryRO> countries = getCountries(context);

        for (CountryRO country : countries)
        {
            // Names keep the stored order.
            names.add(country.Name);
        }

        return names;
    }
}
