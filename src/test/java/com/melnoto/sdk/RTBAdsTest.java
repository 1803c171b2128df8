/*
 * Drives the SDK's banner and fullscreen ads and records each delegate callback as a short string
 * in events, so tests can compare the exact order of callbacks. The test class is itself the
 * delegate for both ad types. startAdServer starts RTBAdServer on the port the SDK controller is
 * configured for, and tearDown stops it. Requests finish on another thread, so awaitEvent polls
 * the main looper until the first event lands. Clicks are simulated through each ad WebView's
 * client.
 */
package com.melnoto.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.melnoto.adserver.RTBAdServer;
import com.melnoto.sdk.internal.adformats.fullscreen.RTBFullscreenActivity;
import com.melnoto.sdk.internal.helpers.RTBSDKController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RTBAdsTest implements RTBBannerViewDelegate, RTBFullscreenDelegate {

    /**
     * The app identifier passed with every request configuration.
     */
    private static final String APP = "com.torratia.muhle.free";

    /**
     * JUnit makes a new instance per test method, so each test starts with an empty list.
     */
    private final List<String> events = new ArrayList<>();
    private Activity activity;
    private RTBAdServer server;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // The server is null in tests that never call startAdServer.
        if (server != null) {
            server.stop();
        }
    }

    /** Starts the ad server stand-in where the manifest's setting points the SDK. */
    private void startAdServer() throws Exception {
        // The controller is initialised with the activity before its ad server URL is read. Only
        // the URL's port is used, because the server binds to loopback.
        RTBSDKController.INSTANCE.init(activity);
        server = new RTBAdServer(URI.create(RTBSDKController.INSTANCE.getAdServerUrl()).getPort());
    }

    /** Runs the main looper until the request, made on another thread, has reached the delegate. */
    private void awaitEvent() throws InterruptedException {
        // At most 500 rounds of 20 ms, about 10 s, ending at the first event. If none arrives, the
        // loop simply ends and the following assertion fails.
        for (int i = 0; i < 500 && events.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void click(WebView adView) {
        // Calls the client's shouldOverrideUrlLoading directly, as if the link were followed, then
        // runs the work this posts to the main looper.
        shadowOf(adView).getWebViewClient().shouldOverrideUrlLoading(adView, "https://ads.example.com/click");
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bannerRendersTheCreativeWithItsPrice() throws Exception {
        startAdServer();
        RTBBannerView banner = new RTBBannerView(activity);
        banner.setDelegate(this);
        banner.setBannerSize(new RTBBannerSize(300, 250));

        // The server prices banners at 1.5, and the creative must show that price in place of its
        // ${AUCTION_PRICE} macro.
        banner.load(new RTBBannerRequestConfiguration("menu_banner", APP));
        awaitEvent();

        assertEquals(List.of("received 1.5"), events);
        // The ad WebView is the banner's first child; this reads the HTML it last loaded with
        // loadDataWithBaseURL.
        String html = shadowOf((WebView) banner.getChildAt(0)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("Ad for menu_banner (300x250) at 1.5 CPM"));
        // The layout height follows the requested 300x250 banner size.
        assertEquals(250, banner.getLayoutParams().height);
    }

    @Test
    public void bannerReportsAnUnreachableServer() throws Exception {
        // Without startAdServer nothing listens at the configured URL, so the failure message is
        // expected to wrap a ConnectException.
        RTBBannerView banner = new RTBBannerView(activity);
        banner.setDelegate(this);

        banner.load(new RTBBannerRequestConfiguration("menu_banner", APP));
        awaitEvent();

        assertEquals(1, events.size());
        assertTrue(events.get(0), events.get(0).startsWith("failed Ad server unreachable: java.net.ConnectException"));
    }

    @Test
    public void bannerClickPausesAndTheNextResumeResumesOnce() {
        RTBBannerView banner = new RTBBannerView(activity);
        banner.setDelegate(this);
        // Loads the given HTML directly, with no server involved.
        banner.renderTestAd("<a href=\"https://ads.example.com/click\">ad</a>");

        click((WebView) banner.getChildAt(0));
        // A click reports "click" and then "pause", and starts an activity viewing the clicked
        // URL.
        assertEquals(List.of("click", "pause"), events);
        assertEquals("https://ads.example.com/click", shadowOf(activity).getNextStartedActivity().getDataString());

        // Two more activities are resumed, yet only one "resume" follows: the banner resumes once
        // after its pause, not on every later activity resume.
        Robolectric.buildActivity(Activity.class).setup();
        Robolectric.buildActivity(Activity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("click", "pause", "resume"), events);
    }

    @Test
    public void fullscreenAdIsHeldUntilShownOnce() throws Exception {
        startAdServer();
        RTBFullscreenAd ad = new RTBFullscreenAd(activity);
        ad.setDelegate(this);
        RTBFullscreenRequestConfiguration configuration = new RTBFullscreenRequestConfiguration("level_end", APP);
        // Showing before any load returns false.
        assertFalse(ad.show(activity));

        assertTrue(ad.load(configuration));
        awaitEvent();
        assertEquals(List.of("received 4.25"), events);
        // While a loaded ad is still held, a second load is refused.
        assertFalse(ad.load(configuration));

        // The first show starts RTBFullscreenActivity with the creative in the Intent_Creative
        // extra. The ad is then used up, so the next show returns false.
        assertTrue(ad.show(activity));
        Intent shown = shadowOf(activity).getNextStartedActivity();
        assertEquals(RTBFullscreenActivity.class.getName(), shown.getComponent().getClassName());
        assertTrue(shown.getStringExtra("com.melnoto.sdk.Intent_Creative").contains("Ad for level_end (fullscreen) at 4.25 CPM"));
        assertFalse(ad.show(activity));

        // Builds the fullscreen activity from the captured intent. Inside its content view, the
        // layout holds the WebView as child 0 and the close button as child 1.
        RTBFullscreenActivity fullscreen = Robolectric.buildActivity(RTBFullscreenActivity.class, shown).setup().get();
        ViewGroup layout = (ViewGroup) ((ViewGroup) fullscreen.findViewById(android.R.id.content)).getChildAt(0);
        click((WebView) layout.getChildAt(0));
        View closeButton = layout.getChildAt(1);
        closeButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // "pause" was recorded when the ad was shown, before the click, and "resume" came with the
        // close, which also finishes the activity. After that, load is accepted again.
        assertEquals(List.of("received 4.25", "pause", "click", "resume"), events);
        assertTrue(fullscreen.isFinishing());
        assertTrue(ad.load(configuration));
    }

    @Override
    public void bannerViewDidReceiveAd(RTBBannerView bannerView, float cpm) {
        // The float prints as given, for example 1.5f as "1.5", which the expected strings rely
        // on.
        events.add("received " + cpm);
    }

    @Override
    public void bannerViewDidFailToReceiveAd(RTBBannerView bannerView, String errorMessage) {
        events.add("failed " + errorMessage);
    }

    @Override
    public void bannerViewDidRecordClick(RTBBannerView bannerView) {
        events.add("click");
    }

    @Override
    public void bannerViewDidPauseForAd(RTBBannerView bannerView) {
        events.add("pause");
    }

    @Override
    public void bannerViewDidResumeAfterAd(RTBBannerView bannerView) {
        events.add("resume");
    }

    @Override
    public void fullscreenAdDidReceiveAd(RTBFullscreenAd fullscreenAd, float cpm) {
        // Shares the event strings used by the banner callbacks, so both ad types are checked the
        // same way.
        events.add("received " + cpm);
    }

    @Override
    public void fullscreenAdDidFailToReceiveAd(RTBFullscreenAd fullscreenAd, String errorMessage) {
        events.add("failed " + errorMessage);
    }

    @Override
    public void fullscreenAdDidPauseForAd(RTBFullscreenAd fullscreenAd) {
        events.add("pause");
    }

    @Override
    public void fullscreenAdDidResumeAfterAd(RTBFullscreenAd fullscreenAd) {
        events.add("resume");
    }

    @Override
    public void fullscreenAdDidRecordClick(RTBFullscreenAd fullscreenAd) {
        events.add("click");
    }
}
