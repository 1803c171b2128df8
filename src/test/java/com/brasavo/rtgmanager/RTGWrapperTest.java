/*
 * Tests the review bridge of RTGWrapper and the DataConverter text format under Robolectric.
 * Before each test, setUp gives the wrapper a fresh activity and a fresh singleton. Each review
 * test then calls one wrapper method and reads back what reached Unity. It can do this because the
 * UnityPlayer used here logs every message under the tag "Unity", and unityMessages collects those
 * log lines after the main looper has run. The review tests expect the request to fail with the
 * no-Play-Store error.
 */
package com.brasavo.rtgmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.brasavo.rtgmanager.utils.DataConverter;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RTGWrapperTest {

    private static final String NO_PLAY_STORE = "-1: Review Error(-1): The Play Store app is either not installed or not the official version.";

    @Before
    public void setUp() throws Exception {
        // Builds an activity through its full lifecycle and hands it to
        // UnityPlayer.currentActivity before any test touches the wrapper.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // Clears the private static singleton so each test's RTGWrapper.instance() builds a new
        // wrapper; without this, a wrapper from an earlier test would carry over.
        Field instance = RTGWrapper.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Drops log lines from earlier tests so only this test's Unity messages are counted.
        ShadowLog.clear();
    }

    /** The messages that reached Unity, once the review library's answer has been delivered. */
    private static List<String> unityMessages() {
        // Runs the tasks queued on the main looper, so callbacks posted there are logged before
        // the logs are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> messages = new ArrayList<>();
        // Each entry reads "object.method(message)", as written by UnityPlayer.UnitySendMessage.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    private static void assertReviewFailure(String target) {
        List<String> messages = unityMessages();
        assertEquals(1, messages.size());
        String message = messages.get(0);
        // The prefix pins both the target object and the method. The two contains checks do not
        // depend on the order in which the pairs are written; each pair ends in ";".
        assertTrue(message, message.startsWith(target + "("));
        assertTrue(message, message.contains("result_bool=false;"));
        assertTrue(message, message.contains("msg_string=" + NO_PLAY_STORE));
    }

    @Test
    public void requestReviewInfoReportsThatThereIsNoPlayStore() {
        // The object and method names are empty, yet a message is still expected, sent to the
        // fixed target AndroidRTGCallback.RequestReviewInfoCallback instead of to the given names.
        RTGWrapper.instance().RequestReviewInfo(true, "", "");

        assertReviewFailure("AndroidRTGCallback.RequestReviewInfoCallback");
    }

    @Test
    public void launchPreCachedReviewFlowWithoutReviewInfo() {
        // No RequestReviewInfo ran on this fresh wrapper, so there is no cached ReviewInfo to
        // launch.
        RTGWrapper.instance().LaunchPreCachedReviewFlow(true, "", "");

        // Built with the same converter and an equal map, so the pair order matches the wrapper's
        // own output exactly.
        String expected = "AndroidRTGCallback.LaunchReviewInfoCallback(" + DataConverter.instance().convertMapIntoString(
                result("false", "ReviewInfo is null!")) + ")";
        assertEquals(List.of(expected), unityMessages());
    }

    @Test
    public void launchReviewFlowAnswersTheGivenCallback() {
        // Unlike the two calls above, this one answers the object and method it was given.
        RTGWrapper.instance().LaunchReviewFlow(true, "ReviewPopup", "OnReviewDone");

        assertReviewFailure("ReviewPopup.OnReviewDone");
    }

    @Test
    public void nothingIsSentWhenUnityAskedForNoCallback() {
        // A false first argument suppresses the message for all three calls, including the two
        // that use a fixed target.
        RTGWrapper.instance().RequestReviewInfo(false, "", "");
        RTGWrapper.instance().LaunchPreCachedReviewFlow(false, "", "");
        RTGWrapper.instance().LaunchReviewFlow(false, "", "");

        assertEquals(List.of(), unityMessages());
    }

    @Test
    public void callbackNeedsTheRequestAndBothNames() {
        RTGWrapper wrapper = RTGWrapper.instance();
        // True only when the flag is set and both names are non-empty; an empty object or method
        // name alone gives false.
        assertTrue(wrapper.CanISendCallback(true, "Game", "OnReview"));
        assertFalse(wrapper.CanISendCallback(false, "Game", "OnReview"));
        assertFalse(wrapper.CanISendCallback(true, "", "OnReview"));
        assertFalse(wrapper.CanISendCallback(true, "Game", ""));
    }

    /**
     * Builds the two pairs, result_bool and msg_string, that a review answer carries.
     */
    private static Map<String, String> result(String success, String message) {
        Map<String, String> map = new HashMap<>();
        map.put("result_bool", success);
        map.put("msg_string", message);
        return map;
    }

    @Test
    public void dataConverterTurnsMapsIntoStringsAndBundles() {
        DataConverter converter = DataConverter.instance();
        Map<String, String> map = new HashMap<>();
        map.put("level", "3");
        // Each pair is written as key=value followed by ";".
        assertEquals("level=3;", converter.convertMapIntoString(map));
        Bundle bundle = converter.convertMapIntoBundle(map);
        assertEquals("3", bundle.getString("level"));
    }

    @Test
    public void dataConverterReadsStringsBackSkippingPairsWithoutValue() {
        // Tracing the input: "a=1" is kept, "b=" is dropped for its empty value, "c" is dropped
        // for having no "=", and "d=x=y" keeps only "x", the text between the first and second
        // "=".
        Map<String, String> map = DataConverter.instance().convertStringIntoMap("a=1;b=;c;d=x=y;");

        assertEquals(Map.of("a", "1", "d", "x"), map);
    }

    @Test
    public void dataConverterTypesValuesByKeySuffix() {
        // The key's suffix picks the type: _int gives Integer, _long gives Long, _float gives
        // Float, _double gives Double, and _bool gives Boolean ("TRUE" reads as true). A key
        // without a suffix stays a String. 70000000000 is out of int range, so it needs _long.
        HashMap<String, Object> map = DataConverter.instance().convertStringIntoHashMap(
                "score_int=5;time_long=70000000000;ratio_float=1.5;rate_double=2.25;won_bool=TRUE;name=ann;bad_int=x;bad_double=;");

        assertEquals(5, map.get("score_int"));
        assertEquals(70000000000L, map.get("time_long"));
        assertEquals(1.5f, map.get("ratio_float"));
        assertEquals(2.25, map.get("rate_double"));
        assertEquals(true, map.get("won_bool"));
        assertEquals("ann", map.get("name"));
        // An int value that cannot be parsed becomes 0 rather than being dropped.
        assertEquals(0, map.get("bad_int"));
        // The empty value is skipped before any typing, as in convertStringIntoMap.
        assertFalse(map.containsKey("bad_double"));
    }
}
