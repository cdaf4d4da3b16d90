/*
 * A process-wide singleton that builds AdControllers from the given type, asset type, platform,
 * unit and rewarded flag. A null platform is later sent as unknown, and a null unit is left out of
 * the request.
 */
package com.velneza.sdk.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.velneza.sdk.common.AdType;
import com.velneza.sdk.common.AssetType;
import com.velneza.sdk.common.DeviceInfo;

/**
 * Creates the controllers that load ads for AdManager.
 */
public class AdControllerFactory {
    private static final AdControllerFactory mInstance = new AdControllerFactory();

    AdControllerFactory() {}

    public static AdControllerFactory getInstance() {
        return mInstance;
    }

    @NonNull
    public AdController createController(@NonNull AdType adType, AssetType assetType, @Nullable DeviceInfo device,
                                         @Nullable String adUnit, Context context, Boolean rewarded) {
        return new AdController(adType, assetType, device, adUnit, rewarded);
    }
}
