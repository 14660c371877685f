/*
 * Cycles the flash of the card reader's android.hardware.Camera through its supported modes.
 * refreshFlash must run once the supported modes are known: it keeps the supported subset of
 * FLASH_MODES in mModes, sets visibility and shows the current mode. A tap reads the parameters
 * from the hosting CardCamera, takes the next mode of mModes and hands the changed parameters to
 * its CardCameraManager, so the view's Context must be a CardCamera.
 */
package com.huawei.cardreader.ui;

import android.content.Context;
import android.hardware.Camera.Parameters;
import android.util.AttributeSet;
import android.view.View;

import com.bumptech.glide.R;
import com.huawei.camera2.ui.element.RotateImageView;
import com.huawei.camera2.utils.Log;
import com.huawei.cardreader.CardCamera;
import com.huawei.cardreader.device.CardCameraManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Flash button of the card reader. Each tap moves the camera's flash to the next mode the camera
 * supports, in the order auto, on, off, torch, and shows that mode's icon. It stays hidden while
 * the camera offers fewer than two of these modes.
 */
public class CardFlash extends RotateImageView implements Rotatable, View.OnClickListener {
    private static final String TAG = "osgi NCAM_" + CardFlash.class.getSimpleName();

    /**
     * FLASH_MODES, FLASH_ICONS and FLASH_DESCRIPTIONS are parallel: index i of each belongs to one
     * mode, so they must be changed together.
     */
    private static final String[] FLASH_MODES = {
        Parameters.FLASH_MODE_AUTO, Parameters.FLASH_MODE_ON, Parameters.FLASH_MODE_OFF, Parameters.FLASH_MODE_TORCH
    };
    private static final int[] FLASH_ICONS = {
        R.drawable.ic_camera_flash_auto, R.drawable.ic_camera_flash_on, R.drawable.ic_camera_flash_off,
        R.drawable.ic_camera_flash_always_on
    };
    private static final int[] FLASH_DESCRIPTIONS = {
        R.string.accessibility_falsh_mode_auto, R.string.accessibility_falsh_mode_on,
        R.string.accessibility_falsh_mode_off, R.string.accessibility_falsh_mode_torch
    };

    /**
     * Modes of FLASH_MODES that the camera supports, in that order.
     */
    private List<String> mModes = new ArrayList<String>();

    public CardFlash(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
        setVisibility(View.GONE);
    }

    public void refreshFlash(List<String> supportedFlash) {
        // Rebuilt on each call by walking FLASH_MODES, so the order is fixed and duplicates in
        // supportedFlash add nothing.
        mModes.clear();
        if (supportedFlash != null) {
            for (String mode : FLASH_MODES) {
                if (supportedFlash.contains(mode)) {
                    mModes.add(mode);
                }
            }
        }
        // A single supported mode, for example only off, leaves nothing to switch to, and the icon
        // is then not updated.
        if (mModes.size() < 2) {
            setVisibility(View.GONE);
            return;
        }
        setVisibility(View.VISIBLE);
        Parameters parameters = ((CardCamera) getContext()).getParameters();
        // With no parameters yet, showMode gets null and the previous icon stays.
        showMode(parameters == null ? null : parameters.getFlashMode());
    }

    @Override
    public void onClick(View view) {
        CardCamera activity = (CardCamera) getContext();
        Parameters parameters = activity.getParameters();
        CardCameraManager device = activity.getDevice();
        if (parameters == null || device == null || mModes.isEmpty()) {
            return;
        }
        // A mode outside the list gives -1, so the first mode is taken.
        String mode = mModes.get((mModes.indexOf(parameters.getFlashMode()) + 1) % mModes.size());
        // For example, with mModes [auto, off, torch] and torch set, (2 + 1) % 3 = 0 picks auto.
        Log.i(TAG, "flash mode " + parameters.getFlashMode() + " -> " + mode);
        parameters.setFlashMode(mode);
        device.setParameters(parameters);
        showMode(mode);
    }

    private void showMode(String mode) {
        // A mode outside FLASH_MODES, or null, leaves the icon and the description unchanged.
        for (int i = 0; i < FLASH_MODES.length; i++) {
            if (FLASH_MODES[i].equals(mode)) {
                setImageResource(FLASH_ICONS[i]);
                setContentDescription(getContext().getString(FLASH_DESCRIPTIONS[i]));
                return;
            }
        }
    }
}
