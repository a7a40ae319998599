/*
 * Tests for the Website737127 activity under Robolectric: starting it from the main list, loading
 * asset pages, the refresh item's progress state, routing links by scheme, error recovery, back
 * navigation and downloads. Each test builds a fresh activity through the open helpers. It drives
 * the WebViewClient and download listener that the activity registered, read back from the shadow
 * WebView. It then checks recorded side effects: the last loaded URL, started intents, toasts and
 * dialogs.
 */
package com.mivorio.dev842139.app976894;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {

    /**
     * The asset page loaded when the intent carries no start page extra.
     */
    private static final String CONTENT = "file:///android_asset/Website737127/index.html";

    private Website737127 open(Intent intent) {
        // setup runs create, start and resume, so each call yields a new activity with its own
        // WebView and client.
        return Robolectric.buildActivity(Website737127.class, intent).setup().get();
    }

    private Website737127 open() {
        return open(new Intent(RuntimeEnvironment.getApplication(), Website737127.class));
    }

    private static ShadowWebView web(Website737127 activity) {
        return shadowOf(activity.webView);
    }

    private static WebViewClient client(Website737127 activity) {
        return web(activity).getWebViewClient();
    }

    @Test
    public void startScreenListsAndOpensWebScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[] classes = main.getResources().getStringArray(R.array.activity_000_classes);
        // The item index is found by class name in the string array, and the list item at that
        // same index must be the title, so list order follows the array order.
        int index = Arrays.asList(classes).indexOf(Website737127.class.getName());
        assertEquals(main.getString(R.string.Website737127_activity_title),
                main.getListView().getAdapter().getItem(index));

        // The click only records the intent; getNextStartedActivity pops it so it can be replayed
        // into a real activity.
        shadowOf(main.getListView()).performItemClick(index);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(Website737127.class.getName(), started.getComponent().getClassName());

        Website737127 web = open(started);
        assertEquals(CONTENT, web(web).getLastLoadedUrl());
    }

    @Test
    public void startPageExtraLoadsAssetPage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Website737127.class)
                .putExtra("com.mivorio.dev842139.app976894.NAVIGATION_PAGE", "/about.html");
        // The extra path is appended to the asset folder: "/about.html" becomes the about.html
        // page beside index.html.
        assertEquals("file:///android_asset/Website737127/about.html", web(open(intent)).getLastLoadedUrl());
    }

    @Test
    public void refreshReloadsAndShowsProgressWhileLoading() {
        Website737127 activity = open();
        WebView view = activity.webView;
        String page = "https://127.0.0.1/page.html";
        // Starting a page expands the refresh item's action view as a progress indicator, and
        // finishing collapses it.
        client(activity).onPageStarted(view, page, null);
        assertTrue(activity.refreshItem.isActionViewExpanded());
        client(activity).onPageFinished(view, page);
        assertFalse(activity.refreshItem.isActionViewExpanded());

        // Loading about:blank moves the last loaded URL away, so the next assertion shows refresh
        // reloads the page reported through the client callbacks.
        view.loadUrl("about:blank");
        assertTrue(activity.onOptionsItemSelected(activity.refreshItem));
        assertEquals(page, web(activity).getLastLoadedUrl());
    }

    @Test
    public void httpLinksLoadInsideAndOtherSchemesGoOutside() {
        Website737127 activity = open();
        WebView view = activity.webView;
        // False lets the WebView load http(s) itself, and no intent is started.
        assertFalse(client(activity).shouldOverrideUrlLoading(view, "https://127.0.0.1/next.html"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        String[][] links = {
                // link, action, data, toast when no app takes it
                {"tel:+1 555-0100", Intent.ACTION_DIAL, "tel:+15550100", "dialer_not_available"},
                {"sms:5550100?body=Hi%20there", Intent.ACTION_SENDTO, "sms:5550100", "no_app_found_to_open_url"},
                {"mailto:info@example.com", Intent.ACTION_VIEW, "mailto:info@example.com", "no_email_clients_configured"},
                {"geo:0,0?q=park", Intent.ACTION_VIEW, "geo:0,0?q=park", "no_app_found_to_open_map_location"},
                {"market://details?id=x.y", Intent.ACTION_VIEW, "market://details?id=x.y", "no_app_found_to_open_market_link"},
                {"vnd.youtube:abc", Intent.ACTION_VIEW, "vnd.youtube:abc", "no_app_found_to_open_url"},
        };
        for (String[] link : links) {
            // True means the activity took the link; each link starts one intent, popped here so
            // the next pass sees only its own.
            assertTrue(link[0], client(activity).shouldOverrideUrlLoading(view, link[0]));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(link[0], link[1], started.getAction());
            // Data is decoded before comparing; "tel:+1 555-0100" must arrive as "tel:+15550100",
            // and the sms query is dropped from the data.
            assertEquals(link[0], link[2], Uri.decode(started.getDataString()));
            if (link[0].startsWith("sms")) {
                // The sms body query, decoded, goes into the sms_body extra.
                assertEquals("Hi there", started.getStringExtra("sms_body"));
            }
        }

        // With activity checking on, startActivity throws when nothing resolves the intent, so
        // this loop exercises the toast fallback for each scheme.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        for (String[] link : links) {
            assertTrue(link[0], client(activity).shouldOverrideUrlLoading(view, link[0]));
            // The fourth column names a string resource, looked up by name to get the expected
            // toast text.
            int message = activity.getResources().getIdentifier(link[3], "string", activity.getPackageName());
            assertEquals(link[0], activity.getString(message), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void failedMainPageShowsBlankPageAndRetryReloads() {
        Website737127 activity = open();
        WebView view = activity.webView;
        String page = "https://127.0.0.1/missing.html";
        client(activity).onPageStarted(view, page, null);
        // a failed image of the page is not a failed page
        client(activity).onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "x", "https://127.0.0.1/a.png");
        // No dialog yet, because the failing URL differs from the page being loaded.
        assertNull(ShadowDialog.getLatestDialog());

        client(activity).onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "x", page);
        // An error for the page itself replaces it with about:blank and shows a retry dialog.
        assertEquals("about:blank", web(activity).getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs work posted by the button before the reload is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(page, web(activity).getLastLoadedUrl());
    }

    @Test
    public void backWalksHistoryBeforeLeaving() {
        Website737127 activity = open();
        web(activity).pushEntryToHistory(CONTENT);
        // Two history entries allow exactly one goBack.
        web(activity).pushEntryToHistory("file:///android_asset/Website737127/about.html");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        activity.dispatchKeyEvent(back);
        // Back is handled as a down then up pair; the first press goes back once and keeps the
        // activity open.
        activity.dispatchKeyEvent(KeyEvent.changeAction(back, KeyEvent.ACTION_UP));
        assertEquals(1, web(activity).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        activity.dispatchKeyEvent(back);
        activity.dispatchKeyEvent(KeyEvent.changeAction(back, KeyEvent.ACTION_UP));
        // With no history left to go back to, the count stays at 1 and back finishes the activity.
        assertEquals(1, web(activity).getGoBackInvocations());
        assertTrue(activity.isFinishing());

        // the renderer died and took the WebView with it: back leaves
        activity = open();
        // After the renderer is reported gone, back finishes the activity and goBack is not called
        // on the WebView.
        client(activity).onRenderProcessGone(activity.webView, null);
        activity.dispatchKeyEvent(back);
        activity.dispatchKeyEvent(KeyEvent.changeAction(back, KeyEvent.ACTION_UP));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void downloadGoesToViewer() {
        Website737127 activity = open();
        String file = "https://127.0.0.1/song.mp3";
        // A download is handed to an ACTION_VIEW intent carrying the URL as data and the MIME type
        // as type.
        web(activity).getDownloadListener().onDownloadStart(file, "agent", "attachment", "audio/mpeg", 100);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse(file), started.getData());
        assertEquals("audio/mpeg", started.getType());
    }
}
