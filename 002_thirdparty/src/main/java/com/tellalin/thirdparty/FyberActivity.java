/*
 * Hosts one Fyber ad and turns its outcome into AdManager events. onCreate reads the AdConfig and
 * AdNetworkInfo from intent extras and launches the intent held by FyberNetwork's video or
 * interstitial manager. onActivityResult maps the engagement status to adCompleted or adSkipped.
 * Both the error path in onCreate and every result path clear the held intent, report adClosed and
 * finish; onDestroy clears the intent once more.
 */
package com.tellalin.thirdparty;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;

public class FyberActivity extends Activity {
    private static final String TAG = FyberActivity.class.getName();
    private AdConfig adConfig;
    private AdNetworkInfo adNetworkInfo;

    public FyberActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // "adRequestInfo" and "network" must both be serializable extras put there by whoever
            // starts this activity.
            adConfig = (AdConfig) getIntent().getSerializableExtra("adRequestInfo");
            adNetworkInfo = (AdNetworkInfo) getIntent().getSerializableExtra("network");
            // A recreated activity waits for the result of the ad it already started.
            if (savedInstanceState == null) {
                // FyberNetwork picks the video manager's intent for VIDEO configs and the
                // interstitial manager's intent for any other format.
                startActivityForResult(FyberNetwork.getIntent(adConfig), FyberNetwork.REWARDED_VIDEO_REQUEST_CODE);
            }

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            // No result will come back, so the ad is reported closed straight away and the
            // activity ends.
            FyberNetwork.setIntent(null, adConfig);
            AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
            this.finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // A cancelled result or another request code skips the status handling and goes
            // straight to finally.
            if (resultCode == RESULT_OK && requestCode == FyberNetwork.REWARDED_VIDEO_REQUEST_CODE) {

                String engagementStatus = data.getStringExtra("ENGAGEMENT_STATUS");

                if ("CLOSE_FINISHED".equals(engagementStatus)) {
                    Log.i(FyberNetwork.TAG, "The video has finished after completing. The user will be rewarded.");
                    AdManager.getInstance().adCompleted(adConfig, adNetworkInfo);
                } else if ("CLOSE_ABORTED".equals(engagementStatus)) {
                    Log.i(FyberNetwork.TAG, "Video has been skipped");
                    AdManager.getInstance().adSkipped(adConfig, adNetworkInfo);
                } else if ("ERROR".equals(engagementStatus)) {
                    Log.i(FyberNetwork.TAG, "The video was interrupted or failed to play due to an error.");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            // Runs after every result, including an unknown status or a null data intent, whose
            // exception is caught above.
            FyberNetwork.setIntent(null, adConfig);
            AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
            this.finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the held intent even if the activity is destroyed without ever getting a result.
        FyberNetwork.setIntent(null, adConfig);
    }
}
