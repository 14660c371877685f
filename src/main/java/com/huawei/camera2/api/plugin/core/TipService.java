package com.huawei.camera2.api.plugin.core;

import android.widget.TextView;

/**
 * <b>[Usage of lib-plugin-api]</b></br>
 * </br>
 * This interface is used to provide common way to show tips and hints.
 *
 * It's quite common that something need to notify user with some messages, the message
 * should be tips or warning or some hints to user. Some use cases are:
 * <ul>
 *     <li>To tell user something is wrong with hardware or some operation is not valid</li>
 *     <li>To tell user the solution to resolve an issue</li>
 *     <li>To tell user some exceptional things happened so that some warning is appropriate to prevent
 *     resulting scenario that user may confuse with unexpected result</li>
 *     <li>To tell user something has been done successfully so that no confusion on user's action</li>
 *     <li>Operation guidance</li>
 * </ul>
 *
 * <h3>Various types of tip</h3>
 * There are various of tip types. The tips can be varied in style, content length, questions involved,
 * user response, etc. Normally, we consider the following tip types:
 * <ul>
 *     <li>Tip View: The tip view appears around the center of the screen.</li>
 *     <li>Bottom Tip: The bottom tips are quite simple, only need to provide a short text message.</li>
 *     <li>Toast: a floating small window shown on top of the preview, appropriate to notify some
 *     message which does not need further confirmation from user.</li>
 *     <li>On-Screen Hint.</li>
 * </ul>
 */
public interface TipService {

    /**
     * Bind a view.
     * @param bottomTipView the text view.
     */
    void bindBottomTipView(TextView bottomTipView);

    /**
     * Tip views are told apart by TipView.getType(), so each bound view should return its own
     * type.
     */
    void bindTipView(TipView view);

    /**
     * Hide the tip.
     */
    void hideBottomTextTip();

    /**
     * Hints are hidden by tag, while showOnScreenHint takes only the message text.
     */
    void hideOnScreenHint(String tag);

    /**
     * Show the tip.
     */
    void showBottomTextTip(int messageId);

    /**
     * Takes ready text instead of a message id; either form is hidden by hideBottomTextTip().
     */
    void showBottomTextTip(String message);

    void showOnScreenHint(String message);

    void showOnScreenToast(String message, int duration);
}
