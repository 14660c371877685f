package com.huawei.camera2.ui.element;

import com.huawei.camera2.utils.Log;

/**
 * <progress range is two sections>,
 * <don't support one action changed from section one to section two>,
 * <don't support set two different progress by listener>.
 * Control progress change rule in onProgressChanged.
 * If the progress goes from one section to the other section,
 * please call onProgressChanged first,
 * then get the result of isStartedInSectionOne to jude which section is right
 */
public class TwoSectionSeekBarController {

    private static final String TAG = TwoSectionSeekBarController.class.getSimpleName();
    private boolean isStartedInSectionOne;
    private int progressActionStart = -1;
    private int lastProgress;
    private final float progressMid;
    private final int progressMax;

    /**
     * Mid progress is the progressing break point
     * @param progressMid actually mid progress
     * @param progressMax max progress of the seek bar
     */
    public TwoSectionSeekBarController(float progressMid, int progressMax) {
        this.progressMid = progressMid;
        this.progressMax = progressMax;
    }

    private int getProgressAboveMid() {
        // With mid 50 and max 100 this gives 51, and getProgressBelowMid gives 50.
        return (int) (progressMid + (progressMax > progressMid ? 1 : 0));
    }

    private int getProgressBelowMid() {
        return (int) (progressMid + (progressMax > progressMid ? 0 : 1));
    }

    private boolean isProgressInSectionOne(int progress) {
        // Section one is where progress lies on the same side of both mid and max. With mid 50 and
        // max 100, 30 is in section one, while 50 and 70 are not.
        return (progressMax - progress) * (progressMid - progress) > 0;
    }

    /**
     * After onProgressChanged, get the mid progress on the side of the section the action started in.
     * @return seekbar progress
     */
    public int getMidProgress() {
        if (isStartedInSectionOne) {
            return getProgressBelowMid();
        } else {
            return getProgressAboveMid();
        }
    }

    /**
     * Whether the current action started in section one.
     */
    public boolean isStartedInSectionOne() {
        return isStartedInSectionOne;
    }

    /**
     * Control progress value changeable or not
     * @param progress progress value of seek bar
     * @param fromUser is the change occurred by user
     * @return is the current progress value changeable
     */
    public boolean onProgressChanged(int progress, boolean fromUser) {
        // -1 means no action is running, so a real progress of -1 is not supported.
        if (progressActionStart == -1) {
            // A user touch in section one within 5 of mid does not start an action. With mid 50,
            // 46 is rejected and 44 starts one.
            if (fromUser && isProgressInSectionOne(progress)
                    && Math.abs(progressMid - progress) <= 5) {
                return false;
            }
            progressActionStart = progress;
            isStartedInSectionOne = isProgressInSectionOne(progressActionStart);
            lastProgress = -1;
            Log.d(TAG, "Start in " + progress + " isStartedInSectionOne " + isStartedInSectionOne);
        }

        //don't support section one to two
        if ((progress - progressMid) * (progressActionStart - progressMid) < 0
                && isStartedInSectionOne) {
            //progress is break the progress limit
            return false;
        }
        // An action started in section two is re-anchored when progress in section one moves
        // toward mid. With mid 50 and max 100, the sequence 70, 40, 42 re-anchors at 42, and after
        // that 55 is rejected.
        if (!isStartedInSectionOne) {
            if (isProgressInSectionOne(progress) && (lastProgress == -1
                    || (progressMax > progressMid && lastProgress < progress)
                    || (progressMax < progressMid && lastProgress > progress))) {
                //upgrade progressActionStart if progress change to section one
                Log.d(TAG, "Progress " + progress + " is from section two to section one, "
                        + " set start progress to " + progress);

                progressActionStart = progress;
                isStartedInSectionOne = (progressMax - progressActionStart)
                        * (progressMid - progressActionStart) > 0;
                Log.d(TAG, "Start in " + progress + " isStartedInSectionOne "
                        + isStartedInSectionOne);
            }
            lastProgress = progress;
        }

        return true;
    }

    /**
     * Before a continuous adjustment to seekbar
     */
    public void setOneActionStart() {
        // Both start and stop clear the anchor, so the next onProgressChanged begins a new action.
        progressActionStart = -1;
    }

    /**
     * After a continuous adjustment to seekbar
     */
    public void setOneActionStop() {
        progressActionStart = -1;
    }
}
