/*
 * Idle state for single-capture mode: back is not consumed, switching to "multiple" asks the
 * changer for state 1, and a captured picture is saved and reported at once.
 */
package com.huawei.cardreader.state;

import android.app.Activity;
import android.hardware.Camera.Size;

import com.huawei.cardreader.util.CardUtil;

public class CardSingleIdleState extends CardUIState {
    public CardSingleIdleState(ICardStateChanger changer) {
        super(changer);
    }

    public boolean onBackPressed() {
        return false;
    }

    public void onModeChange(String mode) {
        if ("single".equals(mode)) {
            return;
        }
        if ("multiple".equals(mode)) {
            this.mStateChanger.changeState(1);
        }
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void showThumb(Activity activity, String path, byte[] data, Size size) {
        // Passes -1 when saveData succeeds and 0 when it fails, with mode "single".
        CardUtil.setActivityResult(activity, CardUtil.saveData(path, data) ? -1 : 0, "single");
    }
}
