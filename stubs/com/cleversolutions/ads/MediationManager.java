// Stand-in for the ads library's manager of one app's ads.
package com.cleversolutions.ads;

import com.cleversolutions.basement.CASEvent;

import java.util.List;

public interface MediationManager {
    String getManagerID();

    CASEvent<AdStatusListener> getOnStatusChanged();

    CASEvent<AdLoadCallback> getOnAdLoadEvent();

    /** Mask of the enabled types, bit 1 shl ordinal. */
    int getEnabledAdTypes();

    boolean isEnabled(AdType type);

    void setEnabled(AdType type, boolean enabled);

    void loadAd(AdType type);

    boolean isAdReady(AdType type);

    void show(AdType type, AdCallback callback);

    void hideBanner();

    AdSize getBannerSize();

    void setBannerSize(AdSize size);

    void setLastPageAdContent(LastPageAdContent content);

    /** The type's networks in their order, with their status. */
    List<AdStatusHandler> getMediationStatus(AdType type);

    List<AdStatusHandler> getMediationOrder(AdType type);

    String getLastActiveMediation(AdType type);
}
