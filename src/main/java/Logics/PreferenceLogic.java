/*
 * Answers queries on the stored country list. getCountries reads the list from the DataStore under
 * the countries key and turns any exception into an empty list. getCountryByName and
 * getCountryNames both build on it.
 */
package Logics;

import Services.Common.GetAppConfig.RO.CountryRO;

import android.content.Context;
import android.text.TextUtils;

import com.velsafen.grundfoswhistleblowersystem.R;

import java.util.ArrayList;
import java.util.List;

public class PreferenceLogic
{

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
                if (country.Name.toString().equals(name.toString()))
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
            // checked by this cast, not the element type.
            countries = (List<CountryRO>)dStore.getObject(context.getString(R.string.DATASTORE_COUNTRIES));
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
