package com.zentavo.custom;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;

import com.zentavo.custom.animations.ProgressLoaderViewController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends one request to the backend when constructed: on a background thread it POSTs the JSON
 * text to domain_path + "api" as multipart/form-data (field "json", plus the file under its field
 * name when one is given), then hands the reply body to the callback on the main thread. A failed
 * call (no connection, or a status other than 200) shows the network error alert instead.
 * message and response hold the last reply's envelope; the callers set them.
 */
public class WebService {
	public static String message = "";
	public static String response = "";
	public static String domain_path = "http://127.0.0.1:8080/";

	public interface myCallback {
		void onServiceResponse(String response);
	}

	/**
	 * Form A, JSON only. flag is true at every call site and is not used here. isShowLoader shows
	 * the loading dialog while the call runs, except on a pull-to-refresh, whose own spinner
	 * already turns. pb, when given, is visible while the call runs.
	 */
	public WebService(Context ctx, String json, myCallback cb, boolean isPullToRefresh, ProgressBar pb, boolean flag, boolean isShowLoader) {
		// Form A is Form B with no file part. flag is not passed on.
		this(ctx, json, cb, isPullToRefresh, pb, null, null, isShowLoader);
	}

	// Form B, JSON and one file uploaded under fileField (no file part when file is null).
	public WebService(final Context ctx, final String json, final myCallback cb, boolean isPullToRefresh, final ProgressBar pb, final File file, final String fileField, boolean isShowLoader) {
		ProgressLoaderViewController loader = null;
		// When show fails, loader stays null and the request still runs without a dialog.
		if (isShowLoader && !isPullToRefresh) {
			try {
				loader = new ProgressLoaderViewController(ctx, Global.dialog_theme);
				loader.setCancelable(false);
				loader.setCanceledOnTouchOutside(false);
				loader.show();
			} catch (Exception e) {
				loader = null;
			}
		}
		if (pb != null) {
			pb.setVisibility(View.VISIBLE);
		}

		// A final copy so the main thread Runnable can dismiss the same loader.
		final ProgressLoaderViewController shownLoader = loader;
		// The callback, the alerts and the pb changes must run on the main thread, so the reply is
		// posted to its looper.
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				String reply;
				try {
					reply = post(json, file, fileField);
				} catch (Exception e) {
					// Any exception, a refused connection included, becomes null, the same as a
					// non-200 status. Both show the network error alert.
					Global.ShowLog("WebService-error = " + e.getMessage());
					reply = null;
				}
				final String result = reply;
				mainHandler.post(new Runnable() {
					public void run() {
						if (shownLoader != null) {
							try {
								// A failed dismiss is ignored so the reply still reaches the
								// callback.
								shownLoader.dismiss();
							} catch (Exception e) {
							}
						}
						if (pb != null) {
							pb.setVisibility(View.INVISIBLE);
						}
						if (result == null) {
							try {
								Global.ShowAlertMessage(ctx, Global.keyValue(ctx, "network_error"));
							} catch (Exception e) {
							}
						} else {
							// Runs on the main thread. Nothing checks whether ctx is still shown.
							cb.onServiceResponse(result);
						}
					}
				});
			}
		}, "WebService").start();
	}

	// Returns the reply body, or null when the status is not 200.
	private static String post(String json, File file, String fileField) throws Exception {
		// A new boundary for each request, such as "----ZentavoBoundary123".
		String boundary = "----ZentavoBoundary" + System.currentTimeMillis();
		HttpURLConnection conn = (HttpURLConnection) new URL(domain_path + "api").openConnection();
		try {
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

			OutputStream out = conn.getOutputStream();
			// Each part is --boundary CRLF, its headers, a blank line, the body and CRLF. The
			// closing --boundary-- line ends the request.
			out.write(("--" + boundary + "\r\n"
					+ "Content-Disposition: form-data; name=\"json\"\r\n\r\n").getBytes("UTF-8"));
			out.write(json.getBytes("UTF-8"));
			out.write("\r\n".getBytes("UTF-8"));
			if (file != null) {
				out.write(("--" + boundary + "\r\n"
						+ "Content-Disposition: form-data; name=\"" + fileField + "\"; filename=\"" + file.getName() + "\"\r\n"
						+ "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
				FileInputStream in = new FileInputStream(file);
				copy(in, out);
				in.close();
				out.write("\r\n".getBytes("UTF-8"));
			}
			out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
			// The request body is complete once out is closed. getResponseCode then waits for the
			// reply.
			out.close();

			// Only 200 counts as success. Any other status returns null without reading the body.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			copy(in, body);
			in.close();
			// Decoded as UTF-8 whatever charset the reply names.
			return body.toString("UTF-8");
		} finally {
			// Runs even when writing or reading throws.
			conn.disconnect();
		}
	}

	/**
	 * Neither stream is closed here, so the callers close them.
	 */
	private static void copy(InputStream in, OutputStream out) throws Exception {
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
	}
}
