/*
 * Sends HTTP requests to one configurable server base URL and hands each result to a callback
 * interface. JSON calls go from apiGet or apiPost through apiCommonJson, which screens the status
 * code, and then through apiGeneric, which downloads raw bytes via Util. File downloads come in
 * three forms: plain, cancellable with progress, and cancellable behind a dialog. The cancellable
 * forms share a synchronized list of random tokens that the background loop polls. FileLoader
 * keeps one JSON resource reloaded on a timer and notifies its listeners, and the single shared
 * instance holds the base URL and the debug level that gates all logging.
 */
package com.nordalio.api;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/** This class manages interaction with the generic interface to the server. */
public class UgiServer {

	/**
	 * Levels are compared by ordinal, so their order here matters: each level includes the logging
	 * of every level before it.
	 */
	public enum DebugLevels {None,Error,OneLine,Data,Verbose};

	/**
	 * Created when the class loads, and the private constructor blocks other instances, so the
	 * base URL and debug level are shared by every caller.
	 */
	private static final UgiServer singleton = new UgiServer();
	public static UgiServer getSingleton() {
		return singleton;
	}
	private UgiServer() { }

	private String serverUrlBase = "https://api.nordalio.com";
	public String getServerUrlBase() {
		return serverUrlBase;
	}
	public void setServerUrlBase(String url) {
		serverUrlBase = url;
	}

	private DebugLevels debugLevel = DebugLevels.None;
	public DebugLevels getDebugLevel() {
		return debugLevel;
	}
	public void setDebugLevel(DebugLevels level) {
		debugLevel = level;
	}
	/**
	 * Example: at Data (ordinal 3), checks for Error (1) and OneLine (2) pass but a check for
	 * Verbose (4) does not; at None only a check for None passes.
	 */
	public boolean isDebugLevelOrAbove(DebugLevels minDebugLevel) {
		return debugLevel.ordinal() >= minDebugLevel.ordinal();
	}

	// --------------------------------------------------------------------------

	public interface ApiGenericCompletion {
		void exec(byte[] data,int responseCode,String responseMessage);
	}

	// --------------------------------------------------------------------------

	public void apiGeneric(String path, String method, byte[] requestData, final ApiGenericCompletion completion) {

		// The JSON content type is sent whatever requestData holds; the Verbose flag lets Util log
		// its own request details.
		Util.loadUrlToByteArrayLow(serverUrlBase + path,method,requestData,"application/json; charset=utf-8",isDebugLevelOrAbove(DebugLevels.Verbose),
				new Util.LoadUrlToByteArrayCompletion() {
			@Override
			public void exec(byte[] data,int responseCode,String responseMessage) {
				// A null body is logged as 0 bytes and still passed on unchanged.
				if (isDebugLevelOrAbove(DebugLevels.Data)) Ugi.log("   RETURN: " + (data != null ? data.length : 0) + " bytes");
				completion.exec(data,responseCode,responseMessage);
			}
		});

	}

	// --------------------------------------------------------------------------

	public interface ApiJsonCompletion<T> {
		void exec(T result,int responseCode);
	}

	/**
	 * There are three outcomes: a non-200 status gives null with that code, a 200 with no body
	 * gives null with 200, and otherwise the body is parsed into resultClass.
	 */
	public <T> void apiCommonJson(String path, String method, byte[] requestData, final Class resultClass, final ApiJsonCompletion<T> completion) {

		apiGeneric(path,method,requestData,new ApiGenericCompletion() {
			@Override
			public void exec(byte[] data, int responseCode, String responseMessage) {
				// Any status but 200 fails here, including other 2xx codes such as 201 or 204.
				if (responseCode != HttpURLConnection.HTTP_OK) {
					if (isDebugLevelOrAbove(DebugLevels.Error)) Ugi.log("   SERVER ERROR: " + responseCode);
					completion.exec(null,responseCode);
				} else if (data == null) {
					completion.exec(null,responseCode);
				} else {
					completion.exec(Util.jsonObjectFromByteArray(data,resultClass),responseCode);
				}
			}
		});

	}

	/** This routine makes a request to the server and is passed an object built from the
	 *  returned JSON data.
	 * @param path The path part of the API URL, appended to the server URL base.
	 * @param resultClass The class object for the object giving the structure of the JSON data to be returned.
	 * @param completion The completion handler to called, passing through the results of the request.
	 */
	public void apiGet(String path, Class resultClass, ApiJsonCompletion<?> completion) {
		if (isDebugLevelOrAbove(DebugLevels.OneLine)) Ugi.log("GET: " + path);
		apiCommonJson(path, "GET", null, resultClass, completion);
	}

	/** This routine makes a request to the server and is passed an object built from the
	 *  returned JSON data as well as a model object used to build JSON data to send to the
	 *  server.
	 * @param path The path part of the API URL, appended to the server URL base.
	 * @param params Object that will be converted to JSON to be sent to the server.
	 * @param resultClass The class object for the object giving the structure of the JSON data to be returned.
	 * @param completion The completion handler to called, passing through the results of the request.
	 */
	public void apiPost(String path, Object params, Class resultClass, ApiJsonCompletion<?> completion) {
		if (isDebugLevelOrAbove(DebugLevels.OneLine)) Ugi.log("PUT: " + path);
		String paramsJson = Util.jsonObjectToString(params,false);
		if (isDebugLevelOrAbove(DebugLevels.Data)) Ugi.log("   PARAMS: " + paramsJson);
		byte[] requestData = paramsJson.getBytes();
		apiCommonJson(path, "POST", requestData, resultClass, completion);
	}

	// --------------------------------------------------------------------------

	public static String urlEncode(String s) {
		try {
			s = URLEncoder.encode(s,"UTF-8");
		} catch (UnsupportedEncodingException ex) {
			Ugi.log("urlEncode: " + s,ex);
		}
		return s;
	}

	// --------------------------------------------------------------------------

	public interface LoadFileCompletion {
		void exec(int responseCode, String responseMessage);
	}

	public void loadFile(final String path, final File destinationFile, final LoadFileCompletion completion) {
		if (isDebugLevelOrAbove(DebugLevels.OneLine)) Ugi.log("LOAD FILE: " + path);
		Util.loadUrlToFile(serverUrlBase + path, destinationFile, "GET", null, null, isDebugLevelOrAbove(DebugLevels.Verbose), new Util.LoadUrlToFileCompletion() {
			@Override
			public void exec(int responseCode, String responseMessage) {
				// This only gates logging; completion receives Util's result at every debug level.
				if (isDebugLevelOrAbove(DebugLevels.OneLine)) {
					if (responseCode == HttpURLConnection.HTTP_OK) {
						Ugi.log("LOAD FILE: " + path + " -- " + destinationFile.length() + " bytes");
					} else {
						Ugi.log("LOAD FILE: " + path + " -- error " + responseCode + " -- " + responseMessage);
					}
				}
				completion.exec(responseCode,responseMessage);
			}
		});
	}

	// --------------------------------------------------------------------------

	public interface LoadFileWithProgressCompletion {
		void exec(int responseCode, String responseMessage, boolean cancelled);
	}
	public interface LoadFileProgressCallback {
		void exec(int bytesRead, int bytesTotal);
	}

	private final Random tokenRandom = new Random();
	/**
	 * Holds the tokens of downloads still allowed to run, and it is synchronized because the
	 * background loop and the main thread both touch it. Removing a token is what cancels a
	 * download.
	 */
	private final List<Long> loadFileTokens = Collections.synchronizedList(new ArrayList<Long>());

	/**
	 * An unknown or finished token matches nothing, so nothing happens. A cancel takes effect only
	 * at the loop's next check, before the next read.
	 */
	public void loadFileCancel(Object token) {
		loadFileTokens.remove(token);
	}

	/**
	 * Returns the token at once, before any network work. Progress callbacks run on the background
	 * thread, while completion is posted to the main thread.
	 */
	public Object loadFileWithProgress(final String path, final File destinationFile, final LoadFileWithProgressCompletion completion, final LoadFileProgressCallback fileProgressCallback) {

		if (isDebugLevelOrAbove(DebugLevels.OneLine)) Ugi.log("LOAD FILE: " + path + " -- start");

		final long token = tokenRandom.nextLong();

		loadFileTokens.add(token);

		Util.runInBackground(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection urlConnection = null;
				FileOutputStream outputStream = null;

				try {

					URL url = new URL(UgiServer.getSingleton().getServerUrlBase() + path);
					urlConnection = (HttpURLConnection)url.openConnection();
					urlConnection.setRequestMethod("GET");
					urlConnection.connect();

					final int responseCode = urlConnection.getResponseCode();
					final String responseMessage = urlConnection.getResponseMessage();

					if (responseCode != HttpURLConnection.HTTP_OK) {
						if (isDebugLevelOrAbove(DebugLevels.OneLine)) Ugi.log("LOAD FILE: " + path + " -- error " + responseCode + " -- " + responseMessage);
						// On a failed status the destination is deleted, so no file is left
						// behind.
						destinationFile.delete();
					} else {

						final int expectedLength = urlConnection.getContentLength();

						// The first progress report is (0, total) before any byte arrives; total
						// is -1 when the server sends no length.
						fileProgressCallback.exec(0,urlConnection.getContentLength());

						InputStream inputStream = urlConnection.getInputStream();

						outputStream = new FileOutputStream(destinationFile);

						byte[] buf = new byte[4096];
						int total = 0;
						for (;;) {
							// This return skips the normal completion. The finally block still
							// closes the stream and connection, and the partial file is not
							// deleted here.
							if (!loadFileTokens.contains(token)) {
								if (isDebugLevelOrAbove(DebugLevels.OneLine)) Ugi.log("LOAD FILE: " + path + " -- cancelled");
								Util.runOnMainThread(new Runnable() {
									@Override
									public void run() {
										// A cancel is reported as code 0 with a null message and
										// cancelled set to true.
										completion.exec(0,null,true);
									}
								});
								return;
							}
							int len = inputStream.read(buf);
							// read gives -1 at end of stream; 0 is handled the same way.
							if (len <= 0) {
								break;
							}
							total += len;
							outputStream.write(buf, 0, len);
							fileProgressCallback.exec(total,expectedLength);
						}

						if (isDebugLevelOrAbove(DebugLevels.OneLine)) Ugi.log("LOAD FILE: " + path + " -- finish, " + destinationFile.length() + " bytes" + (expectedLength != destinationFile.length() ? " -- expected " + expectedLength + " bytes" : ""));
						// getContentLength() is -1 when the server sends no length: such a download
						// has nothing to check against, and its file is kept.
						if (expectedLength >= 0 && expectedLength != destinationFile.length()) {
							destinationFile.delete();
						}

					}

					// The token is removed on the main thread just before completion runs. After a
					// length mismatch, completion still reports 200 even though the file has been
					// deleted.
					Util.runOnMainThread(new Runnable() {
						@Override
						public void run() {
							loadFileTokens.remove(token);
							completion.exec(responseCode,responseMessage,false);
						}
					});

				} catch (final IOException ex) {
					// An I/O failure deletes the file and reports code -1 with the exception
					// message.
					if (isDebugLevelOrAbove(DebugLevels.OneLine)) Ugi.log("LOAD FILE: " + path + " -- exception " + ex.getMessage());
					destinationFile.delete();
					Util.runOnMainThread(new Runnable() {
						@Override
						public void run() {
							loadFileTokens.remove(token);
							completion.exec(-1,ex.getMessage(),false);
						}
					});
				} finally {
					// Runs on every exit from the try, including the cancel return.
					Util.silentClose(outputStream);
					if (urlConnection != null) urlConnection.disconnect();
				}

			}
		});

		return token;

	}

	// --------------------------------------------------------------------------

	public void loadFileWithCancel(Context context, final String path, final File destinationFile, String title, final LoadFileWithProgressCompletion completion) {
		// Removing the old file first means a cancelled or failed load never leaves an earlier
		// copy in place.
		destinationFile.delete();
		// The one-element array lets the cancel Runnable, built before the token exists, read the
		// token assigned below. A tap before that assignment passes null, which matches no token.
		final Object[] token = new Object[1];
		final Object alert = UgiUiUtil.showCancel(context,title,"0%", new Runnable() {
			@Override
			public void run() {
				loadFileCancel(token[0]);
			}
		});
		token[0] = loadFileWithProgress(path,destinationFile, new LoadFileWithProgressCompletion() {
			@Override
			public void exec(int responseCode,String responseMessage,boolean cancelled) {
				// The dialog is hidden on every outcome, including a cancel.
				UgiUiUtil.hideUI(alert);
				completion.exec(responseCode,responseMessage,cancelled);
			}
		}, new LoadFileProgressCallback() {
			@Override
			public void exec(final int bytesRead, final int bytesTotal) {
				// Progress arrives on the background thread, so it is posted to the main thread
				// before the alert is touched.
				Util.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						// Multiplying as long avoids int overflow past about 21 MB. Without a total
						// (no length sent, or 0) there is no percentage, and the alert keeps its text.
						if (bytesTotal > 0) {
							// Example: 5,000,000 of 20,000,000 bytes gives 500,000,000 /
							// 20,000,000 = 25%.
							int percent = (int)(bytesRead * 100L / bytesTotal);
							UgiUiUtil.updateAlert(alert,percent + "%");
						}
					}
				});
			}
		});
	}

	// --------------------------------------------------------------------------

	public static class FileLoader<JsonClass> {

		/**
		 * The three reload delays are 10 s, 300 s (5 min) and 21600 s (6 h).
		 */
		private final int RELOAD_AFTER_ERROR_WITH_NEVER_SUCCESSFUL_SECONDS = 10;
		private final int RELOAD_AFTER_ERROR_WITH_PREVIOUSLY_SUCCESSFUL_SECONDS = 300;
		private final int RELOAD_AFTER_SUCCESS_SECONDS = 21600;

		/**
		 * This is not final because setPath replaces it.
		 */
		private String path;
		private final Class jsonClass;

		private JsonClass data;
		public JsonClass getData() { return data; }

		private int responseCode;
		public int getResponseCode() { return responseCode; }

		/**
		 * Set when the path changes during a request, so that the reply for the old path is
		 * dropped and the new path is loaded.
		 */
		private boolean pathChangedSinceLoad = false;
		/**
		 * Blocks a second request while one is in flight; load() called meanwhile returns without
		 * doing anything.
		 */
		private boolean loading = false;
		private final List<Runnable> listeners;

		/**
		 * The first load starts here, so data is still null when the constructor returns.
		 */
		public FileLoader(String path, Class jsonClass) {
			this.path = path;
			this.jsonClass = jsonClass;
			listeners = new ArrayList<Runnable>();
			load();
		}

		/**
		 * Listeners run at once with data null and keep seeing null until the new path loads.
		 */
		public void setPath(String path) {
			this.path = path;
			data = null;
			pathChangedSinceLoad = true;
			load();
			callListeners();
		}

		/**
		 * The listener runs immediately only if data is already loaded. The same object is
		 * returned so the caller can pass it to removeListener.
		 */
		public Runnable addListener(Runnable listener) {
			listeners.add(listener);
			if (data != null) listener.run();
			return listener;
		}

		public void removeListener(Runnable listener) {
			listeners.remove(listener);
		}

		protected void callListeners() {
			for (Runnable r : listeners) r.run();
		}

		/**
		 * Each completed load schedules the next one on the main thread, so polling continues for
		 * as long as the loader's timers keep firing.
		 */
		public void load() {
			if (!loading) {
				loading = true;
				pathChangedSinceLoad = false;
				UgiServer.getSingleton().apiGet(path, jsonClass, new ApiJsonCompletion<JsonClass>() {
					@Override
					public void exec(JsonClass result, int responseCode) {
						loading = false;
						// A stale reply is discarded and no timer is set from it; the fresh load
						// schedules its own timer.
						if (pathChangedSinceLoad) {
							load();
						} else {
							FileLoader.this.responseCode = responseCode;
							// A failed reload keeps the data already loaded.
							if (responseCode == HttpURLConnection.HTTP_OK) data = result;
							callListeners();
							// haveLoadedSuccessfully is data != null, so a 200 reply with a null
							// result counts as never loaded. Example: a first failure waits 10 s,
							// a success waits 21600 s, and a failure after an earlier success
							// waits 300 s.
							int seconds = getReloadDelaySeconds(data != null,responseCode == HttpURLConnection.HTTP_OK);
							// If a request is already in flight when this fires, for instance
							// after setPath, the load() call does nothing.
							Util.runOnMainThreadDelayed(seconds*1000,new Runnable() {
								@Override
								public void run() {
									load();
								}
							});
						}
					}
				});
			}
		}

		protected int getReloadDelaySeconds(boolean haveLoadedSuccessfully, boolean previousLoadWasSuccessful) {
			return !haveLoadedSuccessfully ? RELOAD_AFTER_ERROR_WITH_NEVER_SUCCESSFUL_SECONDS : previousLoadWasSuccessful ? RELOAD_AFTER_SUCCESS_SECONDS : RELOAD_AFTER_ERROR_WITH_PREVIOUSLY_SUCCESSFUL_SECONDS;
		}

	}

}
