/*
 * Posts an object as JSON to a service URL and turns the JSON reply into an instance of the
 * requested class. One blocking call does the whole exchange: serialize, write the body, check the
 * status, read every line, then parse. Any failure along the way is caught inside the method, so
 * callers get null instead of an exception. Timeouts are also sent to the app log, but only when
 * the context is an Activity.
 */
package Logics;

import android.app.Activity;
import android.content.Context;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.joda.time.DateTime;

public class ServiceHelper<TCallObject, TReturnObject> {
    /**
     * Only read here; when true, every line read from a successful response writes a log entry.
     */
    private static boolean DEBUG = false;

    /**
     * Returns the parsed reply, or null after any exception, including a non-200 status, so
     * callers must check for null.
     */
    public TReturnObject CallService(Context context, String serviceUrl, TCallObject callObject,
                                     Class<TReturnObject> returnClass) {
        TReturnObject retVal;
        String responseString = null;
        DateTime now = DateTime.now();
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            // Jackson then writes dates as ISO-8601 text rather than numeric epoch timestamps.
            objectMapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
            URL url = new URL(serviceUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");

            String stringCallObject = objectMapper.writeValueAsString(callObject);
            OutputStream os = conn.getOutputStream();
            os.write(stringCallObject.getBytes());
            os.flush();

            // The first getResponseCode call sends the request and reads the status; the second
            // call reuses that cached status.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                int responseCode = conn.getResponseCode();
                InputStream is = conn.getErrorStream();
                BufferedReader responseBuffer = new BufferedReader(new InputStreamReader(is));
                StringBuilder sb = new StringBuilder();
                while ((responseString = responseBuffer.readLine()) != null) {
                    sb.append(responseString).append('\n');
                }
                // This exception is caught by the generic handler below, so the error body reaches
                // only the printed stack trace.
                throw new RuntimeException("CallService Failed: HTTP error code = [" + responseCode +
                        "] for url '" + serviceUrl + "'." + "\nError stream output: " + "\n" + sb.toString());
            }
            BufferedReader br = new BufferedReader(new InputStreamReader((conn.getInputStream())));
            retVal = null;
            // The lines are joined and the whole body is parsed once, so a JSON body spread over
            // several lines parses as well.
            StringBuilder body = new StringBuilder();
            while ((responseString = br.readLine()) != null) {
                if (DEBUG)
                    LOG.logSimple("SERVICE SUCCEEDED - \n" +
                            "Service = [" + serviceUrl + "], \n" +
                            "Content body length = [" + responseString.length() + " bytes], \n" +
                            "Time = [" + DateTime.now().minus(now.getMillis()).getMillis() + " ms]");
                body.append(responseString).append('\n');
            }
            // Fields in the reply that returnClass lacks are skipped rather than failing the whole
            // parse.
            objectMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
            retVal = objectMapper.readValue(body.toString(), returnClass);

            conn.disconnect();
            return retVal;
        } catch (SocketTimeoutException timeoutException) {
            // The timeout reaches LOG.logError only with an Activity context; any other context
            // gets just the stack trace.
            if (context instanceof Activity) {
                LOG.logError(context, timeoutException.getMessage(), timeoutException);
            }
            timeoutException.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after one of the catches above has handled an exception.
        return null;
    }
}
