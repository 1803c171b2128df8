/*
 * Drives the plug-ins under Robolectric as a Unity host would, printing each call and its result
 * rather than asserting anything. The single test publishes a built activity as
 * UnityPlayer.currentActivity and walks through PlatformHelper, RTGWrapper and DataConverter. It
 * then loads a banner and a fullscreen ad against a local RTBAdServer, and reads DeviceInfo after
 * seeding a GPS fix. The class is its own banner and fullscreen delegate, so callbacks print
 * between the steps. settle() runs after the asynchronous steps to drain the main looper and the
 * Unity log.
 */
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.bramemex.unitygeckohelper.PlatformHelper;
import com.brasavo.rtgmanager.RTGWrapper;
import com.brasavo.rtgmanager.utils.DataConverter;
import com.melnoto.adserver.RTBAdServer;
import com.melnoto.sdk.RTBBannerRequestConfiguration;
import com.melnoto.sdk.RTBBannerView;
import com.melnoto.sdk.RTBBannerViewDelegate;
import com.melnoto.sdk.RTBFullscreenAd;
import com.melnoto.sdk.RTBFullscreenDelegate;
import com.melnoto.sdk.RTBFullscreenRequestConfiguration;
import com.melnoto.sdk.internal.adformats.fullscreen.RTBFullscreenActivity;
import com.melnoto.sdk.internal.helpers.RTBSDKController;
import com.unity3d.player.UnityPlayer;
import com.zalnenor.android.min.DeviceInfo;
import com.zalnenor.android.min.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileWriter;
import java.net.URI;
import java.util.Locale;
import java.util.Map;

/**
 * Plays the host's part: Unity's player activity calling the plug-ins as the game's scripts do, and an
 * app showing ads from the ad server stand-in and reading DeviceInfo. Run with: mvn test -Pexample
 */
@RunWith(RobolectricTestRunner.class)
public class Example implements RTBBannerViewDelegate, RTBFullscreenDelegate {

    /**
     * Prints one line per step as "job -> result". The result goes through string concatenation,
     * so a null result prints as the word null.
     */
    private static void print(String job, Object result) {
        System.out.println(job + " -> " + result);
    }

    /** Lets posted work and other threads finish, then prints what reached Unity. */
    private static void settle(long millis) throws InterruptedException {
        // Idles the main looper again every 20 ms until the deadline passes. Work that other
        // threads post later, such as a delegate call from an ad request thread, still runs before
        // settle returns. For example, settle(200) gives about ten idle passes.
        for (long end = System.nanoTime() + millis * 1_000_000; System.nanoTime() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // ShadowLog captures android.util.Log calls, and only entries tagged Unity are printed.
        // Clearing afterwards keeps the next settle from printing them again, and it also drops
        // RTBSDK lines logged meanwhile.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            print("  UnitySendMessage", item.msg);
        }
        ShadowLog.clear();
    }

    @Test
    public void run() throws Exception {
        // setup() takes the activity through create, start and resume, so it has a window, a files
        // directory and a content view to add the banner to.
        Activity unityActivity = Robolectric.buildActivity(Activity.class).setup().get();
        Application application = unityActivity.getApplication();
        // MailManager.sendEmail reads UnityPlayer.currentActivity to build and start its intent,
        // so it is set before any plug-in call.
        UnityPlayer.currentActivity = unityActivity;

        System.out.println("== PlatformHelper");
        PlatformHelper helper = PlatformHelper.instance();
        helper.loadSite("https://example.com/muhle-rules");
        // getNextStartedActivity pops the most recent intent that this activity started, so each
        // read consumes one launch.
        print("loadSite", shadowOf(unityActivity).getNextStartedActivity().getDataString());
        helper.openBrasaVoFacebook();
        // The Facebook page intent is read from the application's shadow, not the activity's, as
        // PlatformHelperTest reads it too.
        print("openBrasaVoFacebook", shadowOf(application).getNextStartedActivity().getDataString());
        print("getAppTypeVersion", helper.getAppTypeVersion() + " " + helper.getAppTypeVersionByName());
        // Only GOOGLE_PLAY_VERSION prints as Google Play; any other store value prints the second
        // label.
        print("getAndroidStore", helper.getAndroidStore() == PlatformHelper.GOOGLE_PLAY_VERSION ? "Google Play" : "Amazon");
        print("getVersionName", helper.getVersionName());
        print("getAndroidVersion", helper.getAndroidVersion());
        print("getDeviceLanguage", helper.getDeviceLanguage());
        print("getDeviceName", helper.getDeviceName());
        print("getScreenDimension", helper.getScreenDimension());
        print("getCurrentVolumeInfo", helper.getCurrentVolumeInfo());
        print("audioPlayerIsPlaying", helper.audioPlayerIsPlaying());
        // The file is written before openMailbox so the path names an existing file; MailManager
        // attaches a file only when isFile() holds.
        File log = new File(unityActivity.getFilesDir(), "muhle.log");
        try (FileWriter writer = new FileWriter(log)) {
            writer.write("game log");
        }
        helper.openMailbox("Muhle feedback", "Version 2.17.1", "support@example.com", log.getPath());
        // Intent.createChooser puts the mail intent into the chooser's EXTRA_INTENT, so the mail
        // is unwrapped from there.
        Intent mail = shadowOf(unityActivity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        print("openMailbox", mail + " " + mail.getExtras());
        print("isEdgeDevice", helper.isEdgeDevice());

        System.out.println("== RTGWrapper");
        // Each review call is followed by settle, so anything posted to the main looper or logged
        // under the Unity tag prints before the next call.
        RTGWrapper.instance().RequestReviewInfo(true, "", "");
        settle(200);
        RTGWrapper.instance().LaunchPreCachedReviewFlow(true, "", "");
        settle(200);
        RTGWrapper.instance().LaunchReviewFlow(true, "ReviewPopup", "OnReviewDone");
        settle(200);

        System.out.println("== DataConverter");
        DataConverter converter = DataConverter.instance();
        print("convertMapIntoString", converter.convertMapIntoString(Map.of("level_int", "3")));
        print("convertMapIntoBundle", converter.convertMapIntoBundle(Map.of("level_int", "3")));
        // The sample strings are key=value pairs, each ending in a semicolon.
        print("convertStringIntoMap", converter.convertStringIntoMap("level_int=3;name=ann;"));
        print("convertStringIntoHashMap", converter.convertStringIntoHashMap("level_int=3;won_bool=true;time_float=2.5;"));

        System.out.println("== com.melnoto.sdk");
        // init reads the ad server address from the manifest meta-data. The port of that address
        // is where the local RTBAdServer listens, and RTBAdRequestManager posts bid requests to
        // the same address.
        RTBSDKController.INSTANCE.init(application);
        RTBAdServer server = new RTBAdServer(URI.create(RTBSDKController.INSTANCE.getAdServerUrl()).getPort());
        RTBBannerView banner = new RTBBannerView(unityActivity);
        banner.setDelegate(this);
        ((ViewGroup) unityActivity.findViewById(android.R.id.content)).addView(banner);
        banner.load(new RTBBannerRequestConfiguration("menu_banner", application.getPackageName()));
        // A whole second is left for the network round trip, so the delegate lines and the
        // rendered markup are in place before they are read.
        settle(1000);
        WebView bannerWebView = (WebView) banner.getChildAt(0);
        // RTBAdWebView.renderAd posts loadDataWithBaseURL to the main looper, so the markup is
        // readable here only after a settle.
        print("banner renders", shadowOf(bannerWebView).getLastLoadDataWithBaseURL().data);
        banner.renderTestAd("<a href=\"https://example.com/test-ad\">test ad</a>");
        settle(50);
        print("banner renderTestAd", shadowOf(bannerWebView).getLastLoadDataWithBaseURL().data);
        // Calling the WebViewClient directly stands in for a tap on the link. RTBAdWebView's
        // client reports the click to its interaction delegate and then starts an ACTION_VIEW
        // intent with FLAG_ACTIVITY_NEW_TASK.
        shadowOf(bannerWebView).getWebViewClient().shouldOverrideUrlLoading(bannerWebView, "https://example.com/test-ad");
        settle(50);
        print("banner click opens", shadowOf(unityActivity).getNextStartedActivity().getDataString());
        Robolectric.buildActivity(Activity.class).setup();
        settle(50);

        RTBFullscreenAd fullscreenAd = new RTBFullscreenAd(unityActivity);
        fullscreenAd.setDelegate(this);
        RTBFullscreenRequestConfiguration configuration = new RTBFullscreenRequestConfiguration("level_end", application.getPackageName());
        print("fullscreen load", fullscreenAd.load(configuration));
        settle(1000);
        print("fullscreen load again while held", fullscreenAd.load(configuration));
        print("fullscreen show", fullscreenAd.show(unityActivity));
        Intent shown = shadowOf(unityActivity).getNextStartedActivity();
        // The creative travels in the intent extra that RTBFullscreenActivity.onCreate renders.
        print("fullscreen activity", shown.getComponent().getClassName() + " " + shown.getStringExtra("com.melnoto.sdk.Intent_Creative"));
        // Robolectric only records started intents, so the fullscreen activity is built by hand
        // from the captured intent.
        RTBFullscreenActivity fullscreen = Robolectric.buildActivity(RTBFullscreenActivity.class, shown).setup().get();
        settle(50);
        // RTBFullscreenActivity sets a FrameLayout as its content, with the ad WebView added first
        // and the close button second.
        ViewGroup layout = (ViewGroup) ((ViewGroup) fullscreen.findViewById(android.R.id.content)).getChildAt(0);
        WebView fullscreenWebView = (WebView) layout.getChildAt(0);
        // A link opened in the fullscreen ad makes RTBFullscreenActivity send the
        // RTB_FULLSCREEN_ACTIVITY_AD_CLICKED broadcast to its own package.
        shadowOf(fullscreenWebView).getWebViewClient().shouldOverrideUrlLoading(fullscreenWebView, "https://example.com/fullscreen-click");
        settle(50);
        // The close button calls finish(), which broadcasts RTB_FULLSCREEN_ACTIVITY_FINISH before
        // the activity closes; settle lets that broadcast be delivered.
        layout.getChildAt(1).performClick();
        settle(50);
        print("fullscreen show again", fullscreenAd.show(unityActivity));
        fullscreenAd.showTestAd(unityActivity, "<b>test fullscreen</b>");
        print("fullscreen showTestAd", shadowOf(unityActivity).getNextStartedActivity().getStringExtra("com.melnoto.sdk.Intent_Creative"));
        server.stop();

        System.out.println("== DeviceInfo");
        // The permission grant, the enabled provider and a fresh last-known fix together let a
        // LocationManager lookup return the fix set up here.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
        Location gpsFix = new Location(LocationManager.GPS_PROVIDER);
        gpsFix.setLatitude(48.2);
        gpsFix.setLongitude(16.37);
        // The fix is stamped with the current time so its age is close to zero.
        gpsFix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, gpsFix);
        // The method reference is a Locale-to-String function; toLanguageTag yields tags such as
        // en-US.
        DeviceInfo deviceInfo = new DeviceInfo(new Environment(), unityActivity, Locale::toLanguageTag);
        print("screen (dp)", deviceInfo.getScreenWidth() + "x" + deviceInfo.getScreenHeight());
        print("device / model / OS", deviceInfo.getDevice() + " / " + deviceInfo.getModel() + " / " + deviceInfo.getOsVersion());
        print("locale", deviceInfo.getLocale());
        print("orientation", deviceInfo.getOrientation());
        print("android id", deviceInfo.getAndroidId());
        print("http agent", deviceInfo.getHttpAgent());
        print("web user agent", deviceInfo.getUserAgent());
        print("format", deviceInfo.getDeviceFormat());
        print("last location", deviceInfo.getLastLocation());
    }

    /**
     * Each delegate callback only prints, indented, so it shows up under the step that set it off.
     */
    @Override
    public void bannerViewDidReceiveAd(RTBBannerView bannerView, float cpm) {
        print("  banner delegate", "received ad, CPM " + cpm);
    }

    @Override
    public void bannerViewDidFailToReceiveAd(RTBBannerView bannerView, String errorMessage) {
        print("  banner delegate", "failed: " + errorMessage);
    }

    @Override
    public void bannerViewDidRecordClick(RTBBannerView bannerView) {
        print("  banner delegate", "click");
    }

    @Override
    public void bannerViewDidPauseForAd(RTBBannerView bannerView) {
        print("  banner delegate", "pause");
    }

    @Override
    public void bannerViewDidResumeAfterAd(RTBBannerView bannerView) {
        print("  banner delegate", "resume");
    }

    @Override
    public void fullscreenAdDidReceiveAd(RTBFullscreenAd fullscreenAd, float cpm) {
        print("  fullscreen delegate", "received ad, CPM " + cpm);
    }

    @Override
    public void fullscreenAdDidFailToReceiveAd(RTBFullscreenAd fullscreenAd, String errorMessage) {
        print("  fullscreen delegate", "failed: " + errorMessage);
    }

    @Override
    public void fullscreenAdDidPauseForAd(RTBFullscreenAd fullscreenAd) {
        print("  fullscreen delegate", "pause");
    }

    @Override
    public void fullscreenAdDidResumeAfterAd(RTBFullscreenAd fullscreenAd) {
        print("  fullscreen delegate", "resume");
    }

    @Override
    public void fullscreenAdDidRecordClick(RTBFullscreenAd fullscreenAd) {
        print("  fullscreen delegate", "click");
    }
}
