/*
 * Request payload for logging an error. The constructor hands the login token to CommonLoginDTO
 * and stores message, exception, className, method and source as passed. The className argument
 * lands in the field named Class.
 */
package Services.Common.LogError;

import Services.Common.CommonLoginDTO;

import java.io.Serializable;

public class LogErrorIO extends CommonLoginDTO implements Serializable {

    public String Message;

    public String Exception;

    public String Class;

    public String Method;

    public String Source;


    public LogErrorIO(String loginToken, String message, String exception, String className, String method, String source) {
        super(loginToken);
        Message = message;
        Exception = exception;
        Class = className;
        Method = method;
        Source = source;
    }
}
