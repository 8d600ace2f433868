package com.brarovex.UHFReader;

import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.ExposedJsApi;
import org.robolectric.Robolectric;

/**
 * Cordova's Android host over a Robolectric activity, set up as CordovaActivity does, and called
 * the way cordova.js calls it: the gap_init prompt for the bridge secret (polling mode), then
 * exec and retrieveJsMessages on the _cordovaNative interface (CordovaBridge's jsExec and
 * jsRetrieveJsMessages).
 */
public class CordovaHost {

	private final ExposedJsApi bridge;
	private final int bridgeSecret;
	private int callbackId;

	public CordovaHost() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ConfigXmlParser parser = new ConfigXmlParser();
		parser.parse(activity);
		CordovaInterfaceImpl cordova = new CordovaInterfaceImpl(activity);
		CordovaWebViewImpl appView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(activity, parser.getPreferences()));
		appView.init(cordova, parser.getPluginEntries(), parser.getPreferences());
		cordova.onCordovaInit(appView.getPluginManager());

		WebView webView = (WebView) appView.getView();
		// Only the string result is read below, so the result listener does nothing.
		JsPromptResult prompt = new JsPromptResult(result -> { });
		// Bridge mode 0 is polling. The prompt's answer is the bridge secret that every later exec
		// and retrieveJsMessages call must pass.
		webView.getWebChromeClient().onJsPrompt(webView, parser.getLaunchUrl(), "", "gap_init:0", prompt);
		bridgeSecret = Integer.parseInt(prompt.getStringResult());
		bridge = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
	}

	/** cordova.exec on the UHFReader service: the messages the host hands back at once. */
	public List<String> exec(String action, String arguments) throws Exception {
		// Callback ids run UHFReader1, UHFReader2, … in call order for each host, and the tests
		// match on them.
		return messages(bridge.exec(bridgeSecret, "UHFReader", action, "UHFReader" + ++callbackId, arguments));
	}

	/** The messages the host hands back to cordova.js polling it for millis. */
	public List<String> poll(long millis) throws Exception {
		List<String> messages = new ArrayList<>();
		// Polls every 50 ms until the time is up. Zero or negative millis gives an empty list.
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50)) {
			messages.addAll(messages(bridge.retrieveJsMessages(bridgeSecret, false)));
		}
		return messages;
	}

	/** Splits the host's packed "length message" text into its messages. */
	private static List<String> messages(String packed) {
		List<String> messages = new ArrayList<>();
		// Each message is "length space text". A '*' where a length would start ends the parse,
		// and null or empty text gives no messages. For example, "3 abc5 hello" gives "abc" and
		// "hello".
		for (int at = 0; packed != null && at < packed.length() && packed.charAt(at) != '*'; ) {
			int space = packed.indexOf(' ', at);
			int end = space + 1 + Integer.parseInt(packed.substring(at, space));
			messages.add(packed.substring(space + 1, end));
			at = end;
		}
		return messages;
	}
}
