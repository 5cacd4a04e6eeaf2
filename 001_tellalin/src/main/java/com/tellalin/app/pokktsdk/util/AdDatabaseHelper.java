/*
 * Static helpers over DatabaseHelper that keep one row per campaign in tbl_offer (creative URL,
 * cached video or image path, use time, expiry) and one row per notification in tbl_notification.
 * Every method opens its own DatabaseHelper and closes it in finally, so calls share no
 * connection. saveOffer and saveNotification query by key first, then update a row that exists or
 * insert a new one. saveOffer, insertOfferRow and saveNotification throw TellalinException with an
 * ErrorCode description; the expiry, use-date, id-listing and image-path helpers only log their
 * failures.
 */
package com.tellalin.app.pokktsdk.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.tellalin.app.pokktsdk.enums.DownloadType;
import com.tellalin.app.pokktsdk.enums.ErrorCode;
import com.tellalin.app.pokktsdk.exceptions.TellalinException;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.sdk.notification.NotificationData;

import java.io.File;

/**
 * Reads and writes offer and notification rows in the SDK database.
 */
public class AdDatabaseHelper {

    /**
     * Values are passed by position with no column names: offer id, current time in milliseconds,
     * expiry days, creative URL, video path, image path. An SQLException becomes
     * ERROR_DATABASE_OPEN, and any other failure becomes ERROR_OFFER_TABLE_INSERT.
     */
    private static long insertOfferRow(Context context, String campaignID, String expiryDays, String campaignFormUrl, String localVideoPath, String localImagePath) throws TellalinException {

        long rowOfferId = -1;
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        try {

            dbHelper.open();

            String [] values = {campaignID, Long.toString(System.currentTimeMillis()), expiryDays, campaignFormUrl, localVideoPath, localImagePath};

            for(int i=0; i < values.length; i++) {
                Logger.e("add To Offer Table : values[" + i + "] : "+values[i]);
            }

            // The value DatabaseHelper.insert returns is used as the row id, and saveOffer passes
            // it on as its own result.
            rowOfferId = dbHelper.insert("tbl_offer", 1,  values);

            return rowOfferId;
        } catch (SQLException e) {
            Logger.printStackTrace(e);
            throw new TellalinException(ErrorCode.ERROR_DATABASE_OPEN.getErrorDescription());
        } catch (Exception e) {
            Logger.printStackTrace(e);
            throw new TellalinException(ErrorCode.ERROR_OFFER_TABLE_INSERT.getErrorDescription());
        } finally {
            dbHelper.close();
        }

    }

    // insert or update a row of tbl_offer

    public static long saveOffer(Context context, String campaignID, String expiryDays, String campaignFormUrl, String filePath, DownloadType fileType) throws TellalinException {

        // The result depends on the path taken: the update branch returns what
        // DatabaseHelper.update returns, and the insert branch returns insertOfferRow's row id.
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        Cursor offerCursor = null;
        long success = -1;
        try {
            dbHelper.open();
            String selection = "offer_id=?";
            String[] selectionArgs = { campaignID};
            // Looks up the row by offer_id; if several rows match, only the first is read.
            offerCursor = dbHelper.query("tbl_offer", 1, selection, selectionArgs, null, null, null);

            if (offerCursor != null && offerCursor.getCount() > 0) {

                Logger.e("Offers count: " + offerCursor.getCount());
                offerCursor.moveToFirst();
                // A changed creative URL deletes both stored files and clears both columns; below
                // the column matching fileType is rewritten. A null campaignFormUrl throws here and
                // surfaces as ERROR_OFFER_TABLE_UPDATE.
                if (!campaignFormUrl.equalsIgnoreCase(offerCursor.getString(offerCursor.getColumnIndex("url")))) {

                    String localVideoPath = offerCursor.getString(offerCursor.getColumnIndex("video_file_name"));
                    String localImagePath = offerCursor.getString(offerCursor.getColumnIndex("image_file_name"));
                    if (StringUtils.isNotEmpty(localVideoPath)) {
                        FileUtils.deleteFile(new File(localVideoPath));
                        Logger.e("Deleted file: " + localVideoPath + "for offer id: " + campaignID);
                    }
                    if (StringUtils.isNotEmpty(localImagePath)) {
                        FileUtils.deleteFile(new File(localImagePath));
                        Logger.e("Deleted file: " + localImagePath);
                    }
                    dbHelper.update("tbl_offer", new String[]{"video_file_name", "image_file_name"}, new String[]{"", ""}, selection, selectionArgs);


                }

                // Example: an offer with video path V downloads an image under the same URL, so V
                // is kept and an image path is added. Under a new URL, both files are deleted
                // first and only the image path is set. equalsIgnoreCase treats URLs that differ
                // only in letter case as the same.
                if (fileType == DownloadType.VIDEO_DOWNLOAD) {
                    success = dbHelper.update("tbl_offer", new String[]{"use_date", "video_file_name", "url", "expiry_days"}, new String[]{Long.toString(System.currentTimeMillis()), filePath, campaignFormUrl, expiryDays}, selection, selectionArgs);
                } else {
                    success = dbHelper.update("tbl_offer", new String[]{"use_date", "image_file_name", "url", "expiry_days"}, new String[]{Long.toString(System.currentTimeMillis()), filePath, campaignFormUrl, expiryDays}, selection, selectionArgs);
                }
            } else {

                    // insertOfferRow opens a second DatabaseHelper while this one is still open.
                    if (fileType == DownloadType.VIDEO_DOWNLOAD) {
                        // A TellalinException from insertOfferRow is caught by the generic catch
                        // below and rethrown as ERROR_OFFER_TABLE_UPDATE.
                        success = insertOfferRow(context, campaignID, expiryDays, campaignFormUrl, filePath, null);
                    } else {
                        success = insertOfferRow(context, campaignID, expiryDays, campaignFormUrl, null, filePath);
                    }

            }

        } catch (SQLException e) {
            // SQLExceptions from open, query or update become ERROR_DATABASE_OPEN.
            Logger.printStackTrace(e);
            throw new TellalinException(ErrorCode.ERROR_DATABASE_OPEN.getErrorDescription());
        } catch (Exception e) {
            Logger.printStackTrace(e);
            throw new TellalinException(ErrorCode.ERROR_OFFER_TABLE_UPDATE.getErrorDescription());
        } finally {
            if (offerCursor != null) {
                offerCursor.close();
            }

            dbHelper.close();
        }

        return success;
    }

    public static void saveNotification(Context context, NotificationData data) throws TellalinException {
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        Cursor cursor = null;
        try {

            dbHelper.open();

            // The 14 values here and the 14 column names in the update below are in the same
            // order, so a field added to one list must be added to the other at the same position.
            String [] values = {data.getNotificationId(), data.getAppId(), data.getHeader(), data.getBody(), data.getImageUrl(), data.getImageLocalPath(), data.getUuid(), data.getTimestamp(), data.getUpdateTime(), data.getRepeatBy(), data.getFrequency(), data.getDates(), data.getHour(), data.getDays()};

            for(int i=0; i < values.length; i++) {
                Logger.i("add To Notification Table : values[" + i + "] : "+values[i]);
            }

            // Search tbl_notification data on the basis of notification_id
            String selection = "notification_id=?";
            String[] selectionArgs = { data.getNotificationId()};
            // Table index 2 selects notifications, where the offer helpers pass 1.
            cursor = dbHelper.query("tbl_notification", 2, selection, selectionArgs, null, null, null);


            if (cursor != null && cursor.getCount() > 0){
                Logger.i("Updating Transaction Table All values for " + data.getNotificationId());
                // The update rewrites every column, including notification_id with its own value.
                dbHelper.update("tbl_notification", new String[]{"notification_id", "app_id", "header", "body", "image_url", "image_local_path", "uuid", "timestamp", "update_time", "repeat_by", "frequency", "dates", "hour", "days"}, values, selection, selectionArgs);
            } else{
                dbHelper.insert("tbl_notification", 2,  values);
            }


        } catch (SQLException e) {
            Logger.printStackTrace(e);
            throw new TellalinException(ErrorCode.ERROR_DATABASE_OPEN.getErrorDescription());
        } catch (Exception e) {
            // The update and the insert both report failure as ERROR_NOTIFICATION_TABLE_INSERT.
            Logger.printStackTrace(e);
            throw new TellalinException(ErrorCode.ERROR_NOTIFICATION_TABLE_INSERT.getErrorDescription());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            dbHelper.close();
        }
    }

    /**
     * Sets expiry_days on every tbl_offer row (null selection) to the offer expiry held in
     * TellalinStorage. The outer try also catches failures from building DatabaseHelper, so
     * nothing reaches the caller.
     */
    public static void updateOfferExpiry(Context context){

        try {
            DatabaseHelper dbHelper = new DatabaseHelper(context);
            try {

                dbHelper.open();
                dbHelper.update("tbl_offer", new String[]{"expiry_days"}, new String[]{Integer.toString(TellalinStorage.getStore(context).getOfferExpiryDays())}, null, null);
            } catch (Exception e) {
                Logger.printStackTrace("failed to update offer table", e);
            } finally {
                dbHelper.close();
            }
        }catch (Exception e){
            Logger.printStackTrace("failed to update offer table", e);
        }
    }

    /**
     * Builds a comma-separated id list; for example, rows 12 then 7 give "12,7". An empty table,
     * or a failure before any id is appended, gives "0".
     */
    public static String getOfferIds(Context context){
        StringBuilder ids = new StringBuilder();
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        Cursor offerCursor = null;

        try {
            dbHelper.open();
            // get all offer ids ordered by use_date
            offerCursor = dbHelper.queryOrdered("tbl_offer", 1, null, "use_date");
            if (offerCursor != null && offerCursor.getCount() > 0) {
                offerCursor.moveToFirst();
                do {
                    ids.append(offerCursor.getString(offerCursor.getColumnIndex("offer_id")));
                    ids.append(",");
                } while(offerCursor.moveToNext());

                // This runs only after at least one id and comma were appended, so it always
                // removes that trailing comma.
                ids.deleteCharAt(ids.length() - 1);
            }
        } catch (SQLException e) {
            Logger.printStackTrace(e);
            Logger.e(ErrorCode.ERROR_DATABASE_OPEN.getErrorDescription());
        } catch (Exception e) {
            Logger.printStackTrace(e);
        } finally {
            if (offerCursor != null) {
                offerCursor.close();
            }

            dbHelper.close();
        }
        // The "0" placeholder keeps the returned string from ever being empty.
        if (!StringUtils.isNotEmpty(ids.toString()))
            ids.append("0");
        return ids.toString();
    }

    /**
     * Matches on the trimmed creative URL rather than the offer id, so every row storing that
     * exact URL gets the new use_date. A stored URL with surrounding spaces would not match, and a
     * null URL throws, which is only logged.
     */
    public static void markOfferUsed(Context context, AdCampaign adCampaign){
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        try {

            dbHelper.open();
            dbHelper.update("tbl_offer", new String[]{"use_date"}, new String[]{Long.toString(System.currentTimeMillis())}, "url=?", new String[]{adCampaign.getCampaignFormUrl().trim()});

        } catch (Exception e) {
            Logger.printStackTrace("failed to update offer table", e);
        } finally {
            dbHelper.close();
        }
    }

    /**
     * The path is set on the in-memory NotificationData before the database opens, so the object
     * changes even when the row update fails.
     */
    public static void updateNotificationImagePath(Context context, NotificationData data, String path){
        DatabaseHelper dbHelper = new DatabaseHelper(context);

        try {
            data.setImageLocalPath(path);
            dbHelper.open();
            dbHelper.update("tbl_notification", new String[]{"image_local_path"}, new String[]{path}, "notification_id=?", new String[]{data.getNotificationId()});

        } catch (SQLException e) {
            Logger.printStackTrace(e);
            Logger.e(ErrorCode.ERROR_DATABASE_OPEN.getErrorDescription());
        } catch (Exception e) {
            Logger.printStackTrace(e);
        } finally {
            dbHelper.close();
        }
    }
}
