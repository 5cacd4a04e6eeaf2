/*
 * Runs as an IntentService that handles three intent actions: a tapped notification, a pull of
 * notifications from the server, and a scheduled firing of one stored notification. The pull
 * branch compares server items against the local tbl_notification table, caches each item's image,
 * and hands each new or updated item to NotificationTracker for scheduling. The schedule branch
 * reads a stored row by notification_id, applies hourly and daily caps, and posts the
 * notification. The posted notification's PendingIntent targets this same service with the click
 * action and carries the row as the NOTIFICATION extra, so the click branch can bring the app
 * forward and report a clicked event. Exceptions in any branch are logged and not rethrown.
 */
package com.tellalin.sdk.notification;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.tellalin.app.pokktsdk.enums.ErrorCode;
import com.tellalin.app.pokktsdk.exceptions.TellalinException;
import com.tellalin.app.pokktsdk.util.AdDatabaseHelper;
import com.tellalin.app.pokktsdk.util.DatabaseHelper;
import com.tellalin.app.pokktsdk.util.FileUtils;
import com.tellalin.app.pokktsdk.util.HashUtil;
import com.tellalin.app.pokktsdk.util.TellalinStorage;
import com.tellalin.app.pokktsdk.util.StringUtils;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.net.FileDownloadTask;
import com.tellalin.sdk.net.SendNotificationEventTask;
import com.tellalin.sdk.parser.NotificationParser;
import com.tellalin.sdk.utils.AppInfo;
import com.tellalin.sdk.utils.ParamEncoder;
import com.tellalin.sdk.utils.UrlParamAppender;

import java.util.Calendar;
import java.util.List;

public class NotificationService extends IntentService {
	public NotificationService() {
		// The string is the name IntentService gives its worker thread; onHandleIntent runs there,
		// so the blocking GET and the database work stay off the main thread.
		super("AcmeNotificationService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Logger.i("Service  Created");
		try {
			// This action comes from the PendingIntent built in showNotification, which also puts
			// the NOTIFICATION extra read below.
			if (intent != null && intent.getAction() != null && intent.getAction().equalsIgnoreCase("com.app.pokktsdk.CLICKED_NOTIFICATION")) {
				Logger.i("Notification Clicked !");

				ApplicationInfo myApp = this.getApplicationInfo();
				PackageManager packageManager = getPackageManager();
				Intent launchIntent = packageManager.getLaunchIntentForPackage(myApp.packageName);

				// Searches the running processes for one that lists this package. If it is found
				// and is not foreground, the app is launched; if it is foreground, nothing is
				// launched; if no process lists it, the app is launched below.
				boolean processFound = false;
				ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
				List<ActivityManager.RunningAppProcessInfo> list = manager.getRunningAppProcesses();
				for (ActivityManager.RunningAppProcessInfo appProcess : list) {
					for (String packageName : appProcess.pkgList) {
						if (packageName.equalsIgnoreCase(myApp.packageName)) {
							processFound = true;
							Logger.i("appProcess.importance " + appProcess.importance);
							if (appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
								if (launchIntent != null) {
									startActivity(launchIntent);
								} else {
									Logger.e("Main Application Intent not found !");
								}
							} else {
								Logger.i("Application is running the foreground UI");

							}
							// This break only leaves the package loop; the processFound check
							// below then leaves the process loop.
							break;
						}
					}
					if (processFound)
						break;
				}
				if (!processFound) {

					if (launchIntent != null) {
						startActivity(launchIntent);
					} else {
						Logger.e("Main Application Intent not found !");
					}
				}

				// The uuid, id and timestamp come from the stored row that showNotification copied
				// into this extra; without the extra, no clicked event is sent.
				NotificationData notificationData = (NotificationData) intent.getSerializableExtra("NOTIFICATION");
				if (notificationData != null) {
					NotificationEvent notificationEvent = new NotificationEvent();
					notificationEvent.setEvent(TellalinNotificationEvents.NOTIFICATION_CLICKED);
					notificationEvent.setNotificationId(notificationData.getNotificationId());
					notificationEvent.setUuid(notificationData.getUuid());
					notificationEvent.setTimestamp(notificationData.getTimestamp());
					SendNotificationEventTask task = new SendNotificationEventTask(NotificationService.this, notificationEvent);
					task.execute();

				} else {
					Logger.e("Could not find the acme notification !");
				}

			} else if (intent != null && intent.getAction() != null && intent.getAction().equalsIgnoreCase("com.app.pokktsdk.PULL_NOTIFICATION")) {
				try {

					// Pulling needs an application id on AdManager; without one, the exception
					// below is caught by this branch's own catch and only logged.
					if (!StringUtils.isNotEmpty(AdManager.getInstance().getApplicationId())) {
						throw new TellalinException("Invalid Application");
					}

					// One tracker is shared by every download listener created in the loop, which
					// is why it is final.
					final NotificationTracker tracker = new NotificationTracker(NotificationService.this);
					String urlString = "https://acme.example/api/notification/getNotifications?";

					// buildPullQuery returns only the parameters, which are appended after the '?'
					// of the base URL.
					String params = buildPullQuery(this);
					urlString += params;
					Logger.e("Notification get request url " + urlString);

					String response = UrlParamAppender.sendGetRequest(urlString, getApplicationContext());
					if (StringUtils.isNotEmpty(response)) {
						final List<NotificationData> notifications = NotificationParser.parse(response, this);

						// Must run before the loop: saveNotifications removes from this list every
						// item whose update_time is not newer than the stored row. For example,
						// stored 100 and server 100 drops the item, so it is not rescheduled;
						// server 150 cancels the old one and keeps the item here.
						saveNotifications(notifications);
						for (final NotificationData data : notifications) {

							// A listener per item lets its callbacks capture that item's data.
							// Success records the image path before scheduling; failure schedules
							// without an image.
							FileDownloadTask.DownloadListener downloadListener = new FileDownloadTask.DownloadListener() {

								@Override
								public void onProgress(double percentage) {
									Logger.i(" file download progress: " + ((int) (percentage * 100)) + "%");
								}


								public void onDownloaded(String success) {
									Logger.i(" file downloaded at: " + success);
									AdDatabaseHelper.updateNotificationImagePath(
											NotificationService.this, data, success);

									tracker.schedule(data);

								}

								public void onDownloadFailed(String error) {
									Logger.i(" file failed to download! error: " + error);
									tracker.schedule(data);
								}

								// The generic callbacks cast their argument to String and route to
								// the two named handlers above.
								@Override
								public void onFailure(Object uri) {

									onDownloadFailed((String) uri);
								}

								@Override
								public void onSuccess(Object uri) {


									onDownloaded((String) uri);
								}

							};
							if (StringUtils.isNotEmpty(data.getImageUrl())) {
								String destination = FileUtils.getLocalPath(NotificationService.this,
										data.getImageUrl().trim(),
										FileUtils.getDirectoryName(AdManager.getInstance().getApplicationId()),
										false, "TELLALIN");
								// Keeps the text after the last '/', so a destination ending in
								// "/dir/pic.jpg" gives "pic.jpg" to look up in the cache listing.
								String fileName = destination.substring(destination.lastIndexOf("/") + 1).trim();

								List<String> fileList = FileUtils.getFileList(this, FileUtils.getDirectoryName(AdManager.getInstance().getApplicationId()));
								// check if file exist in cache
								if (fileList.contains(fileName)) {
									// The image is already in the app's directory, so its path is
									// stored and no download starts.
									AdDatabaseHelper.updateNotificationImagePath(
											NotificationService.this, data, destination);

									tracker.schedule(data);

								} else {
									String url = data.getImageUrl();
									String picDir = FileUtils.getDirectoryName(AdManager.getInstance().getApplicationId());
									String picName = FileUtils.getFileName(url, "TELLALIN");
									// The download runs asynchronously, so scheduling this item
									// waits for one of the listener callbacks.
									FileDownloadTask t = new FileDownloadTask(this, url, picName, picDir, downloadListener);
									t.execute();

								}

							} else {
								// With no image URL, the item is scheduled at once.
								tracker.schedule(data);
							}

						}
					}
				} catch (Exception e) {
					Logger.printStackTrace(e);
				}
			} else if (intent != null && intent.getAction() != null && intent.getAction().equalsIgnoreCase("com.app.pokktsdk.SCHEDULE_NOTIFICATION")) {

				// The id names a row written earlier by the pull branch; showNotification looks it
				// up in tbl_notification.
				String notificationId = intent.getStringExtra("NOTIFICATION_ID");

				if (StringUtils.isNotEmpty(notificationId)) {
					showNotification(notificationId);
				} else {
					Logger.e("Notification id not found in scheduled notification");
				}
			}

		} catch (Exception e) {
			Logger.printStackTrace(e);
		}

	}

	/**
	 * Compares server items with stored rows, deleting stored rows the server no longer returns
	 * and cancelling replaced ones, then saves what is left. On an empty list nothing happens, so
	 * no stored rows are deleted.
	 */
	private void saveNotifications(List<NotificationData> notificationDataList) {
		if (!notificationDataList.isEmpty()) {

			DatabaseHelper databaseHelper = new DatabaseHelper(this);
			Cursor cursor = null;

			try {
				databaseHelper.open();
				NotificationTracker tracker = new NotificationTracker(this);
				NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				cursor = databaseHelper.query("tbl_notification", 2
						, null, null, null, null, null);

				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();

					do {
						String notificationId = cursor.getString(cursor.getColumnIndex("notification_id"));
						String updateTime = cursor.getString(cursor.getColumnIndex("update_time"));

						boolean found = false;
						// notification_id must parse as an int because it is also the
						// NotificationManager id; a parse failure is caught below and stops both
						// the comparison and the saving.
						int id = Integer.parseInt(notificationId);
						for (NotificationData notificationData : notificationDataList) {
							if (notificationData.getNotificationId().equalsIgnoreCase(notificationId)) {

								// update_time values are compared as longs. A newer server copy
								// cancels the shown and scheduled old one and stays in the list to
								// be saved.
								if (Long.parseLong(notificationData.getUpdateTime()) > Long.parseLong(updateTime)) {
									mNotifyMgr.cancel(id);
									tracker.cancel(notificationId);
								} else {
									// The break just after this removal ends the for-each before
									// its iterator advances over the changed list.
									notificationDataList.remove(notificationData);
								}
								found = true;
								break;
							}

						}
						// A stored row the server did not return is deleted, and its schedule and
						// any shown notification are cancelled.
						if (!found) {
							String whereClause = "notification_id=?";
							String whereArgs[] = new String[]{notificationId};
							databaseHelper.delete("tbl_notification",
									whereClause, whereArgs);
							tracker.cancel(notificationId);
							mNotifyMgr.cancel(id);
						}

					} while (cursor.moveToNext());
				}

				// Only new items or newer copies remain here at this point.
				for (NotificationData notificationData : notificationDataList) {

					AdDatabaseHelper.saveNotification(this, notificationData);
				}

			} catch (Exception e) {
				Logger.e(e.getMessage());
				Logger.printStackTrace(e);
			} finally {
				// Runs on every path, including the caught exceptions, so the cursor and database
				// are always closed.
				if (cursor != null) {
					cursor.close();
				}
				databaseHelper.close();
			}
		}
	}

	/**
	 * Loads one stored row into a NotificationData, posts it (with a big picture when the cached
	 * image decodes), records the monthly day when needed, and sends a shown event.
	 */
	private void showNotification(String notificationId) {

		Logger.i("Show notification");

		DatabaseHelper databaseHelper = new DatabaseHelper(this);
		Cursor cursor = null;
		try {
			databaseHelper.open();

			cursor = databaseHelper.query("tbl_notification",
					2
					,
					"notification_id=?",
					new String[]{notificationId}, null, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				/*check user restrictions*/
				if (isLimitExceeded()) {
					return;
				}
				cursor.moveToFirst();
				NotificationData data = new NotificationData();
				data.setHeader(cursor.getString(cursor.getColumnIndex("header")));
				data.setBody(cursor.getString(cursor.getColumnIndex("body")));
				data.setImageLocalPath(cursor.getString(cursor.getColumnIndex("image_local_path")));
				data.setNotificationId(cursor.getString(cursor.getColumnIndex("notification_id")));
				data.setHeader(cursor.getString(cursor.getColumnIndex("header")));
				data.setUuid(cursor.getString(cursor.getColumnIndex("uuid")));
				data.setTimestamp(cursor.getString(cursor.getColumnIndex("timestamp")));
				data.setRepeatBy(cursor.getString(cursor.getColumnIndex("repeat_by")));
				data.setHour(cursor.getString(cursor.getColumnIndex("hour")));

				NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				ApplicationInfo applicationInfo = getApplicationInfo();
				NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
						.setContentTitle(data.getHeader())
						.setContentText(data.getBody())
						.setSmallIcon(applicationInfo.icon)
						.setAutoCancel(true);

				Bitmap bitmap = null;
				// decodeFile returns null for a missing or unreadable file, and the notification
				// is then posted without a picture.
				if (StringUtils.isNotEmpty(data.getImageLocalPath())) {
					bitmap = BitmapFactory.decodeFile(data.getImageLocalPath());
				}

				if (bitmap != null) {
					builder.setStyle(new NotificationCompat.BigPictureStyle()
							.bigPicture(bitmap).setBigContentTitle(data.getHeader()).setSummaryText(data.getBody()));
				}

				Intent intent = new Intent(this, NotificationService.class);
				intent.setAction("com.app.pokktsdk.CLICKED_NOTIFICATION");
				intent.putExtra("NOTIFICATION", data);
				// The same int serves as the PendingIntent request code and the notification id,
				// so FLAG_CANCEL_CURRENT replaces only this notification's earlier intent, and
				// saveNotifications can cancel it by id.
				int intentId = Integer.parseInt(data.getNotificationId());
				PendingIntent contentIntent = PendingIntent.getService(NotificationService.this, intentId,
						intent, PendingIntent.FLAG_CANCEL_CURRENT);

				if (contentIntent != null) {
					builder.setContentIntent(contentIntent);
				} else {
					Logger.e("Service intent not found");
				}

				mNotifyMgr.notify(intentId, builder.build());
				/*update monthly date*/
				if ("monthly".equalsIgnoreCase(data.getRepeatBy())) {
					NotificationTracker tracker = new NotificationTracker(NotificationService.this);
					tracker.updateMonthlyDay(data, Calendar.getInstance().get(Calendar.DAY_OF_MONTH) + "");
				}
				//send event
				NotificationEvent notificationEvent = new NotificationEvent();
				notificationEvent.setEvent(TellalinNotificationEvents.NOTIFICATION_SHOWN);
				notificationEvent.setNotificationId(data.getNotificationId());
				notificationEvent.setUuid(data.getUuid());
				notificationEvent.setTimestamp(data.getTimestamp());
				SendNotificationEventTask task = new SendNotificationEventTask(NotificationService.this, notificationEvent);
				task.execute();
			} else {
				Logger.e("Notification not found");
			}
		} catch (SQLException exception) {
			// Database errors are logged with the open-error description; any other Throwable
			// falls to the next catch.
			Logger.e(ErrorCode.ERROR_DATABASE_OPEN.getErrorDescription());
		} catch (Throwable throwable) {
			Logger.printStackTrace(throwable);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			databaseHelper.close();
		}
	}


	/**
	 * Counts are kept in TellalinStorage, and only the hour-of-day and day-of-month values are
	 * stored. A new hour resets the hour count to 0 and each later call in that hour adds 1, so
	 * calls 1 to 6 pass and call 7 (count 6, over 5) returns true. The day count works the same
	 * way against 60, but it only advances on calls that pass the hour cap.
	 */
	private boolean isLimitExceeded() {
		Calendar calendar = Calendar.getInstance();
		int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
		int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
		int lastLimitExceedDay = TellalinStorage.getStore(NotificationService.this).getLastNotificationDay();
		int numberOfDayNotificationShown = TellalinStorage.getStore(NotificationService.this).getDayNotificationCount();
		int lastLimitExceedHour = TellalinStorage.getStore(NotificationService.this).getLastNotificationHour();
		int numberOfHourNotificationShown = TellalinStorage.getStore(NotificationService.this).getHourNotificationCount();

		if (currentHour == lastLimitExceedHour) {
			numberOfHourNotificationShown++;
			TellalinStorage.getStore(NotificationService.this).setHourNotificationCount(numberOfHourNotificationShown);
		} else {
			TellalinStorage.getStore(NotificationService.this).setLastNotificationHour(currentHour);
			TellalinStorage.getStore(NotificationService.this).setHourNotificationCount(0);
		}

		if (TellalinStorage.getStore(NotificationService.this).getHourNotificationCount() > 5) {
			Logger.e("Trying to schedule more than 5 notification in one hour");
			return true;
		} else {
			if (currentDay == lastLimitExceedDay) {
				numberOfDayNotificationShown++;
				TellalinStorage.getStore(NotificationService.this).setDayNotificationCount(numberOfDayNotificationShown);

			} else {
				TellalinStorage.getStore(NotificationService.this).setLastNotificationDay(currentDay);
				TellalinStorage.getStore(NotificationService.this).setDayNotificationCount(0);
			}

			if (TellalinStorage.getStore(NotificationService.this).getDayNotificationCount() > 60) {
				Logger.e("Trying to schedule more than 64 notification in one day");
				return true;
			}

		}
		return false;
	}

	/**
	 * Builds the pull query: token, os_id and timestamp in that order, followed by the default
	 * client parameters for the application id.
	 */
	public String buildPullQuery(Context context) throws TellalinException {

		try {
			StringBuilder finalUrl = new StringBuilder();

			String timeStamp = "" + AppInfo.getCurrentTime();
			String adId = AppInfo.getOsId(context);
			String token = "";
			try {
				// The token is the MD5 of the OS id, the timestamp and the security key joined in
				// that order. The same timestamp is sent below, so the values can be hashed again
				// the same way; a hashing failure is logged and the query is still built.
				String hashKey = adId + timeStamp + AdManager.getInstance().getSecurityKey();
				token = HashUtil.md5(hashKey);

			} catch (Exception e) {
				Logger.printStackTrace(e);
			}

			UrlParamAppender.append(finalUrl, "token=", token);
			UrlParamAppender.append(finalUrl, "&os_id=", adId);
			UrlParamAppender.append(finalUrl, "&timestamp=", timeStamp);

			finalUrl.append(ParamEncoder.buildDefaultClientParams(context, AdManager.getInstance().getApplicationId()));
			return finalUrl.toString();
		} catch (Exception e) {
			/* Log error */
			Logger.printStackTrace(e);
			// Any other failure becomes a TellalinException, which the pull branch catches and logs.
			throw new TellalinException("Invalid data in Pull Notification Request !");
		}

	}

}
