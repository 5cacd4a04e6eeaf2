/*
 * Mutable list of banner containers; containers are added through the returned list itself, and
 * loadBannerAd fills each one.
 */
package com.tellalin.sdk.banners;

import java.util.ArrayList;
import java.util.List;

/**
 * The containers that show one banner id.
 */
public class BannerUnit {

    private final List<TellalinBannerView> containerList = new ArrayList<>();

    public List<TellalinBannerView> getContainerList() {
        return containerList;
    }
}
