/*
 * Query-string helpers, plus the one blocking HTTP call that the SDK's requests go through. The
 * append helpers write into a StringBuilder the caller owns and encode each value through
 * ParamEncoder.encode. sendRequest opens a connection with the stored timeout, writes a form body
 * for POST and returns the whole response as a UTF-8 string. Every failure reaches the caller as a
 * TellalinException, so one catch covers it, and the connection is disconnected on every path.
 */
package com.tellalin.sdk.utils;

import android.content.Context;

import com.tellalin.app.pokktsdk.exceptions.TellalinException;
import com.tellalin.app.pokktsdk.util.StringUtils;
import com.tellalin.app.pokktsdk.util.TellalinStorage;
import com.tellalin.sdk.net.RequestMethodType;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Builds query strings and sends the SDK's HTTP requests.
 */
public final class UrlParamAppender {

    /**
     * Appends the key (with its own "&" where one is needed) and the URL-encoded value.
     */
    public static void appendParam(StringBuilder sb, String key, String value) {
        // The key is written as given, so it must already be url-safe; only the value is encoded.
        sb.append(key).append(ParamEncoder.encode(value));
    }

    /**
     * Same as appendParam, with the same encoding.
     */
    public static void append(StringBuilder sb, String key, String value) {
        appendParam(sb, key, value);
    }

    /**
     * Like appendParam, but leaves out a parameter with no value.
     */
    public static void appendOptionalParam(StringBuilder sb, String key, String value) {
        // Null and empty values both leave the builder untouched.
        if (StringUtils.isNotEmpty(value)) {
            appendParam(sb, key, value);
        }
    }

    public static boolean isValidUrl(String url) {
        try {
            // Only an absolute http or https url passes: a relative or malformed url throws inside
            // URL and gives false, and an ftp url gives false.
            String protocol = new URL(url).getProtocol();
            return protocol.equals("http") || protocol.equals("https");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Same as sendGetRequest: a GET with no body.
     */
    public static String sendRequest(String url, Context context) throws TellalinException {
        return sendRequest(url, null, RequestMethodType.GET, context);
    }

    public static String sendGetRequest(String url, Context context) throws TellalinException {
        return sendRequest(url, null, RequestMethodType.GET, context);
    }

    /**
     * Sends the request and answers the response body; a POST sends the body form-encoded. An
     * error status or a failed connection throws.
     */
    public static String sendRequest(String url, String body, RequestMethodType method, Context context)
            throws TellalinException {
        HttpURLConnection connection = null;
        try {
            // The stored timeout is in seconds: 30 becomes 30000 ms for both connect and read, and
            // a stored 0 means HttpURLConnection waits with no limit.
            int timeout = TellalinStorage.getStore(context).getHttpRequestsTimeout() * 1000;
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            // The enum constant's name is sent as the HTTP verb.
            connection.setRequestMethod(method.name());
            if (method == RequestMethodType.POST) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                // A null body posts an empty form; the body is sent as given, so its values must
                // already be encoded.
                out.write((body != null ? body : "").getBytes("UTF-8"));
                out.close();
            }
            // getResponseCode sends the request and reads the status line, so the POST body has to
            // be written before it.
            int status = connection.getResponseCode();
            // A 404 gives "HTTP 404 from " plus the url; any status below 400 goes on to read the
            // body.
            if (status >= 400) {
                throw new TellalinException("HTTP " + status + " from " + url);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            // Reads in 8 KB chunks until end of stream, so the whole body is held in memory.
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1; ) {
                response.write(buffer, 0, read);
            }
            in.close();
            return response.toString("UTF-8");
        } catch (TellalinException e) {
            // Rethrown as it is, so the status message is not wrapped again by the catch below.
            throw e;
        } catch (Exception e) {
            // Timeouts, unknown hosts, malformed urls and I/O errors all become one
            // TellalinException that carries the original exception's text.
            throw new TellalinException("request to " + url + " failed: " + e);
        } finally {
            if (connection != null) {
                // Runs on success and failure alike and releases the connection.
                connection.disconnect();
            }
        }
    }
}
