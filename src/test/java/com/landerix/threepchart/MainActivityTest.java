/*
 * The app's jobs, each started through MainActivity as Android starts it, with Robolectric as the
 * host.
 */
package com.landerix.threepchart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Each test starts MainActivity through Robolectric and then reads the activity's fields (web,
 * bar, splash, fileCb) and the shadows of its WebView, window and system services. The static
 * helpers below store consent, start the activity, report what loaded and press dialog buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Expected start URL whenever neither the launching intent nor a new one supplies a usable URL
     * or login data; the error page also links back to it.
     */
    static final String BASE = "https://tradeportal.example/capp/?src=android";

    /**
     * Stores consent = 1 in the "3ep" preferences, the same value the agree button is shown to
     * write, so the activity skips the consent dialog. commit writes synchronously, so the value
     * is in place before the activity reads it.
     */
    static void giveConsent() {
        RuntimeEnvironment.getApplication().getSharedPreferences("3ep", Context.MODE_PRIVATE)
                .edit().putInt("consent", 1).commit();
    }

    /**
     * A null intent leaves Robolectric's default launch intent. setup runs create, start,
     * postCreate, resume and visible in that order.
     */
    static ActivityController<MainActivity> start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /**
     * Consent must be stored before start, because the activity decides during setup whether to
     * ask first or to load at once.
     */
    static MainActivity startWithConsent() {
        giveConsent();
        return start(null).get();
    }

    /**
     * Null means nothing was loaded; several tests rely on that to show that loading waits for
     * consent.
     */
    static String loaded(MainActivity activity) {
        return shadowOf(activity.web).getLastLoadedUrl();
    }

    /**
     * Robolectric keeps the latest dialog even after it is dismissed, so the isShowing check turns
     * a dismissed dialog into null.
     */
    static AlertDialog shownDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /**
     * Idling the main looper lets posted work, such as the dialog that replaces this one or the
     * page load, run before the next assertion. This throws if no dialog is showing.
     */
    static void press(int button) {
        shownDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchScreenShowsWebViewBarAndSplash() {
        MainActivity activity = startWithConsent();
        // 0xFF050505 is an opaque ARGB colour with red, green and blue each at 5; both system bars
        // must use it.
        assertEquals(0xFF050505, activity.getWindow().getStatusBarColor());
        assertEquals(0xFF050505, activity.getWindow().getNavigationBarColor());

        // The root frame holds the WebView at index 0, the bar at 1 and the splash at 2. A
        // FrameLayout draws children in index order, so the bar and splash lie over the page.
        FrameLayout root = (FrameLayout) activity.web.getParent();
        assertEquals(3, root.getChildCount());
        assertTrue(root.getChildAt(0) == activity.web && root.getChildAt(1) == activity.bar);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, activity.web.getLayoutParams().height);
        assertEquals(Gravity.TOP, ((FrameLayout.LayoutParams) activity.bar.getLayoutParams()).gravity);
        // The bar is a strip 3 high, as its layout params store it, pinned to the top edge.
        assertEquals(3, activity.bar.getLayoutParams().height);

        // The splash holds an image, then two text lines in that order, and stays visible until a
        // page finishes.
        LinearLayout splash = (LinearLayout) root.getChildAt(2);
        assertEquals(View.VISIBLE, splash.getVisibility());
        assertNotNull(((ImageView) splash.getChildAt(0)).getDrawable());
        assertEquals("Acme-Chart", ((TextView) splash.getChildAt(1)).getText().toString());
        assertEquals("PRO CHARTS", ((TextView) splash.getChildAt(2)).getText().toString());

        // Scripts and DOM storage are on. File, content and form-data access are off, HTTP content
        // inside an HTTPS page is refused, text zoom stays at 100 percent, and the user agent ends
        // with the app's token after a space.
        WebSettings s = activity.web.getSettings();
        assertTrue(s.getJavaScriptEnabled() && s.getDomStorageEnabled());
        assertFalse(s.getAllowFileAccess() || s.getAllowContentAccess() || s.getSaveFormData());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, s.getMixedContentMode());
        assertEquals(100, s.getTextZoom());
        assertTrue(s.getUserAgentString().endsWith(" AcmeChartApp/1.0"));
    }

    @Test
    public void firstStartAsksConsentAndAgreeLoadsStartUrl() {
        // Without stored consent the consent dialog shows first and nothing loads until it is
        // answered.
        MainActivity activity = start(null).get();
        assertEquals("حریم خصوصی و اطلاعات شما", shadowOf(shownDialog()).getTitle());
        assertNull(loaded(activity));

        // The positive button agrees: it stores consent 1 and loads BASE.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, activity.getSharedPreferences("3ep", Context.MODE_PRIVATE).getInt("consent", 0));
        assertEquals(BASE, loaded(activity));
    }

    @Test
    public void consentExitClosesAndFullTextLeadsBackToConsent() {
        MainActivity activity = start(null).get();
        // The neutral button opens the full privacy text in a second dialog.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("سیاست حریم خصوصی Acme Trade", shadowOf(shownDialog()).getTitle());
        // The full text's only button asks for consent again
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("حریم خصوصی و اطلاعات شما", shadowOf(shownDialog()).getTitle());
        assertNull(loaded(activity));

        // The negative button declines, and the activity finishes without ever loading a page.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertNull(loaded(activity));
    }

    @Test
    public void rememberedConsentLoadsAtOnce() {
        MainActivity activity = startWithConsent();
        assertNull(shownDialog());
        assertEquals(BASE, loaded(activity));
    }

    @Test
    public void startUrlComesFromLaunchingIntent() {
        giveConsent();
        String own = "https://tradeportal.example/journal?id=7";
        assertEquals(own, loaded(start(new Intent().putExtra("url", own)).get()));
        // The host must be the site's own, not one that only begins with its name
        assertEquals(BASE, loaded(start(new Intent().putExtra("url", "https://tradeportal.example.evil/x")).get()));
        assertEquals("https://tradeportal.example/portal.php?back=capp&apptok=ab%20c",
                loaded(start(new Intent().setData(Uri.parse("threep://login?t=ab%20c"))).get()));
        // A login URI without a t parameter carries no token, so BASE loads.
        assertEquals(BASE, loaded(start(new Intent().setData(Uri.parse("threep://login?x=1"))).get()));
    }

    @Test
    public void newIntentWithConsentLoadsOnlyWithUrlOrData() {
        giveConsent();
        ActivityController<MainActivity> controller = start(null);
        MainActivity activity = controller.get();
        // An intent with neither a url extra nor data leaves the current page in place, so the
        // last load is still BASE. A url extra or a login URI loads at once when consent already
        // exists.
        controller.newIntent(new Intent().putExtra("other", "x"));
        assertEquals(BASE, loaded(activity));

        String own = "https://tradeportal.example/news";
        controller.newIntent(new Intent().putExtra("url", own));
        assertEquals(own, loaded(activity));
        controller.newIntent(new Intent().setData(Uri.parse("threep://login?t=k")));
        assertEquals("https://tradeportal.example/portal.php?back=capp&apptok=k", loaded(activity));
    }

    @Test
    public void newIntentBeforeConsentIsUsedOnAgree() {
        ActivityController<MainActivity> controller = start(null);
        String own = "https://tradeportal.example/news";
        // Before consent the new intent's URL is held rather than loaded; agreeing then loads it
        // instead of BASE.
        controller.newIntent(new Intent().putExtra("url", own));
        assertNull(loaded(controller.get()));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(own, loaded(controller.get()));
    }

    /**
     * Asserts whether the WebView client takes over the URL and returns the next activity the app
     * started, or null. False means the WebView loads the link itself and starts nothing.
     */
    static Intent routed(MainActivity activity, String url, boolean overridden) {
        WebViewClient client = shadowOf(activity.web).getWebViewClient();
        assertEquals(overridden, client.shouldOverrideUrlLoading(activity.web, url));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void linksStayInsideOnlyForOwnHosts() {
        MainActivity activity = startWithConsent();
        assertNull(routed(activity, "https://tradeportal.example/a", false));
        // The www subdomain and the second site's app host also count as own hosts.
        assertNull(routed(activity, "https://www.tradeportal.example/a", false));
        assertNull(routed(activity, "https://app.webportal.example/a", false));

        // A google.php link on the own host is taken over and opened outside with ACTION_VIEW, its
        // query replaced by app=1, so x=2 is dropped. Other hosts and non-web schemes such as tel:
        // are opened outside unchanged.
        Intent google = routed(activity, "https://tradeportal.example/google.php?x=2", true);
        assertEquals(Intent.ACTION_VIEW, google.getAction());
        assertEquals("https://tradeportal.example/google.php?app=1", google.getDataString());
        assertEquals("https://other.example/p", routed(activity, "https://other.example/p", true).getDataString());
        assertEquals("tel:123", routed(activity, "tel:123", true).getDataString());
    }

    @Test
    public void finishedPageHidesSplashAndErrorShowsInlinePage() {
        MainActivity activity = startWithConsent();
        // The reference is kept because the activity clears its splash field once a page finishes.
        View splash = activity.splash;
        WebViewClient client = shadowOf(activity.web).getWebViewClient();
        client.onPageFinished(activity.web, BASE);
        assertEquals(View.GONE, splash.getVisibility());
        assertNull(activity.splash);
        // A second finished page, with no splash left, must not fail.
        client.onPageFinished(activity.web, BASE);

        // A host lookup error replaces the page with inline HTML passed to loadDataWithBaseURL.
        // The HTML is right-to-left, carries an error line and links back to the URL that failed,
        // here BASE.
        client.onReceivedError(activity.web, WebViewClient.ERROR_HOST_LOOKUP, "offline", BASE);
        String html = shadowOf(activity.web).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("dir='rtl'") && html.contains("اتصال برقرار نشد"));
        assertTrue(html.contains("href='" + BASE + "'"));
    }

    @Test
    public void progressBarShowsBelowHundred() {
        MainActivity activity = startWithConsent();
        WebChromeClient chrome = shadowOf(activity.web).getWebChromeClient();
        // Below 100 the bar shows the progress value; at 100 it is set to GONE.
        chrome.onProgressChanged(activity.web, 40);
        assertEquals(View.VISIBLE, activity.bar.getVisibility());
        assertEquals(40, activity.bar.getProgress());
        chrome.onProgressChanged(activity.web, 100);
        assertEquals(View.GONE, activity.bar.getVisibility());
    }

    /** Plays the host's part: the parameters a page's file input hands to onShowFileChooser. */
    static class Params extends WebChromeClient.FileChooserParams {
        /**
         * When true, createIntent throws, which lets a test reach the branch where the chooser
         * intent cannot be built.
         */
        final boolean broken;

        Params(boolean broken) {
            this.broken = broken;
        }

        public int getMode() { return MODE_OPEN; }
        public String[] getAcceptTypes() { return new String[] {"*/*"}; }
        public boolean isCaptureEnabled() { return false; }
        public CharSequence getTitle() { return null; }
        public String getFilenameHint() { return null; }

        public Intent createIntent() {
            if (broken) throw new IllegalStateException("no chooser");
            return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
        }
    }

    /** Records what the page receives. */
    static class Page implements ValueCallback<Uri[]> {
        /**
         * Counts deliveries, so tests can show that each callback is answered exactly once,
         * including with null.
         */
        int calls;
        Uri[] value;

        public void onReceiveValue(Uri[] value) {
            calls++;
            this.value = value;
        }
    }

    @Test
    public void fileChooserDeliversPickedFile() {
        MainActivity activity = startWithConsent();
        Page page = new Page();
        // True means the activity kept the callback and started the chooser for a result with
        // request code 1.
        assertTrue(shadowOf(activity.web).getWebChromeClient().onShowFileChooser(activity.web, page, new Params(false)));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, chooser.requestCode);

        Uri picked = Uri.parse("content://media/doc/5");
        // receiveResult routes the result to onActivityResult. There FileChooserParams.parseResult
        // turns RESULT_OK plus data into a one-element array, and fileCb is then cleared so no
        // later result reaches this page.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(1, page.calls);
        assertEquals(picked, page.value[0]);
        assertNull(activity.fileCb);
    }

    @Test
    public void fileChooserCancelReplaceAndFailure() {
        MainActivity activity = startWithConsent();
        WebChromeClient chrome = shadowOf(activity.web).getWebChromeClient();
        Page first = new Page();
        Page second = new Page();
        chrome.onShowFileChooser(activity.web, first, new Params(false));
        // A second chooser opened while the first is pending answers the first callback with null,
        // so that page is not left waiting, and the second callback takes its place.
        chrome.onShowFileChooser(activity.web, second, new Params(false));
        assertEquals(1, first.calls);
        assertNull(first.value);

        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled chooser makes parseResult give null, which the second page receives once.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, second.calls);
        assertNull(second.value);

        Page third = new Page();
        // When createIntent throws, onShowFileChooser returns false, keeps no callback and never
        // calls the third page.
        assertFalse(chrome.onShowFileChooser(activity.web, third, new Params(true)));
        assertNull(activity.fileCb);
        assertEquals(0, third.calls);
    }

    @Test
    public void downloadIsEnqueuedWithCookiesAndAgent() {
        MainActivity activity = startWithConsent();
        String url = "https://tradeportal.example/files/get?id=3";
        // The cookie stored for the download URL must travel in the request's Cookie header, and
        // the listener's user agent in User-Agent.
        CookieManager.getInstance().setCookie(url, "sid=42");
        // The content disposition gives the file name journal.pdf, which becomes the destination
        // in the public Download folder. A toast confirms the start, and no outside activity is
        // launched.
        shadowOf(activity.web).getDownloadListener().onDownloadStart(url, "agent/1",
                "attachment; filename=\"journal.pdf\"", "application/pdf", 10);

        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        Cursor enqueued = dm.query(new DownloadManager.Query());
        assertTrue(enqueued.moveToFirst());
        // The shadow keeps requests by id, read here from the first row that DownloadManager.query
        // returns.
        DownloadManager.Request request = shadowOf(dm).getRequest(enqueued.getLong(enqueued.getColumnIndex(DownloadManager.COLUMN_ID)));
        assertTrue(shadowOf(request).getRequestHeaders().contains(Pair.create("Cookie", "sid=42")));
        assertTrue(shadowOf(request).getRequestHeaders().contains(Pair.create("User-Agent", "agent/1")));
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, shadowOf(request).getNotificationVisibility());
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/journal.pdf"));
        assertEquals("دانلود شروع شد (پوشه Download)", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void refusedDownloadOpensOutside() {
        MainActivity activity = startWithConsent();
        // DownloadManager accepts only http and https URIs, so this ftp link is not enqueued and
        // is opened through an outside activity instead.
        shadowOf(activity.web).getDownloadListener().onDownloadStart("ftp://tradeportal.example/a.zip", "agent/1", null, "application/zip", 10);
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(0, shadowOf(dm).getRequestCount());
        assertEquals("ftp://tradeportal.example/a.zip", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void backAsksPageThenHistoryThenFinishes() {
        MainActivity activity = startWithConsent();
        // Back first evaluates JavaScript that calls window.EPCBack() and waits for its answer.
        // The answer arrives as a JSON string, hence the quotes. "1" means the page handled back;
        // "0" goes back in WebView history when it can; null with no history finishes. The same
        // callback is reused, so each step is checked against the counts left by the previous one.
        activity.onBackPressed();
        assertTrue(shadowOf(activity.web).getLastEvaluatedJavascript().contains("window.EPCBack()"));
        ValueCallback<String> answer = shadowOf(activity.web).getLastEvaluatedJavascriptCallback();
        shadowOf(activity.web).setCanGoBack(true);
        answer.onReceiveValue("\"1\"");
        assertEquals(0, shadowOf(activity.web).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        answer.onReceiveValue("\"0\"");
        assertEquals(1, shadowOf(activity.web).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(activity.web).setCanGoBack(false);
        answer.onReceiveValue(null);
        assertEquals(1, shadowOf(activity.web).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recreatedActivityRestoresPageInsteadOfLoading() {
        giveConsent();
        ActivityController<MainActivity> controller = start(null);
        // The pushed history entry gives the WebView state worth saving. Pause, save, stop and
        // destroy follow the order of a configuration change.
        shadowOf(controller.get().web).pushEntryToHistory("https://tradeportal.example/news");
        Bundle saved = new Bundle();
        controller.pause().saveInstanceState(saved).stop().destroy();

        // setup(saved) hands the bundle to onCreate, where the activity restores the WebView from
        // it instead of loading BASE.
        MainActivity restored = Robolectric.buildActivity(MainActivity.class).setup(saved).get();
        // The saved page comes back, not the start URL, and no splash waits for it
        assertEquals("https://tradeportal.example/news", loaded(restored));
        assertNull(restored.splash);
    }
}
