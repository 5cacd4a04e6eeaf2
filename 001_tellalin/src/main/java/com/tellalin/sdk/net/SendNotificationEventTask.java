package com.tellalin.sdk.net;

import android.content.Context;

import com.tellalin.app.pokktsdk.util.HashUtil;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.notification.NotificationEvent;
import com.tellalin.sdk.utils.AppInfo;
import com.tellalin.sdk.utils.InputValidator;
import com.tellalin.sdk.utils.ParamEncoder;
import com.tellalin.sdk.utils.UrlParamAppender;

public final class SendNotificationEventTask extends NetworkTask {
    private NotificationEvent notification;

    public SendNotificationEventTask(Context context, NotificationEvent notification) {
        super(context);
        this.notification = notification;
    }

    /**
     * Returns the response unchanged as the result of the task.
     *
     * @param response response string received after executing the request
     */
    protected String extractResult(String response) {
        return response;
    }

    /**
     * Logs whether the notification info was sent successfully.
     *
     * @param resultData response string received after executing the request
     */
    protected void logNotificationResult(String resultData) {
        if (InputValidator.isValid(resultData)) {
            Logger.i("successfully sent notification info!");
        } else {
            Logger.i("failed to send notification info!");
        }
    }

    /**
     * @return url to hit
     */
    @Override
    protected String buildUrl() {
        try {
            String osId = AppInfo.getOsId(context);

            // The token input joins os id, timestamp and security key in this order with no
            // separators. Reordering them or adding a separator changes the token.
            String hashKey = osId + notification.getTimestamp() + AdManager.getInstance().getSecurityKey();

            String md5Token = HashUtil.md5(hashKey);

            Logger.e("md5_token id " + md5Token);

            // create raw/plain param data
            StringBuilder sb = new StringBuilder();
            // Appending param notification specific information
            UrlParamAppender.appendParam(sb, "notification_id=", notification.getNotificationId());
            UrlParamAppender.appendParam(sb, "&os_id=", osId);
            UrlParamAppender.appendParam(sb, "&track_id=", notification.getTrackId());
            UrlParamAppender.appendParam(sb, "&timestamp=", notification.getTimestamp());
            UrlParamAppender.appendParam(sb, "&token=", md5Token);
            // The event is sent as its integer value, not its name.
            UrlParamAppender.appendParam(sb, "&event=", Integer.toString(notification.getEvent().getValue()));
            // Appending param Key- clientParamKey information
            sb.append(ParamEncoder.buildDefaultClientParams(context,
                    AdManager.getInstance().getApplicationId()));

            // create body data
            String paramData = sb.toString();

            // All parameters, including the token, travel in the query string.
            return "https://vdo.tellalin.com/api/NotificationEventsTracker/track" + "?" + paramData;
        } catch (Exception e) {
            Logger.printStackTrace("Could Not Form SendNotificationEventTask Request !", e);
            // Any exception while building yields null instead of a url.
            return null;
        }
    }

    /**
     * Logs the result once the task has finished.
     */
    @Override
    protected void onPostExecute(Object result) {
        logNotificationResult((String) result);
    }

    @Override
    protected Object processResult(String originalResult) {
        return extractResult(originalResult);
    }
}
