/*
 * Holds one correspondence key string. The no-argument constructor leaves the key null, and the
 * other constructor sets it.
 */
package Services.WB.GetCorrespondenceStatus.IO;

public class GetCorrespondenceStatusKeyWrapper {

    public GetCorrespondenceStatusKeyWrapper() {
    }

    public GetCorrespondenceStatusKeyWrapper(String key) {
        this.CorrespondenceKey = key;
    }

    public String CorrespondenceKey;
}
