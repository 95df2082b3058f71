/*
 * log, logSimple and logFormat write to Logcat at debug or verbose level under one tag. logError
 * writes at error level. Given a context and sendToService, it also posts the message, the stack
 * trace and the reporting class and method to Common/LogError in a RestCall whose outcome is
 * ignored.
 */
package Logics;

import Objects.GeneralRO;

import Services.Common.LogError.LogErrorIO;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.velsafen.grundfoswhistleblowersystem.R;

/**
 * The app's log. Errors also go to the service's Common/LogError unless asked not to.
 */
public class LOG {
    private static final String TAG = "GE-LOG";

    public static void log(String message) {
        // String.valueOf makes a null message log as "null".
        Log.d(TAG, String.valueOf(message));
    }

    public static void logSimple(String message) {
        Log.v(TAG, String.valueOf(message));
    }

    public static void logFormat(String format, Object... args) {
        // String.format uses the device's default locale here.
        log(String.format(format, args));
    }

    public static void logError(Context context, String message) {
        logError(context, message, null, true);
    }

    public static void logError(Context context, String message, Exception exception) {
        logError(context, message, exception, true);
    }

    public static void logError(Context context, String message, Exception exception, boolean sendToService) {
        Log.e(TAG, String.valueOf(message), exception);
        // Without a context there is no app id or application context for the service call, so
        // only Logcat gets the error.
        if (!sendToService || context == null) {
            return;
        }
        // It prefers the frame where the exception was thrown. Without one, it takes the first
        // frame outside LOG in a fresh trace, which is the code that called logError.
        StackTraceElement caller = exception != null && exception.getStackTrace().length > 0
                ? exception.getStackTrace()[0] : callerOf(new Throwable().getStackTrace());
        LogErrorIO io = new LogErrorIO(context.getString(R.string.APP_GUID), message,
                exception == null ? null : Log.getStackTraceString(exception),
                caller == null ? null : caller.getClassName(), caller == null ? null : caller.getMethodName(), "Android");
        // The handlers are empty, so the report's outcome is ignored. The call runs on the
        // application context.
        new RestCall<LogErrorIO, GeneralRO>(null, new RestResponse<GeneralRO>() {
            @Override
            public void restCallDone(String command, GeneralRO result) {
            }

            @Override
            public void restCallError(String command, String message, GeneralRO result) {
            }
        }, context.getApplicationContext(), false, false)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new RestCallInit<>("Common/LogError", io, GeneralRO.class));
    }

    private static StackTraceElement callerOf(StackTraceElement[] trace) {
        for (StackTraceElement element : trace) {
            // The first frames of a fresh trace are inside LOG. Skipping every LOG frame also
            // passes over the logError overloads.
            if (!element.getClassName().equals(LOG.class.getName())) {
                return element;
            }
        }
        return null;
    }
}
