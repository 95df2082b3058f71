/*
 * Request payload that sends a list of CacheQueueItemIO progress records in one call. The
 * customer, app, language and participant identifiers are passed to ELELoginDTO, and the list is
 * stored by reference.
 */
package Services.ELE.SyncCacheQueue;

import Services.Common.ELELoginDTO;
import Services.ELE.SyncCacheQueue.IO.CacheQueueItemIO;

import java.io.Serializable;
import java.util.List;

public class SyncCacheQueueIO extends ELELoginDTO implements Serializable {

    public List<CacheQueueItemIO> CacheQueueItems;

    public SyncCacheQueueIO(long customerId, String appGuid, String languageISO6391Code, String participantIdentifier, List<CacheQueueItemIO> cacheQueueItems) {
        super(customerId, appGuid, languageISO6391Code, participantIdentifier);
        CacheQueueItems = cacheQueueItems;
    }
}
