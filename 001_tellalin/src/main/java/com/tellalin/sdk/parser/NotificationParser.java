/*
 * Turns the JSON answer listing notifications into NotificationData objects, one per array item,
 * and always returns a list. The list is empty when the status is not "1", when the array is
 * missing or when the text is not JSON.
 */
package com.tellalin.sdk.parser;

import android.content.Context;

import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.notification.NotificationData;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class NotificationParser {

    /**
     * The notifications of a getNotifications answer; none when its status is not "1".
     */
    public static List<NotificationData> parse(String json, Context context) {
        List<NotificationData> notifications = new ArrayList<>();
        try {
            JSONObject answer = new JSONObject(json);
            JSONArray list = answer.optJSONArray("notifications");
            // The status is checked before any item is read, so a refused answer yields nothing
            // even if it lists notifications.
            if (!"1".equals(answer.optString("status")) || list == null) {
                Logger.e("no notifications: " + json);
                return notifications;
            }
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                NotificationData data = new NotificationData();
                // getString throws when notification_id is missing, and the catch below then ends
                // the loop: items already added are kept and the rest are dropped.
                data.setNotificationId(item.getString("notification_id"));
                data.setAppId(item.optString("app_id"));
                data.setHeader(item.optString("header"));
                data.setBody(item.optString("body"));
                data.setImageUrl(item.optString("image_url"));
                // Every parsed item starts with an empty local image path.
                data.setImageLocalPath("");
                data.setUuid(item.optString("uuid"));
                data.setTimestamp(item.optString("timestamp"));
                // update_time defaults to "0"; the other optString fields become empty strings
                // when absent.
                data.setUpdateTime(item.optString("update_time", "0"));
                data.setRepeatBy(item.optString("repeat_by"));
                data.setFrequency(item.optString("frequency"));
                data.setDates(item.optString("dates"));
                data.setHour(item.optString("hour"));
                data.setDays(item.optString("days"));
                notifications.add(data);
            }
        } catch (Exception e) {
            Logger.printStackTrace("invalid notifications", e);
        }
        return notifications;
    }
}
