/*
 * Bridges Unity to the Play in-app review API. Unity calls one of three entry points (request
 * only, launch from a cached request, or request then launch), the work is posted to the UI
 * thread, and each task completion is reported back to a Unity object method as a string built
 * from a two-entry map. The ReviewManager and the latest ReviewInfo live on the shared instance,
 * so LaunchPreCachedReviewFlow only launches after RequestReviewInfo has stored a ReviewInfo on
 * that same instance. Empty callback names are replaced by defaults before any callback is sent.
 */
package com.brasavo.rtgmanager;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewException;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.brasavo.rtgmanager.utils.DataConverter;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

public class RTGWrapper {

    private static final String TAG = "RTGWrapper";

    /**
     * Shared by instance() and getInstance(); whichever runs first creates it, and both return
     * that object afterwards.
     */
    private static RTGWrapper sInstance = null;

    private Activity activity;

    /**
     * Lazy creation without locking; getInstance below does the same under a class lock.
     */
    public static RTGWrapper instance() {
        if (sInstance == null) {
            sInstance = new RTGWrapper();
        }

        return sInstance;
    }

    public static RTGWrapper getInstance() {
        // The outer test skips the lock once the instance exists. The inner test stops two threads
        // that both passed the outer test from each creating a wrapper.
        if (sInstance == null) {         // Check for the first time

            synchronized (RTGWrapper.class) {   // Check for the second time.
                //if there is no instance available... create new one
                if (sInstance == null) {
                    sInstance = new RTGWrapper();
                }
            }
        }
        return sInstance;
    }

    public Activity GetCurrentActivity() { return activity; }

    /**
     * Created in the constructor from the application context; each UI runnable recreates it if it
     * is null before use.
     */
    ReviewManager manager;
    /**
     * Last ReviewInfo from a successful request. It is written inside request listeners on the
     * shared instance, and LaunchPreCachedReviewFlow treats null as "not requested yet".
     */
    ReviewInfo reviewInfo;

    /**
     * Must run after Unity has set currentActivity, because both the activity and the
     * ReviewManager are derived from it here.
     */
    public RTGWrapper() {
        activity = UnityPlayer.currentActivity;
        manager = ReviewManagerFactory.create(activity.getApplicationContext());
    }

    /**
     * Posts UnitySendMessage to the UI thread; the named object's method receives the serialized
     * map as its single string argument.
     */
    private void SendUnityMessage(final String callbackClassName, final String callbackMethodName, final String convertedMapToString){
        GetCurrentActivity().runOnUiThread(new Runnable(){
            public void run() {
                UnityPlayer.UnitySendMessage(callbackClassName, callbackMethodName, convertedMapToString);
            }
        });
    }

    /**
     * Builds every callback payload: result_bool holds "true" or "false" and msg_string holds the
     * message. DataConverter serializes the map, e.g. (false, "ReviewInfo is null!") for the
     * missing-cache case.
     */
    public String getConvertedResultStringMap(boolean isSuccessful, String message) {
        Map<String, String> stringMapResult = new HashMap<String, String>();
        String strVal = isSuccessful ? "true" : "false";

        stringMapResult.put("result_bool", strVal);
        stringMapResult.put("msg_string", message);

        String result = DataConverter.instance().convertMapIntoString(stringMapResult);

        return result;
    }

    public boolean CanISendCallback(final boolean useCallbackFromUnity, String callbackClassName, String callbackMethodName) {
        // Both names must be non-null, or isEmpty throws.
        return useCallbackFromUnity && !callbackClassName.isEmpty() && !callbackMethodName.isEmpty();
    }

    //REQUEST
    public void RequestReviewInfo(final boolean useCallbackFromUnity,
                                  String className,
                                  String methodName) {

        // Defaults apply when Unity passes empty names, so after the next two lines both names are
        // non-empty and only useCallbackFromUnity decides whether a callback is sent. className
        // and methodName must be non-null.
        String defaultMethodName = "RequestReviewInfoCallback";
        String defaultClassName = "AndroidRTGCallback";
        
        final String finalClassUnityCallbackName = className.isEmpty() ? defaultClassName : className;
        final String finalMethodUnityCallbackName = methodName.isEmpty() ? defaultMethodName : methodName;

        //UI
        GetCurrentActivity().runOnUiThread(new Runnable(){
            public void run() {
                if (manager == null) {
                    manager = ReviewManagerFactory.create(GetCurrentActivity().getApplicationContext());
                }

                // The request is asynchronous; the listener runs later and is the only place this
                // method sets reviewInfo.
                Task<ReviewInfo> requestFlow = manager.requestReviewFlow();
                requestFlow.addOnCompleteListener(taskRequest -> {
                    // On success, the ReviewInfo is cached on the shared instance for
                    // LaunchPreCachedReviewFlow, and result_bool true is reported.
                    if (taskRequest.isSuccessful()) {
                        // We got the ReviewInfo object
                        reviewInfo = taskRequest.getResult();
                        String successMsg = "taskRequest isSuccessful: true";
                        Log.d(TAG, "RequestReviewInfo: " + successMsg);

                        if (CanISendCallback(useCallbackFromUnity, finalClassUnityCallbackName, finalClassUnityCallbackName)) {
                            String convertedMapToString = getConvertedResultStringMap(true, successMsg);
                            SendUnityMessage(finalClassUnityCallbackName, finalMethodUnityCallbackName, convertedMapToString);
                        }
                    } else {
                        // There was some problem, log or handle the error code.
                        int reviewErrorCode = ((ReviewException) taskRequest.getException()).getErrorCode() ;
                        // The failure reaches Unity as result_bool false with the exception
                        // message; the error code goes only to the log.
                        String reviewErrorMessage = taskRequest.getException().getMessage();

                        Log.d(TAG, "RequestReviewInfo: reviewErrorCode: " + reviewErrorCode + " reviewErrorMessage: " + reviewErrorMessage);

                        if (CanISendCallback(useCallbackFromUnity, finalClassUnityCallbackName, finalMethodUnityCallbackName)) {
                            String convertedMapToString = getConvertedResultStringMap(false,  reviewErrorMessage);
                            SendUnityMessage(finalClassUnityCallbackName, finalMethodUnityCallbackName, convertedMapToString);
                        }
                    }
                });
            }
        });
    }

    //LAUNCH WITH PRE CACHED REQUEST
    public void LaunchPreCachedReviewFlow(final boolean useCallbackFromUnity, String className, String methodName) {

        String defaultMethodName = "LaunchReviewInfoCallback";
        String defaultClassName = "AndroidRTGCallback";

        // Same default substitution as RequestReviewInfo, but with the launch callback method
        // name.
        final String finalClassUnityCallbackName = className.isEmpty() ? defaultClassName : className;
        final String finalMethodUnityCallbackName = methodName.isEmpty() ? defaultMethodName : methodName;

        // Without a ReviewInfo from an earlier request, this returns on the calling thread without
        // launching. The failure callback is still posted to the UI thread through
        // SendUnityMessage.
        if (reviewInfo == null) {
            String reviewErrorMessage = "ReviewInfo is null!";

            if (CanISendCallback(useCallbackFromUnity, finalClassUnityCallbackName, finalClassUnityCallbackName)) {
                String convertedMapToString = getConvertedResultStringMap(false,  reviewErrorMessage);
                SendUnityMessage(finalClassUnityCallbackName, finalMethodUnityCallbackName, convertedMapToString);
            }

            Log.d(TAG, "LaunchPreCachedReviewFlow: reviewInfo is null");
            return;
        }

        //UI
        GetCurrentActivity().runOnUiThread(new Runnable(){
            public void run() {
                if (manager == null) {
                    manager = ReviewManagerFactory.create(GetCurrentActivity().getApplicationContext());
                }

                // Reuses the cached ReviewInfo without requesting a new one.
                Task<Void> launchFlow = manager.launchReviewFlow(activity, reviewInfo);

                // Any completed launch is reported to Unity with result_bool true; the task's own
                // success appears only inside msg_string, e.g. "taskLaunch isSuccessful: false".
                launchFlow.addOnCompleteListener(taskLaunch -> {
                    boolean isSuccessfulFlag = taskLaunch.isSuccessful();
                    String strVal = isSuccessfulFlag ? "true" : "false";
                    String successLogMsg = "taskLaunch isSuccessful: " + strVal;

                    Log.d(TAG, "LaunchPreCachedReviewFlow: taskRequest isSuccessful: true, " + successLogMsg);

                    if (CanISendCallback(useCallbackFromUnity, finalClassUnityCallbackName, finalClassUnityCallbackName)) {
                        String convertedMapToString = getConvertedResultStringMap(true,  successLogMsg);
                        SendUnityMessage(finalClassUnityCallbackName, finalMethodUnityCallbackName, convertedMapToString);
                    }
                });
            }
        });
    }

    //LAUNCH
    public void LaunchReviewFlow(final boolean useCallbackFromUnity,
                                 final String finalClassUnityCallbackName,
                                 final String finalMethodUnityCallbackName) {
        // Requests a fresh ReviewInfo and launches it in one chain, overwriting any cached
        // reviewInfo. Unlike the other two entry points, defaults for empty names are resolved
        // inside the UI runnable.
        GetCurrentActivity().runOnUiThread(new Runnable(){
            public void run() {
                if (manager == null) {
                    manager = ReviewManagerFactory.create(GetCurrentActivity().getApplicationContext());
                }

                String defaultMethodName = "LaunchReviewInfoCallback";
                String defaultClassName = "AndroidRTGCallback";

                final String finalClassCallbackName = finalClassUnityCallbackName.isEmpty() ? defaultClassName : finalClassUnityCallbackName;
                final String finalMethodCallbackName = finalMethodUnityCallbackName.isEmpty() ? defaultMethodName : finalMethodUnityCallbackName;

                // The launch starts only from this request's listener, so it always uses the
                // ReviewInfo just received.
                Task<ReviewInfo> requestFlow = manager.requestReviewFlow();

                requestFlow.addOnCompleteListener(taskRequest -> {
                    if (taskRequest.isSuccessful()) {
                        // We got the ReviewInfo object
                        reviewInfo = taskRequest.getResult();

                        // The inner listener fires once the review flow has finished.
                        Task<Void> launchFlow = manager.launchReviewFlow(activity, reviewInfo);

                        launchFlow.addOnCompleteListener(taskLaunch -> {
                            boolean isSuccessfulFlag = taskLaunch.isSuccessful();
                            String strVal = isSuccessfulFlag ? "true" : "false";
                            String successLogMsg = "taskLaunch isSuccessful: " + strVal;

                            Log.d(TAG, "LaunchReviewFlow: taskRequest isSuccessful: true, " + successLogMsg);

                            // As in LaunchPreCachedReviewFlow, a completed launch reports
                            // result_bool true whatever the task's outcome.
                            if (CanISendCallback(useCallbackFromUnity, finalClassCallbackName, finalClassCallbackName)) {
                                String convertedMapToString = getConvertedResultStringMap(true,  successLogMsg);
                                SendUnityMessage(finalClassCallbackName, finalMethodCallbackName, convertedMapToString);
                            }
                        });
                    } else {
                        // There was some problem, log or handle the error code.
                        int reviewErrorCode = ((ReviewException) taskRequest.getException()).getErrorCode() ;
                        // A failed request reports false with the exception message, and the
                        // launch is never started.
                        String reviewErrorMessage = taskRequest.getException().getMessage();
                        String warnMessage = "LaunchReviewFlow: taskRequest failed! ReviewErrorCode: " + reviewErrorCode + " reviewErrorMessage: " + reviewErrorMessage;

                        Log.d(TAG, warnMessage);

                        if (CanISendCallback(useCallbackFromUnity, finalClassCallbackName, finalClassCallbackName)) {
                            String convertedMapToString = getConvertedResultStringMap(false,  reviewErrorMessage);
                            SendUnityMessage(finalClassCallbackName, finalMethodCallbackName, convertedMapToString);
                        }
                    }
                });
            }
        });
    }
}
