/*
 * Stand-in for the Tapjoy SDK (ad services are not rebuilt): only the members the Tellalin
 * adapters call. Answers come later on the main looper; an empty placement name has no content.
 */
package com.tapjoy;

public interface TJPlacementListener {

    void onRequestSuccess(TJPlacement placement);

    void onRequestFailure(TJPlacement placement, TJError error);

    void onContentReady(TJPlacement placement);

    void onContentShow(TJPlacement placement);

    void onContentDismiss(TJPlacement placement);

    void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId);

    void onRewardRequest(TJPlacement placement, TJActionRequest request, String itemId, int quantity);
}
