/*
 * Stand-in for the upload library the app was written for (net.gotev.uploadservice, the API the
 * app calls, which the served 3.3 release no longer has). Holds the broadcast namespace the app
 * sets and runs the uploads on background threads.
 */
package net.gotev.uploadservice;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class UploadService {
    /** Prefix of the status broadcast's action; the app sets its own package name. */
    public static String NAMESPACE = "net.gotev";

    /** Read timeout of one attempt; a timed-out attempt is reported with onTimeoutError before the retry. */
    public static int READ_TIMEOUT_MILLIS = 30000;

    static final long INITIAL_RETRY_WAIT_TIME = 1000;
    static final long MAX_RETRY_WAIT_TIME = 100000;

    static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "upload-service");
        t.setDaemon(true);
        return t;
    });

    private UploadService() {
    }

    static String getActionBroadcast() {
        return NAMESPACE + ".uploadservice.broadcast.status";
    }
}
