/*
 * A process-wide singleton that records, in a synchronized map keyed by guid, the offer id of each
 * opened rewarded ad; adding the same guid again replaces the earlier offer id.
 */
package com.velneza.sdk.rewarded;

import com.velneza.sdk.common.AgLog;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the rewarded offers that were opened and are not yet rewarded, by guid.
 */
public class RewardedManager {
    private static final RewardedManager mInstance = new RewardedManager();
    private final Map<String, String> mPendingAds = Collections.synchronizedMap(new HashMap<String, String>());

    RewardedManager() {}

    public static RewardedManager getInstance() {
        return mInstance;
    }

    public void addPendingAd(String guid, String offerId) {
        AgLog.i("Pending rewarded ad: rguid=" + guid + " offer_id=" + offerId);
        mPendingAds.put(guid, offerId);
    }
}
