/*
 * Background task that requests each tracker URL of a VideoExtraAction. Each URL that passes
 * UrlParamAppender.isValidUrl gets the current session id appended when SessionTracker has one,
 * then is requested through UrlParamAppender.sendRequest. A failed request is reported once to a
 * fallback tracking endpoint by retryFailedTracker. Invalid URLs are only logged, and the task
 * reports success whatever happens to each URL.
 */
package com.tellalin.app.pokktsdk.tasks;

import android.content.Context;
import android.text.TextUtils;

import com.tellalin.app.pokktsdk.callbacks.TaskCallback;
import com.tellalin.app.pokktsdk.enums.TaskResultType;
import com.tellalin.app.pokktsdk.model.TaskResult;
import com.tellalin.app.pokktsdk.util.TellalinStorage;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.utils.UrlParamAppender;
import com.tellalin.sdk.models.VideoExtraAction;
import com.tellalin.sdk.session.SessionTracker;

import java.net.URLEncoder;
import java.util.List;

public class SendExtraActionTrackerTask extends TellalinTask<VideoExtraAction> {

    public SendExtraActionTrackerTask(Context context, TaskCallback resultCallback) {
        super(context, resultCallback);
    }

    @Override
    protected TaskResult doInBackground(VideoExtraAction... params) {

        // Only the first argument is read and any others are ignored; a call with no arguments
        // throws here, before the try is reached.
        VideoExtraAction videoExtraAction = params[0];
        List<String> actionParams = videoExtraAction.getActionParams();

        try {
            // A null action-parameter list throws inside the outer try, which only logs the error,
            // so the task still returns success.
            for (String url : actionParams) {
                if (UrlParamAppender.isValidUrl(url)) {

                    StringBuilder builder = new StringBuilder(url);

                    // When no session is active, the URL is requested without a session id.
                    if(SessionTracker.getCurrentSessionId() != null) {
                        UrlParamAppender.appendParam(builder, "&sessionId=", SessionTracker.getCurrentSessionId().toString());
                    }

                    String actionUrl = builder.toString();
                        Logger.e("Calling SendExtraActionTrackerTask request type  with url " + actionUrl);
                        Logger.logTracker("Calling SendExtraActionTrackerTask request type  with url " + actionUrl);
                    // The inner try keeps one failed request from ending the loop: after
                    // retryFailedTracker runs, the next URL is still sent.
                    try {
                        String response = UrlParamAppender.sendRequest(actionUrl, context);
                        Logger.e("SendExtraActionTrackerTask response :" + response);
                        Logger.logTracker("SendExtraActionTrackerTask response type  with url " + actionUrl + " response " + response);
                    } catch (Exception e) {
                        retryFailedTracker(videoExtraAction, actionUrl);
                        Logger.e("SendExtraActionTrackerTask Failed ! Exception = " + e);
                    }

                } else
                    Logger.i("SendExtraActionTrackerTask url " + url);
            }
        } catch (Exception exception) {
            Logger.printStackTrace("SendExtraActionTrackerTask Failed !", exception);
        }

        // Success is returned even when every request failed; failures show up only in the logs
        // and in the fallback reports.
        return new TaskResult(TaskResultType.TASK_RESULT_SUCCESS, new String[]{"SendExtraActionTrackerTask Complete"});
    }

    /**
     * Builds a query URL on a fixed endpoint. The failed URL and the storage key are URL-encoded
     * as UTF-8; the action id and application id are appended unencoded. The URL is sent once, and
     * any error is logged and swallowed so the caller's loop goes on.
     */
    private void retryFailedTracker(VideoExtraAction action, String failedTracker) {
        StringBuilder failedTrackerURL = new StringBuilder();
        failedTrackerURL.append("https://tracker.example/api/urlTracker/track");
        try {
            failedTrackerURL.append("?url=" + URLEncoder.encode(failedTracker, "UTF-8"));
            failedTrackerURL.append("&offer_id=").append(action.getActionId());
            failedTrackerURL.append("&appId=").append(AdManager.getInstance().getApplicationId());
            failedTrackerURL.append("&key=" + URLEncoder.encode(TellalinStorage.getStore(context).getKey(), "UTF-8"));
            if (!TextUtils.isEmpty(failedTrackerURL.toString())) {
                Logger.logTracker("Calling SendTrackerTask Failed with url " + failedTrackerURL.toString());
                String failedTrackerResponse = UrlParamAppender.sendRequest(failedTrackerURL.toString(), context);
                Logger.e("SendExtraActionTrackerTask Failed ! Exception = " + "failedTrackerURL = " + failedTrackerURL.toString() + "\nfailedTrackerResponse = " + failedTrackerResponse);
            }
        } catch (Exception exception) {
            Logger.printStackTrace("SendExtraActionTrackerTask Failed Tracker send  Failed !", exception);
        }
    }


}
