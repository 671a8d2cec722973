package com.velrizo.jiliang.stubs;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the script of assets/index.html, as Robolectric's WebView runs no JavaScript: it
 * keeps each onNative(event, data) call that the app evaluates in the page, in order.
 */
@Implements(WebView.class)
public class Page extends ShadowWebView {
    private static final String CALL = "onNative(\"";
    /** Each call as {event, data}, data being the JSON text that the app sent. */
    public static final List<String[]> events = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        int quote = script.indexOf('"', CALL.length());
        events.add(new String[]{script.substring(CALL.length(), quote), script.substring(quote + 2, script.length() - 1)});
    }

    /** The data of the latest event of that name, or null when none came. */
    public static String last(String event) {
        for (int i = events.size() - 1; i >= 0; i--) {
            if (events.get(i)[0].equals(event)) return events.get(i)[1];
        }
        return null;
    }
}
