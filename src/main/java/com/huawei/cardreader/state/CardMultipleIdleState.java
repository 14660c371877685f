/*
 * Idle state for multiple-capture mode: back is not consumed, and switching to "single" asks the
 * changer for state 0 while other modes are ignored.
 */
package com.huawei.cardreader.state;

public class CardMultipleIdleState extends CardUIState {
    public CardMultipleIdleState(ICardStateChanger changer) {
        super(changer);
    }

    public boolean onBackPressed() {
        return false;
    }

    public void onModeChange(String mode) {
        if ("multiple".equals(mode)) {
            return;
        }
        if ("single".equals(mode)) {
            this.mStateChanger.changeState(0);
        }
    }

    public void onPause() {
    }

    public void onResume() {
    }
}
