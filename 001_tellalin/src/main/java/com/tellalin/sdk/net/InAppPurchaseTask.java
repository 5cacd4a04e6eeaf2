/*
 * Sends one purchase to the server as a POST, because buildBody is not null. The body holds the
 * key, app id, product, price and currency, followed by the client parameters from ParamEncoder.
 * The answer is only logged; nothing is retried or reported back to the caller.
 */
package com.tellalin.sdk.net;

import android.content.Context;

import com.tellalin.app.pokktsdk.util.TellalinStorage;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.models.InAppPurchaseDetail;
import com.tellalin.sdk.utils.InputValidator;
import com.tellalin.sdk.utils.ParamEncoder;
import com.tellalin.sdk.utils.UrlParamAppender;

/**
 * Reports one in-app purchase to the Tellalin server.
 */
public final class InAppPurchaseTask extends NetworkTask {
    /**
     * Read only while the body is built, on the background thread.
     */
    private final InAppPurchaseDetail purchase;

    public InAppPurchaseTask(Context context, InAppPurchaseDetail purchase) {
        super(context);
        this.purchase = purchase;
    }

    @Override
    protected String buildUrl() {
        return "https://vdo.tellalin.com/api/iapTracker/track";
    }

    @Override
    protected String buildBody() {
        StringBuilder sb = new StringBuilder();
        UrlParamAppender.appendParam(sb, "key=", TellalinStorage.getStore(context).getKey());
        UrlParamAppender.appendParam(sb, "&appId=", AdManager.getInstance().getApplicationId());
        UrlParamAppender.appendParam(sb, "&product_id=", purchase.getProductId());
        // Float.toString renders 0.99f as "0.99" and 5f as "5.0".
        UrlParamAppender.appendParam(sb, "&price=", Float.toString(purchase.getPrice()));
        UrlParamAppender.appendParam(sb, "&currency=", purchase.getCurrency());
        sb.append(ParamEncoder.buildClientParams(context, AdManager.getInstance().getSecurityKey(), false));
        return sb.toString();
    }

    @Override
    protected Object processResult(String response) {
        return response;
    }

    @Override
    protected void onPostExecute(Object result) {
        // A null result from a failed request goes through this same check.
        Logger.i(InputValidator.isValid((String) result) ? "IAP sent" : "failed to send IAP");
    }
}
