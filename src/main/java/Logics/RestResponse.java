/*
 * Callback pair that reports a REST call's success or failure for its command.
 */
package Logics;

public interface RestResponse<R> {
    void restCallDone(String command, R result);

    void restCallError(String command, String message, R result);
}
