/*
 * Reads single values from the app's default shared preferences and reports the current locale's
 * language. The int overloads turn a string resource into the preference key and pass it to the
 * String-keyed versions, so both forms always read the same key.
 */
package Logics;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Locale;

public class PreferenceFactory
{
    protected static Locale mOriginalLocale = Locale.getDefault();

    public static boolean finishingFlag = false;

    /**
     * The resource id must name a string resource, because its text becomes the key.
     */
    public static String getStringPreference(int resourceId, Context context)
    {
        return getStringPreference(context.getString(resourceId), context);
    }

    public static String getStringPreference(String name, Context context)
    {
        SharedPreferences sP = PreferenceManager.getDefaultSharedPreferences(context);

        // A missing key yields an empty string, so an absent value reads the same as a stored
        // empty one.
        return sP.getString(name, "");
    }

    public static boolean getBooleanPreference(int resourceId, Context context)
    {
        return getBooleanPreference(context.getString(resourceId), context);
    }

    public static boolean getBooleanPreference(int resourceId, Context context, boolean defValue)
    {
        return getBooleanPreference(context.getString(resourceId), context, defValue);
    }

    public static boolean getBooleanPreference(String name, Context context)
    {
        // Without an explicit default, a missing key reads as false.
        return getBooleanPreference(name, context, false);
    }

    public static boolean getBooleanPreference(String name, Context context, boolean defValue)
    {
        SharedPreferences sP = PreferenceManager.getDefaultSharedPreferences(context);

        return sP.getBoolean(name, defValue);
    }

    /**
     * Reads the live default locale on each call, so a later Locale.setDefault changes the result;
     * an English default gives "en".
     */
    public static String getSelectedLanguage()
    {
        return Locale.getDefault().getLanguage();
    }
}
