package Logics;

import Services.External.DanishAddressAutoComplete.DanishAddressAutoCompleteRO;

import android.content.Context;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.velsafen.grundfoswhistleblowersystem.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Danish address suggestions for typed text, from the address service (a blocking call; run it
 * off the UI thread).
 */
public class DanishAddressAutoCompleteServiceLogic {

    /**
     * GET of the service address with the URL-encoded text appended; the answer is a JSON array of
     * suggestions. Never null: an empty list when the call fails.
     */
    public List<DanishAddressAutoCompleteRO> CallService(Context context, String text) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(context.getString(R.string.DANISH_ADDRESS_SERVICE_URL) + URLEncoder.encode(text, "UTF-8"));
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                try (InputStream in = connection.getInputStream()) {
                    ObjectMapper om = new ObjectMapper();
                    om.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
                    List<DanishAddressAutoCompleteRO> suggestions = om.readValue(in, new TypeReference<List<DanishAddressAutoCompleteRO>>() {
                    });
                    if (suggestions != null) {
                        return suggestions;
                    }
                }
            }
            LOG.log("Address autocomplete answered " + connection.getResponseCode());
        } catch (Exception e) {
            LOG.logError(context, "Address autocomplete failed", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return new ArrayList<>();
    }
}
