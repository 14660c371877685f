/*
 * Carries the settings of one shot. The camera type and mode type come from the constructor, and
 * the request builder and extra object are set later. Named string parameters go into an ordered
 * map through addParameter, and toString renders that map. Both map methods lock on the instance,
 * so adding and rendering from different threads don't interleave.
 */
package com.huawei.camera2.api.plugin.core;

import com.huawei.camera2.api.cameraservice.CaptureRequestBuilder;
import com.huawei.camera2.api.plugin.constant.ModeType;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 *  The class include cameraType, modeType, captureParameters, CaptureRequestBuilder, and extra object.
 *  CaptureParameter can transfer capturing parameters, and other codes can access the parameters used for this shot.
 * */
public class CaptureParameter {
    private int cameraType;
    private ModeType modeType;
    /**
     * Insertion order is kept, so toString lists keys in the order they were first added.
     * Re-adding a key replaces its value but keeps its place.
     */
    private Map<String, String> captureParameters = new LinkedHashMap();
    private CaptureRequestBuilder requestBuilder;
    private Object extraObject;

    public CaptureParameter() {
    }

    public CaptureParameter(int cameraType, ModeType modeType) {
        this.cameraType = cameraType;
        this.modeType = modeType;
    }

    private String preHandleParameterValue(String key, String value) {
        if ("cm".equals(key)) {
            return simplifyModeName(value);
        }
        return value;
    }

    public static String simplifyModeName(String modeName) {
        // Keeps only the text after the last dot, and only when that dot is neither first nor
        // last. For example, "a.b.Photo" gives "Photo", while ".x" and "x." come back unchanged.
        int index = modeName.lastIndexOf('.');
        if (index > 0 && index < modeName.length() - 1) {
            return modeName.substring(index + 1);
        }
        return modeName;
    }

    public void addParameter(String key, String value) {
        synchronized (this) {
            // Empty keys, empty values and the literal text "null" are dropped without notice. A
            // null key or value throws NullPointerException here.
            if (key.isEmpty() || value.isEmpty() || value.equals("null")) {
                return;
            }
            captureParameters.put(key, preHandleParameterValue(key, value));
        }
    }

    public int getCameraType() {
        return cameraType;
    }

    public Object getExtraObject() {
        return extraObject;
    }

    public ModeType getModeType() {
        return modeType;
    }

    public CaptureRequestBuilder getRequestBuilder() {
        return requestBuilder;
    }

    public void setExtraObject(Object extraObject) {
        this.extraObject = extraObject;
    }

    public void setRequestBuilder(CaptureRequestBuilder requestBuilder) {
        this.requestBuilder = requestBuilder;
    }

    @Override
    public String toString() {
        synchronized (this) {
            if (captureParameters.isEmpty()) {
                return "";
            }
            StringBuilder builder = new StringBuilder();
            builder.append('{');
            for (Map.Entry<String, String> entry : captureParameters.entrySet()) {
                builder.append(entry.getKey());
                builder.append(':');
                builder.append(entry.getValue());
                builder.append(',');
            }
            // Overwrites the trailing comma with the closing brace, giving for example {a:1,b:2}.
            // The empty-map return above stops this from replacing the opening brace.
            builder.setCharAt(builder.length() - 1, '}');
            return builder.toString();
        }
    }
}
