/*
 * Gives a state the host activity and a way to switch to another state by number.
 */
package com.huawei.cardreader.state;

import android.app.Activity;

public interface ICardStateChanger {
    Activity getActivity();

    void changeState(int state);
}
