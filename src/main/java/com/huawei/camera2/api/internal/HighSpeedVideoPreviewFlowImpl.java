/*
 * Preview flow that locks the auto-exposure target frame rate to a fixed high speed rate for the
 * current size, and while recording switches repeating requests to high speed bursts. At
 * construction it reads the camera's high speed sizes and keeps one single-entry map for each pair
 * of size and fixed fps range. Setting the size key picks the matching range. setRepeating then
 * applies that range as the target fps range and, after setRecording(true), repeats a burst list
 * from the camera service. The size must be set and recording toggled before setRepeating for the
 * high speed path to take effect.
 */
package com.huawei.camera2.api.internal;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.ArrayMap;
import android.util.Range;
import android.util.Size;

import com.huawei.camera2.api.cameraservice.CameraService;
import com.huawei.camera2.api.cameraservice.CaptureRequestBuilder;
import com.huawei.camera2.utils.Log;

import edu.umd.cs.findbugs.annotations.SuppressWarnings;

import java.util.ArrayList;
import java.util.List;

public class HighSpeedVideoPreviewFlowImpl extends PreviewFlowImpl {
    private static final String TAG = "HighSpeedVideoPreviewFlowImpl";

    /**
     * One single-entry map per size and rate pair, so a size offering both [120,120] and [240,240]
     * appears twice.
     */
    private ArrayList<ArrayMap<Size, Range<Integer>>> highSpeedSizeRangeList;
    private Size previewSize = null;
    /**
     * Stays null until a set size matches an entry; setRepeating checks for that.
     */
    Range<Integer> fpsRange;
    /**
     * Written by setRecording and read only in setRepeating.
     */
    private boolean recording;

    public HighSpeedVideoPreviewFlowImpl(CameraService manager, int template) {
        super(manager, template);
        highSpeedSizeRangeList = new ArrayList<>();
        initMap();
    }

    private void initMap() {

        // With no characteristics the list stays empty, and setRepeating retries this method
        // later.
        if (cameraService.getCameraCharacteristics() == null) {
            Log.w(TAG, "cameraService.getCameraCharacteristics() is null");
            return;
        }
        CameraCharacteristics characteristics = cameraService.getCameraCharacteristics().getCharacteristics();

        StreamConfigurationMap streamConfigurationMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        if(streamConfigurationMap == null) {
            Log.w(TAG, "get StreamConfigurationMap is null");
            return;
        }

        //get high speed size
        android.util.Size[] sizes = streamConfigurationMap.getHighSpeedVideoSizes();
        // No high speed sizes leaves the list empty, so no fps range can ever be found.
        if(sizes.length == 0) {
            Log.w(TAG, "get getHighSpeedVideoSizes is null array");
            return;
        }

        //get all highSpeed size and range
        for (android.util.Size size: sizes) {
            Range<Integer>[] highSpeedVideoFpsRangesForSize = streamConfigurationMap.getHighSpeedVideoFpsRangesFor(size);
            if(highSpeedVideoFpsRangesForSize.length == 0) {
                continue;
            }
            for (Range<Integer> fps: highSpeedVideoFpsRangesForSize) {
                // Keeps only fixed ranges: [120,120] is kept, [30,120] is skipped.
                if(!fps.getLower().equals(fps.getUpper())) {
                    continue;
                }

                ArrayMap<android.util.Size,Range<Integer>> sizeRangeMap = new ArrayMap<>();
                sizeRangeMap.put(size, fps);
                Log.i(TAG, "high speed available size and ranges : " + size.toString() + ", [" +
                        fps.getLower() + ", " + fps.getUpper() + "]");
                highSpeedSizeRangeList.add(sizeRangeMap);
            }
        }
    }

    @Override
    public <T> void setParameter(CaptureRequest.Key<T> key, T t) {
        // Locks the flow so that updating the parameter, fpsRange and previewSize happens as one
        // step.
        synchronized (this) {
            super.setParameter(key, t);
            // The fps range is looked up when CONTROL_SIZE changes. If several entries hold
            // the size, the last one wins. If none holds it, fpsRange keeps its previous value.
            if (Key.CONTROL_SIZE.equals(key) && (previewSize == null || !previewSize.equals(t))) {
                for (ArrayMap<Size, Range<Integer>> sizeRangeMap :
                        highSpeedSizeRangeList) {
                    if (sizeRangeMap.indexOfKey(t) >= 0) {
                        fpsRange = sizeRangeMap.get(t);
                        Log.i(TAG, "change fps range [" +fpsRange.getLower() + ", " + fpsRange.getUpper() + "]");
                    }
                }
                // Stored even when no range matched. This lets a repeated set of the same size
                // skip the lookup, and lets setRepeating redo the lookup after a late initMap.
                previewSize = (Size) t;
            }
        }
    }

    /**
     * Not synchronized; the new value matters only at the next setRepeating.
     */
    public void setRecording(boolean isRecording) {
        recording = isRecording;
    }

    @Override
    @SuppressWarnings(value = "IS2_INCONSISTENT_SYNC")
    protected int setRepeating(CaptureRequestBuilder requestBuilder, CameraCaptureSession.CaptureCallback callback) {
        // An empty list means initMap found nothing at construction, so it is tried again here.
        if (highSpeedSizeRangeList.isEmpty()) {
            // A map filled here is searched again for the current preview size.
            initMap();
            if (previewSize != null) {
                for (ArrayMap<Size, Range<Integer>> sizeRangeMap : highSpeedSizeRangeList) {
                    if (sizeRangeMap.indexOfKey(previewSize) >= 0) {
                        fpsRange = sizeRangeMap.get(previewSize);
                    }
                }
            }
        }

        // Without a range, the plain repeating request is sent with no fps override and no burst.
        if (fpsRange == null) {
            Log.e(TAG, "there must be something wrong fpsRange is not assign");
            return super.setRepeating(requestBuilder, callback);
        }
        // Goes through this class's setParameter; since the key is not CONTROL_SIZE, only the
        // parent stores it.
        setParameter(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fpsRange);
        if (recording) {
            // While recording, repeat a high speed burst request list built from the request.
            try {
                // The burst list is built from the same request, which now carries the fps range.
                // A camera access failure is rethrown unchecked.
                List<CaptureRequest> requestList =  cameraService.createHighSpeedRequestList(requestBuilder.build());
                Log.i(TAG, "high speed setRepeatingBurst");
                return cameraService.setRepeatingBurst(requestList, callback);
            } catch(CameraAccessException e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        } else {
            return super.setRepeating(requestBuilder, callback);
        }
    }
}
