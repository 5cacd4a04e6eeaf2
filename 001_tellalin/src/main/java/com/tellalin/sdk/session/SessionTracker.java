package com.tellalin.sdk.session;

import android.content.Context;

import com.tellalin.app.pokktsdk.exceptions.TellalinException;
import com.tellalin.app.pokktsdk.util.FileUtils;
import com.tellalin.app.pokktsdk.util.TellalinStorage;
import com.tellalin.app.pokktsdk.util.StringUtils;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.models.InAppPurchaseDetail;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.net.InAppPurchaseTask;
import com.tellalin.sdk.net.NetworkTask;
import com.tellalin.sdk.net.SendIgaAnalyticsTask;
import com.tellalin.sdk.net.SendNetworkTrackerTask;
import com.tellalin.sdk.net.SendSessionDataTask;
import com.tellalin.sdk.net.SessionInitTask;
import com.tellalin.sdk.utils.AppInfo;
import com.tellalin.sdk.utils.InputValidator;
import com.tellalin.sdk.utils.ParamEncoder;
import com.tellalin.sdk.utils.UrlParamAppender;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * this class keeps track of session data and sends it to Tellalin-Servers.
 *
 */
public class SessionTracker {

	/**
	 * holds the current session start status
	 */
	private static AtomicBoolean sessionStarted = new AtomicBoolean(false);

	/**
	 * local reference to the saved session details
	 */
	private static SessionHistory sessionHistory = null;

	/**
	 * local reference to the saved session data
	 */
	private static Session currentSession = null;

	/**
	 * Starts a new session and marks it as active
	 */
	public static synchronized void startSession(Context context) {

		Logger.d("starting session manager...");

		if (sessionStarted.get()) {
			return;
		}

		// Only one caller at a time gets here. The flag is set once the session exists, so a caller
		// that sees it set can use currentSession.
		loadSession(context);
		if (sessionHistory == null) {
			Logger.d("creating new session details...");
			sessionHistory = new SessionHistory();
		}

		Logger.d("creating new session data...");
		currentSession = sessionHistory.createSession();
		sessionStarted.set(true);

		saveSession(context);
	}

	/**
	 * method to let the caller check session status at any time
	 */
	public static boolean isSessionStarted() {
		return sessionStarted.get();
	}

	/**
	 * reads the saved session details for future use
	 */
	private static void loadSession(Context context) {
		Logger.d("reading session-details...");

		ObjectInputStream objectInputStream = null;
		FileInputStream fis = null;
		// Cleared first so that a failed read leaves it null. startSession then builds a fresh
		// SessionHistory rather than keeping a partly read one.
		sessionHistory = null;
		boolean deleteCorruptedFile = false;

		try {
			fis = context.openFileInput("savedTellalinSession");
			objectInputStream = new ObjectInputStream(fis);
			sessionHistory = (SessionHistory) objectInputStream.readObject();

		} catch (FileNotFoundException e) {
			Logger.d("no existing session found!");
		} catch (ClassNotFoundException e) {
			Logger.d("serialization class mismatch ... deleting old file !!");
			deleteCorruptedFile = true;
		} catch (OptionalDataException e) {
			Logger.d("Optional data issue ... deleting old file !!");
			deleteCorruptedFile = true;
		} catch (StreamCorruptedException e) {
			Logger.d("Stream data issue ... deleting old file !!");
			deleteCorruptedFile = true;
		} catch (IOException e) {
			Logger.d("IO Exception ... will try again !!");
			deleteCorruptedFile = true;
		} finally {

			if (objectInputStream != null) {
				try {
					objectInputStream.close();
				} catch (Exception e) {
				}
			} else if (fis != null) {
				try {
					fis.close();
				} catch (Exception e) {
				}
			}

			// Runs after the stream is closed. Every read failure other than a missing file
			// deletes the file, including a plain IOException, so the next save starts a new
			// history file.
			if (deleteCorruptedFile) {
				// the session file lives in the app's private files directory
				FileUtils.deleteFile(
						new File(context.getFilesDir(), "savedTellalinSession"));
			}
		}
	}

	/**
	 * method to perform save operation for session details after it has been updated.
	 */
	private static void saveSession(Context context) {
		Logger.d("saving session-details...");
		ObjectOutputStream objectOutputStream = null;

		try {
			// MODE_PRIVATE replaces the file, so each save rewrites the whole history, not just
			// the changed session.
			FileOutputStream fos = context.openFileOutput("savedTellalinSession",
					Context.MODE_PRIVATE);  
			objectOutputStream = new ObjectOutputStream(fos);
			objectOutputStream.writeObject(sessionHistory);
			objectOutputStream.flush();
			fos.getFD().sync();

		} catch (Exception e) {
			Logger.printStackTrace("Error saving session-details! ", e);
		} finally {
			if (objectOutputStream != null) {
				try {
					objectOutputStream.close();
				} catch (Exception e) {
					Logger.printStackTrace(e);
				}
			}
		}
	}

	/**
	 * method to send all session-details to Tellalin-Servers
	 */
	public static void sendSessions(Context context) {

		Logger.d("sending session data...");
		Logger.d("total sessions to send: "
				+ sessionHistory.getSessions().size());

		// sessionHistory is set only through startSession, so a session must have been started
		// before this runs.
		if (sessionHistory.getSessions().size() == 0)
			return;

		for (Session session : sessionHistory.getSessions()) {
			try {
				sendSession(context, session);
			} catch (TellalinException e) {
				Logger.printStackTrace(e);
			}
		}
	}

	/**
	 * method to send each session-details (individually) to Tellalin-Servers
	 * 
	 * called internally
	 */
	private static void sendSession(final Context context,
			final Session session) throws TellalinException {

		// The active session is never uploaded or removed. Only the other stored sessions are
		// sent.
		if (session == currentSession)
			Logger.e("Active Session");

		else {

			String accessKey = TellalinStorage.getStore(context).getAccessKey() != null ? TellalinStorage
					.getStore(context).getAccessKey().trim() : "";

			if (StringUtils.isNotEmpty(accessKey)) {

				final List<SessionEvent> events = session
						.getNetworkEvents();
				SendNetworkTrackerTask sendNetworkTrackerAsync = new SendNetworkTrackerTask(
						context,
						events,
						new SendNetworkTrackerTask.NetworkTrackerCallback() {
							@Override
							public void onSuccess(Void result) {
								// The session to clear is found by list equality with the sent
								// events, not by identity.
								closeSessions(context,
										events);
							}

							@Override
							public void onFailure(String error) {
								Logger.i(error);
							}
						});
				sendNetworkTrackerAsync.execute();

				if (InputValidator.isValid(session.getIgaData())) {
					// End time -1 means the session has not ended, so the last active time is
					// used. Example: created 1000, last active 61000, end -1 gives a duration of
					// 60000.
					long sessionDuration = session.getEndTime() != -1 ? session
							.getEndTime()
							: session
							.getLastActiveTime();
					sessionDuration = sessionDuration
							- session.getCreatedTime();

					SendIgaAnalyticsTask sendIgaAnalyticsAsync = new SendIgaAnalyticsTask(
							context,
							session.getIgaData(),
							sessionDuration,
							new SendIgaAnalyticsTask.IgaAnalyticsCallback() {
								@Override
								public void onSuccess(Void result) {
									try {
										session.setIgaData(""); 
										saveSession(context);
									} catch (Exception e) {
									}

								}

								@Override
								public void onFailure(String error) {
									Logger.i(error);
								}
							});
					sendIgaAnalyticsAsync.execute();

				}

				SendSessionDataTask sendSessionDataAsync = new SendSessionDataTask(
						context, toJson(session),
						new SendSessionDataTask.SessionDataCallback() {
							@Override
							public void onSuccess(Void result) {
								// The session is removed and the file rewritten only after the
								// server accepts it. On error it stays stored and is sent again by
								// the next sendSessions.
								removeSession(context, session);
							}

							@Override
							public void onFailure(String error) {
								Logger.i(error);
							}
						});
				sendSessionDataAsync.execute();
			} else {
				Logger.e("Can not reach here without access key");
			}
		}
	}

	/**
	 * removes stored session data after it has been sent to the servers
	 * successfully
	 */
	private static void removeSession(Context context, Session session) {

		Logger.d("removing session with id: " + session.getId());
		// removeSession and closeSessions both lock on the history object, so removing and
		// clearing cannot interleave.
		synchronized (sessionHistory) {
			sessionHistory.getSessions().remove(session);
			saveSession(context);
		}
	}

	/**
	 * updates total revenue generated in current session
	 * 
	 * @param revenue amount to add to the total revenue
	 */
	public static void addRevenue(Context context, float revenue) {

		// Starts a session on demand so currentSession is never null below. The same holds in
		// updateIgaData, recordCount and trackNetworkEvent.
		if (!isSessionStarted()) {
			startSession(context);
		}

		Logger.d("updating total revenue by : " + revenue + "...");
		currentSession.setTotalRevenue(currentSession.getTotalRevenue() + revenue);
		currentSession.setLastActiveTime(AppInfo.getCurrentTime());
		saveSession(context);
	}

	/**
	 * updates iga data in current session
	 */
	public static void updateIgaData(Context context, String jsonString) {
		if (!isSessionStarted()) {
			startSession(context);
		}

		Logger.d("updating iga data...");
		currentSession.setIgaData(jsonString);
		currentSession.setLastActiveTime(AppInfo.getCurrentTime());
		saveSession(context);
	}

	/**
	 * utility method to convert session-details to json
	 */
	private static JSONObject toJson(Session session) {

		JSONObject sessionObj = new JSONObject();

		try {

			long sessionDuration = session.getEndTime() != -1 ? session
					.getEndTime() : session.getLastActiveTime();
			sessionDuration = sessionDuration - session.getCreatedTime();

			sessionObj.put("s_id", session.getId().toString());
			sessionObj.put("s_ct", session.getCreatedTime());
			sessionObj.put("s_lt", session.getLastActiveTime());
			sessionObj.put("s_et", session.getEndTime());

			sessionObj.put("s_d", sessionDuration);
			sessionObj.put("s_tvc", session.getTotalVideoCount());
			sessionObj.put("s_pe", session.getTotalRevenue());

			sessionObj.put("s_pc", session.getPurchaseCount());
			sessionObj.put("s_pp", session.getPurchaseDetails());

		} catch (JSONException e) {

			Logger.printStackTrace(e);
		}

		return sessionObj;
	}

	/**
	 * internal method to record a count for the given ad network in the
	 * current session
	 */
	private static void recordCount(Context context, int adNetworkid) {
		if (!isSessionStarted()) {
			startSession(context);
		}
		currentSession.setAdNetworkId(adNetworkid);
		currentSession
				.incrementCount();
		saveSession(context);
	}

	/**
	 * internal method to record a network tracker event for the given ad
	 * network in the current session
	 */
	public static void trackNetworkEvent(Context context, String adNetworkid,
			NetworkTrackerEvents networkEvent) {
		if (!isSessionStarted()) {
			startSession(context);
		}
		// adNetworkid must be a decimal integer string. Otherwise parseInt throws
		// NumberFormatException to the caller before anything is saved.
		currentSession.trackNetworkEvent(Integer.parseInt(adNetworkid),
				networkEvent);
		saveSession(context);
	}

	/**
	 * internal callback method for network-tracker on successful data sending
	 */
	public static void closeSessions(Context context,
			List<SessionEvent> networkEventAry) {
		synchronized (sessionHistory) {
			if (sessionHistory != null && networkEventAry != null) {
				for (Session session : sessionHistory.getSessions()) {
					if (networkEventAry.equals(session
							.getNetworkEvents())) {
						session.clearNetworkEvents();
						saveSession(context);
					}
				}
			}
		}
	}
	
	/**
	 * method to fetch session id for current session
	 */
	public static UUID getCurrentSessionId(){
		return currentSession != null ? currentSession.getId() : null;
	}

	/**
	 * adds the purchase price to the session revenue and reports the purchase
	 */
	public static void trackPurchase(Context context,
			InAppPurchaseDetail iapDetailObj) {

		try {
			if (iapDetailObj != null) {
				// Revenue is added before the purchase task starts. If addRevenue throws, no task
				// is started and the failure is only logged.
				addRevenue(context, iapDetailObj.getPrice());
				(new InAppPurchaseTask(context, iapDetailObj)).execute();
			} else {
				Logger.d("invalid IAP details provided!");
			}
		} catch (Exception e) {
			Logger.printStackTrace("Track IAP Failed", e);
		}

	}

	/**
	 * reports the app's install to Tellalin-Servers once; a failed report is tried again at the
	 * next call
	 */
	public static void notifyAppInstall(final Context context) {
		if (TellalinStorage.getStore(context).isInstallNotified()) {
			return;
		}
		new NetworkTask(context) {
			@Override
			protected String buildUrl() {
				StringBuilder sb = new StringBuilder("https://vdo.tellalin.com/api/installTracker/track?");
				UrlParamAppender.appendParam(sb, "key=", TellalinStorage.getStore(context).getKey());
				UrlParamAppender.appendParam(sb, "&appId=", AdManager.getInstance().getApplicationId());
				sb.append(ParamEncoder.buildClientParams(context, AdManager.getInstance().getSecurityKey(), false));
				return sb.toString();
			}

			@Override
			protected Object processResult(String response) {
				if (InputValidator.isValid(response)) {
					TellalinStorage.getStore(context).setInstallNotified();
				}
				return response;
			}
		}.execute();
	}

	public static void uploadSessionLogs(Context context){
		(new SessionInitTask(context)).execute();
	}
}
