/*
 * Stand-in (see UploadService): the server's answer to an upload, any HTTP status.
 */
package net.gotev.uploadservice;

import java.io.Serializable;

public class ServerResponse implements Serializable {
    private final int httpCode;
    private final byte[] body;

    ServerResponse(int httpCode, byte[] body) {
        this.httpCode = httpCode;
        this.body = body;
    }

    public int getHttpCode() {
        return httpCode;
    }

    public byte[] getBody() {
        return body;
    }
}
