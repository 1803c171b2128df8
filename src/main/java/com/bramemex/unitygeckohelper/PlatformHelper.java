/*
 * Exposes device, build, audio and store details to the Unity side and opens outside screens (a
 * web page, a social page, a mail composer) from the activity captured when the helper is built. A
 * lazily created shared object is reached through instance(), and the runnables posted to the UI
 * thread call back into that object, so they act on the activity it captured. Edition and store
 * checks look only at substrings of the package name. Getters run on the calling thread, while
 * methods that start activities first move to the UI thread.
 */
package com.bramemex.unitygeckohelper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;

import com.unity3d.player.UnityPlayer;

import java.util.Locale;

public class PlatformHelper
{
	/**
	 * Taken once from UnityPlayer.currentActivity in the constructor, so the helper must be
	 * created after Unity has set that field or every method that uses the activity throws a
	 * NullPointerException.
	 */
	private Activity activity;
	private static PlatformHelper sInstance = null;
	public PlatformHelper() {
		activity = UnityPlayer.currentActivity;
	}

	public Activity GetCurrentActivity() { return activity; }
	/**
	 * Creates the shared helper on the first call and returns the same object afterwards, so its
	 * activity is the one that was current at that first call.
	 */
	public static PlatformHelper instance() {
		if (sInstance == null) {
			sInstance = new PlatformHelper();
		}
		return sInstance;
	}

    /**
     * Edition codes from getAppTypeVersion; they reuse the values 0 and 1 that the store codes
     * below also use, so compare a result only against constants of its own family.
     */
    public static final int FULL_VERSION = 0;
    public static final int LITE_VERSION = 1;

    public static final int AMAZON_VERSION = 0;
    public static final int GOOGLE_PLAY_VERSION = 1;

    /**
     * Parses the url and asks any activity registered for ACTION_VIEW to show it; if no app
     * handles the url, startActivity throws inside the runnable on the UI thread.
     */
    public void loadSite(final String url) {
        activity.runOnUiThread(new Runnable() { 
        	public void run() {
        		Intent i = new Intent(Intent.ACTION_VIEW);
	        	i.setData(Uri.parse(url));
	        	activity.startActivity(i);
        	}
        });        
    }

    /**
     * Runs openFacebook on the shared instance rather than on this object, so the page opens from
     * instance()'s activity.
     */
    public void openBrasaVoFacebook() {
        activity.runOnUiThread(new Runnable(){
             public void run() {
                instance().openFacebook();
             }
        });
    }

    private void openFacebook() {
        Intent intent = null;
        Context context = activity.getApplicationContext();
        // getPackageInfo throws NameNotFoundException when the native app package is absent, which
        // moves control to the catch branch and its web address.
        try {
            context.getPackageManager()
                    .getPackageInfo("com.facebook.katana", 0); //Checks if FB is even installed.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/100000000000001")); //Trys to make intent with FB's URI
            // NEW_TASK is needed because the start goes through the application context rather
            // than an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } catch (Exception e) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/100000000000001")); //catches and opens a url to the desired page
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        context.startActivity(intent);
    }

    /**
     * A package name containing "paid" anywhere, e.g. com.x.paidgame, gives FULL_VERSION (0); any
     * other name gives LITE_VERSION (1).
     */
    public int getAppTypeVersion () {

        String packageName = activity.getApplicationContext().getPackageName();

        if (packageName.contains("paid")) {
            return FULL_VERSION;
        } else {
            return LITE_VERSION;
        }
    }

    public String getAppTypeVersionByName() {
        // Anything that is not LITE_VERSION is reported as "PAID".
        String typeStr = instance().getAppTypeVersion() == PlatformHelper.LITE_VERSION ?
                "LITE" : "PAID";

        return typeStr;
    }
    
    public int getAndroidStore () {
    	
    	Context context = activity.getApplicationContext();
    	String packageName = context.getPackageName();
    	
    	// Same substring test as getAppTypeVersion: a package name containing this text gives
    	// AMAZON_VERSION (0), and every other name gives GOOGLE_PLAY_VERSION (1).
    	if (packageName.contains("amazon")) {
    		return AMAZON_VERSION;
    	} else {
    		return GOOGLE_PLAY_VERSION;
    	}
    }

    public String getVersionName() {

        PackageManager pm = activity.getPackageManager();
        String version = "";

        // If the package lookup throws, the trace is printed and the empty string set above is
        // returned.
        try {
            PackageInfo packageInfo = pm.getPackageInfo(activity.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (NameNotFoundException e) {
        	e.printStackTrace();
        }

        return version;
    }

    public String getAndroidVersion() {

        String result = "Android ";
        String version = Build.VERSION.RELEASE;
        // With SDK_INT 30 and release "11", the result is "Android SDK: 30 (11)".
        result = result + "SDK: " + Build.VERSION.SDK_INT + " (" + version + ")";

        return result;
    }

    public String getDeviceLanguage(){

        Locale languageLocale = activity.getResources().getConfiguration().locale;
        // The display name is rendered in the default locale, e.g. a fr_FR configuration locale on
        // an English device gives "French (France)".
        String languageStrName = languageLocale.getDisplayName();

        return languageStrName;
    }

    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the maker when the model already starts with it: manufacturer "acme"
        // with model "acme X1" gives "Acme X1", and with model "X1" also gives "Acme X1". The
        // prefix test is case sensitive.
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Uppercases only the first character and leaves the rest unchanged; null or empty input
     * returns an empty string instead of throwing.
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    public String getScreenDimension() {
        String result;
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int height = metrics.heightPixels;
        int width = metrics.widthPixels;

        // Width comes first and both are raw pixels in the current orientation, e.g. "1080x2340"
        // in portrait.
        result = Integer.toString(width) + "x" + Integer.toString(height);

        return result;
    }

    public int getCurrentVolumeInfo () {
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Returns the music stream's volume index in AudioManager's own range for that stream, not
        // a percentage.
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        return currentVolume;
    }

    public boolean audioPlayerIsPlaying() {
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // True whenever any app is playing music, not only this one.
        return audioManager.isMusicActive();
    }

    private void sendEmail(String mailSubject, String mailMessage, String mailAdress, String attachmentPath) {
        // A new MailManager is made on each call, so the helper keeps no mail state.
        MailManager mM = new MailManager();
        mM.sendEmail(mailSubject, mailMessage, mailAdress, attachmentPath);
    }

    public void openMailbox (final String mailFileName, final String aatVersion,
                             final String mailAdress, final String appName) {
        activity.runOnUiThread(new Runnable(){
            public void run() {
                // Arguments are forwarded by position: mailFileName becomes the subject,
                // aatVersion the message, mailAdress the address and appName the attachment path.
                PlatformHelper.instance().sendEmail(mailFileName, aatVersion, mailAdress, appName);
            }
        });
    }

    public boolean isEdgeDevice() {
        boolean result = false;
        String manufacturer = android.os.Build.MANUFACTURER;
        String brand = android.os.Build.BRAND;

        // The result is true only when manufacturer and brand both equal this lowercase string and
        // the reflective call below returns true. A missing class or a failed call is caught,
        // logged to stdout and leaves false.
        if(manufacturer.equals("samsung") && brand.equals("samsung")) {
            try {
                Class<?> c = Class.forName("com.samsung.android.sdk.look.SlookImpl");
                if (c != null) {
                    // Invokes the static method reflectively with a null receiver; 7 is boxed to
                    // Integer to match the Integer.class signature looked up.
                    result = (Boolean)c.getDeclaredMethod("isFeatureEnabled", Integer.class).invoke(null, 7);
                }
            }
            catch (Exception x) {
                System.out.println( "isEdgeDevice smth went wrong" );
            }
        } else {
            System.out.println( "isEdgeDevice is not a samsung device!" );
        }

        return result;
    }
}
