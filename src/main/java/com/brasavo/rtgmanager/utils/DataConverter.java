/*
 * Converts flat string maps into an Android Bundle and to and from one string of "key=value;"
 * pairs. The two parse methods read the format that convertMapIntoString writes, and
 * convertStringIntoHashMap also turns values into numbers or booleans according to a type marker
 * in each key. instance() hands out one lazily created shared object, but the public constructor
 * still allows separate ones. No state is kept beyond the two constants.
 */
package com.brasavo.rtgmanager.utils;

import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataConverter {

    private final String TAG = "DataConverter";
    private final String SEPARATOR = ";";

    private static DataConverter sInstance;

    /**
     * Creates the shared instance on the first call and returns that same object on later calls.
     */
    public static DataConverter instance() {
        if (sInstance == null) {
            sInstance = new DataConverter();
        }
        return sInstance;
    }

    ///////////////////////////////////////////////////

    public DataConverter() {
    }

    /////////////////////////////////////////////////
    // Convert methods
    /////////////////////////////////////////////////

    public Bundle convertMapIntoBundle(Map<String, String> map) {
        Bundle bundle = new Bundle();
        // Copies each entry as a string extra and logs each key and value.
        for (Map.Entry<String, String> entry : map.entrySet()) {
            String paramKey = entry.getKey();
            String paramValue = entry.getValue();
            Log.d(TAG, "Key: " + paramKey + " - Value: " + paramValue);
            bundle.putString(paramKey, paramValue);
        }
        return bundle;
    }

    public String convertMapIntoString(Map<String, String> map) {
        // Appends "key=value;" for each entry in the map's iteration order, so {a=1} gives "a=1;"
        // and an empty map gives "".
        String result = "";
        for (Map.Entry<String, String> entry : map.entrySet()) {
            result += entry.getKey() + "=" + entry.getValue() + SEPARATOR;
        }
        return result;
    }

    public Map<String, String> convertStringIntoMap(String value) {
        Map<String, String> resultMap = new HashMap<>();

        // split drops trailing empty pieces, so the final ";" from convertMapIntoString yields no
        // extra piece; a null argument throws NullPointerException.
        List<String> rawValues = new ArrayList<>(Arrays.asList(value.split(SEPARATOR)));
        for (String rawValue : rawValues) {
            Log.d(TAG, "convertStringIntoMap: rawValues: " + rawValue);
            // Pieces without "=" are skipped. "a=" splits to just ["a"] and is dropped, "a=b=c"
            // keeps only "b", and a repeated key keeps its last value.
            if (rawValue.contains("=")) {
                String[] splittedValues = rawValue.split("=");
                if (splittedValues.length > 1) {
                    String paramKey = splittedValues[0];
                    String paramValue = splittedValues[1];
                    resultMap.put(paramKey, paramValue);
                    Log.d(TAG, "convertStringIntoMap: paramKey: " + paramKey + " paramValue: " + paramValue);
                }
            }
        }
        return resultMap;
    }

    public HashMap<String, Object> convertStringIntoHashMap(String value) {
        HashMap<String, Object> resultMap = new HashMap<>();

        // Same splitting and skipping rules as convertStringIntoMap.
        List<String> rawValues = new ArrayList<>(Arrays.asList(value.split(SEPARATOR)));
        for (String rawValue : rawValues) {
            Log.d(TAG, "convertStringIntoHashMap: rawValues: " + rawValue);
            if (rawValue.contains("=")) {
                String[] splittedValues = rawValue.split("=");
                if (splittedValues.length > 1) {
                    String paramKey = splittedValues[0];
                    String paramValue = splittedValues[1];

                    // Only the first matching marker applies, in the order _int, _long, _float,
                    // _double, _bool. For example, "x_interval_long" contains "_int" and is parsed
                    // as an int, and a failed parse stores zero of that type.
                    if (paramKey.contains("_int")) {
                        try {
                            resultMap.put(paramKey, Integer.parseInt(paramValue));
                        } catch (NumberFormatException nfe) {
                            Log.w(TAG, String.format("convertStringIntoHashMap: parseInt failed: %s", nfe));
                            resultMap.put(paramKey, 0);
                        }
                    } else if (paramKey.contains("_long")) {
                        try {
                            resultMap.put(paramKey, Long.parseLong(paramValue));
                        } catch (NumberFormatException nfe) {
                            Log.w(TAG, String.format("convertStringIntoHashMap: parseLong failed: %s", nfe));
                            resultMap.put(paramKey, 0L);
                        }
                    } else if (paramKey.contains("_float")) {
                        try {
                            resultMap.put(paramKey, Float.parseFloat(paramValue));
                        } catch (NumberFormatException nfe) {
                            Log.w(TAG, String.format("convertStringIntoHashMap: parseFloat failed: %s", nfe));
                            resultMap.put(paramKey, 0.0f);
                        }
                    } else if (paramKey.contains("_double")) {
                        try {
                            resultMap.put(paramKey, Double.parseDouble(paramValue));
                        } catch (NumberFormatException nfe) {
                            Log.w(TAG, String.format("convertStringIntoHashMap: parseDouble failed: %s", nfe));
                            resultMap.put(paramKey, 0.0);
                        }
                    } else if (paramKey.contains("_bool")) {
                        try {
                            // Yields true only for "true" in any letter case, and false for any
                            // other text.
                            resultMap.put(paramKey, Boolean.parseBoolean(paramValue));
                        } catch (NumberFormatException nfe) {
                            Log.w(TAG, String.format("convertStringIntoHashMap: parseBoolean failed: %s", nfe));
                            resultMap.put(paramKey, false);
                        }
                    } else {
                        // A key with no type marker keeps its value as the raw string.
                        resultMap.put(paramKey, paramValue);
                    }
                    Log.d(TAG, "convertStringIntoHashMap: paramKey: " + paramKey + " paramValue: " + paramValue);
                }
            }
        }
        return resultMap;
    }
}
