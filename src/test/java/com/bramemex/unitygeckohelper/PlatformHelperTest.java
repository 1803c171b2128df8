/*
 * Checks PlatformHelper under Robolectric through what it starts and what it reports. It covers
 * the intents launched for a site, the Facebook page and a mail; the app type and store read from
 * the package name; app and device facts; the music stream; and the edge-device check. Before each
 * test, setUp publishes a fresh activity to Unity and clears the helper's static sInstance field.
 * Started intents are read back from the shadow of the activity or of the application.
 */
package com.bramemex.unitygeckohelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class PlatformHelperTest {

    /** An Activity whose application reports another package name, as the paid or Amazon builds do. */
    public static class OtherBuildActivity extends Activity {
        /**
         * The field is static because Robolectric constructs the activity itself, so the name has
         * to be set before startUnity runs; it is never reset between tests.
         */
        static String packageName;

        /**
         * Only the application context is wrapped. Code that asks that context for its package
         * name sees packageName, while the activity's own getPackageName is unchanged.
         */
        @Override
        public Context getApplicationContext() {
            return new ContextWrapper(super.getApplicationContext()) {
                @Override
                public String getPackageName() {
                    return packageName;
                }
            };
        }
    }

    private Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = startUnity(Activity.class);
    }

    /**
     * The activity is published as UnityPlayer.currentActivity, then sInstance is set to null
     * through reflection, so the next PlatformHelper.instance() call does not reuse a helper from
     * an earlier activity.
     */
    static <T extends Activity> T startUnity(Class<T> activityClass) throws Exception {
        T activity = Robolectric.buildActivity(activityClass).setup().get();
        UnityPlayer.currentActivity = activity;
        Field instance = PlatformHelper.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        // The field is static, so the first argument, the receiver, is null.
        instance.set(null, null);
        return activity;
    }

    @Test
    public void loadSiteOpensTheUrl() {
        PlatformHelper.instance().loadSite("https://example.com/rules");

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://example.com/rules"), intent.getData());
    }

    @Test
    public void facebookPageOpensInTheWebWithoutTheApp() {
        PlatformHelper.instance().openBrasaVoFacebook();

        // No Facebook app is installed on the emulated device, so the test expects the web address
        // of the page.
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("http://www.facebook.com/100000000000001", intent.getDataString());
    }

    @Test
    public void facebookPageOpensInTheAppWhenInstalled() {
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        // Registering the package makes package lookups find it. The test then expects the app
        // scheme and FLAG_ACTIVITY_NEW_TASK, which Android requires when an activity is started
        // from a non-activity context.
        shadowOf(activity.getPackageManager()).installPackage(facebook);

        PlatformHelper.instance().openBrasaVoFacebook();

        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("fb://page/100000000000001", intent.getDataString());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void appTypeAndStoreComeFromThePackageName() throws Exception {
        PlatformHelper helper = PlatformHelper.instance();
        // The expectations for the default build are the lite type and the Google Play store.
        assertEquals(PlatformHelper.LITE_VERSION, helper.getAppTypeVersion());
        assertEquals("LITE", helper.getAppTypeVersionByName());
        assertEquals(PlatformHelper.GOOGLE_PLAY_VERSION, helper.getAndroidStore());

        OtherBuildActivity.packageName = "com.torratia.muhle.paid.amazon";
        // startUnity runs again, so sInstance is cleared and the other activity is published
        // before the helper is fetched anew. The package name, with its paid and amazon segments,
        // is expected to give the full type, PAID and the Amazon store.
        startUnity(OtherBuildActivity.class);
        helper = PlatformHelper.instance();
        assertEquals(PlatformHelper.FULL_VERSION, helper.getAppTypeVersion());
        assertEquals("PAID", helper.getAppTypeVersionByName());
        assertEquals(PlatformHelper.AMAZON_VERSION, helper.getAndroidStore());
    }

    @Test
    public void reportsAppAndDevice() {
        PlatformHelper helper = PlatformHelper.instance();
        assertEquals("2.17.1", helper.getVersionName());
        // These strings match the emulated device's defaults: its SDK level, the en-US locale and
        // the default 320x470 screen.
        assertEquals("Android SDK: 35 (15)", helper.getAndroidVersion());
        assertEquals("English (United States)", helper.getDeviceLanguage());
        assertEquals("320x470", helper.getScreenDimension());

        // ShadowBuild values apply only to this test, because Robolectric resets them between
        // tests.
        ShadowBuild.setManufacturer("google");
        ShadowBuild.setModel("Pixel 5");
        assertEquals("Google Pixel 5", helper.getDeviceName());
        // The test expects the same name when the model already starts with the manufacturer: the
        // manufacturer appears once and is capitalized.
        ShadowBuild.setModel("google Pixel 5");
        assertEquals("Google Pixel 5", helper.getDeviceName());
    }

    @Test
    public void reportsTheMusicStream() {
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Setting the music stream to volume 5 with no flags and marking music as active should
        // make both answers reflect that stream.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        shadowOf(audioManager).setIsMusicActive(true);

        assertEquals(5, PlatformHelper.instance().getCurrentVolumeInfo());
        assertTrue(PlatformHelper.instance().audioPlayerIsPlaying());
    }

    @Test
    public void openMailboxComposesAMailWithTheAttachment() throws Exception {
        File log = new File(activity.getFilesDir(), "game.log");
        try (FileOutputStream out = new FileOutputStream(log)) {
            out.write("moves".getBytes());
        }

        PlatformHelper.instance().openMailbox("Feedback", "Version 2.17.1", "support@example.com", log.getPath());

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser carries the mail intent in EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Version 2.17.1", mail.getStringExtra(Intent.EXTRA_TEXT));
        Uri attachment = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The expected authority is the package name plus .fileprovider, as MailManager builds it.
        assertEquals("content://com.torratia.muhle.free.fileprovider/files/game.log", attachment.toString());
        // Reading the Uri back through the ContentResolver shows that the provider serves the
        // file's bytes.
        assertEquals("moves", new String(activity.getContentResolver().openInputStream(attachment).readAllBytes()));
    }

    @Test
    public void edgeDeviceIsOnlyASamsungWithTheEdgeFeature() {
        // The default emulated device is expected to report false. Setting the manufacturer and
        // brand alone is also expected to report false, since the test name ties the result to a
        // device feature as well.
        assertFalse(PlatformHelper.instance().isEdgeDevice());
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setBrand("samsung");
        assertFalse(PlatformHelper.instance().isEdgeDevice());
    }
}
