/*
 * Request payload for the correspondence status call. It carries the login fields passed up to
 * WBLoginDTO, the caller's correspondence keys, and a second list of one to three randomly
 * generated UUID keys. The constructor builds the random list once, so each new instance gets
 * fresh keys and the number of keys can differ from one request to the next.
 */
package Services.WB.GetCorrespondenceStatus;

import Services.Common.WBLoginDTO;
import Services.WB.GetCorrespondenceStatus.IO.GetCorrespondenceStatusKeyWrapper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

public class GetCorrespondenceStatusIO extends WBLoginDTO implements Serializable {

    public GetCorrespondenceStatusIO(long siteId, String appGuid, String languageISO6391Code, long countryId, List<GetCorrespondenceStatusKeyWrapper> correspondenceKeys) {
        super(siteId, appGuid, languageISO6391Code, countryId);
        // The caller's list is stored as given, with no null check and no copy.
        CorrespondenceKeys = correspondenceKeys;
        Obfuscation = getObfuscationGuids();
    }

    public List<GetCorrespondenceStatusKeyWrapper> CorrespondenceKeys;
    public List<GetCorrespondenceStatusKeyWrapper> Obfuscation;

    private List<GetCorrespondenceStatusKeyWrapper> getObfuscationGuids() {
        List<GetCorrespondenceStatusKeyWrapper> result = new ArrayList<>();
        Random r = new Random();
        // nextInt(3) returns 0, 1 or 2, so limit is 1 to 3. For example, a draw of 2 produces
        // three random keys.
        int limit = r.nextInt(3) + 1;
        for (int i = 0; i < limit; i++) {
            result.add(new GetCorrespondenceStatusKeyWrapper(UUID.randomUUID().toString()));
        }
        return result;
    }

}
