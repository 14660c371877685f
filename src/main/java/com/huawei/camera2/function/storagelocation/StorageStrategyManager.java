/*
 * Picks whether camera output goes to internal storage or the SD card, and keeps one active
 * strategy object that switches when free space, card state or the user's preference changes. The
 * constructor builds two space checkers over a shared StoragePathManager and installs the first
 * strategy. After that, hasEnoughStorageSpace (synchronous) or updateStorageStrategy (on a pool
 * thread) asks the current strategy to traverse storage, and that strategy may replace itself
 * through updateStrategy and show a tip. resume, onPreferStorageConfigurationChanged and
 * onStorageDeviceStatusChanged re-check both storages against the preference and swap strategies
 * the same way.
 */
package com.huawei.camera2.function.storagelocation;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.bumptech.glide.R;
import com.huawei.camera2.api.platform.TipsPlatformService;
import com.huawei.camera2.api.plugin.configuration.TipConfiguration;
import com.huawei.camera2.utils.AppUtil;

public class StorageStrategyManager {

    /**
     * Set only in resume, from whether the current strategy is the sdcard one; lets resume skip a
     * switch and its tip when data already goes to the preferred storage.
     */
    private boolean mActualStoredInSdcard = false;
    private StorageStrategy mStorageStrategy;
    private SdCardStorageSapceChecker mSdCardStorageSapceChecker;
    private InternalStorageSpaceChecker mInternalStorageSpaceChecker;
    /**
     * Starts false whatever the constructor is given; resume writes it, and so does a strategy's
     * traverse when the current storage runs out, to decide whether a fallback tip is shown.
     */
    private boolean mPriorityStoredInSdcard;
    private Context mContext;
    private StoragePathManager mStoragePathManager;
    private TipConfiguration mTipConfiguration;
    private TipsPlatformService tipService;
    /**
     * Lock held by both entry points that call traverseAvaliableStorage, so the caller's thread
     * and the AsyncTask pool thread never run a traverse at the same time.
     */
    private Object mTraverse = new Object();
    /**
     * Remembers across calls whether the private-user toast was already shown, so
     * showPrivateToastIfNeed shows it at most once per info object.
     */
    private StoragePrivateToastInfo storagePrivateToastInfo;

    /**
     * The checkers must exist before initStorageStrategy runs, because it queries them; the
     * priority argument only chooses the first strategy and is not kept in
     * mPriorityStoredInSdcard.
     */
    public StorageStrategyManager(StoragePathManager storagePathManager, boolean priorityStoredInSdcard, Context context,
                                  TipConfiguration tipConfiguration,
                                  TipsPlatformService tipService, StoragePrivateToastInfo storagePrivateToastInfo) {
        this.mPriorityStoredInSdcard = false;
        this.mStoragePathManager = storagePathManager;
        this.mInternalStorageSpaceChecker = new InternalStorageSpaceChecker(this.mStoragePathManager);
        this.mSdCardStorageSapceChecker = new SdCardStorageSapceChecker(this.mStoragePathManager);
        this.mContext = context;
        this.mTipConfiguration = tipConfiguration;
        this.tipService = tipService;
        this.storagePrivateToastInfo = storagePrivateToastInfo;
        initStorageStrategy(priorityStoredInSdcard);
    }

    /**
     * mStorageStrategy is still null here, so initStrategy always installs one. Example: priority
     * true, card lacking space, internal with space gives index 0. When both storages are short,
     * internal is chosen from either branch.
     */
    private void initStorageStrategy(boolean priorityStoredInSdcard) {
        // try the preferred storage first, then the other one; fall back to internal if both are full
        if (priorityStoredInSdcard) {
            if (mSdCardStorageSapceChecker.hasEnoughStorageSpace()) {
                initStrategy(1);
            } else if (mInternalStorageSpaceChecker.hasEnoughStorageSpace()) {
                initStrategy(0);
            } else {
                initStrategy(0);
            }
        } else {
            if (mInternalStorageSpaceChecker.hasEnoughStorageSpace()) {
                initStrategy(0);
            } else if (mSdCardStorageSapceChecker.hasEnoughStorageSpace()) {
                initStrategy(1);

            } else {
                initStrategy(0);
            }
        }

    }

    /**
     * After this, hasEnoughStorageSpace returns false because no strategy is left to ask.
     */
    public void destory() {
        this.mStorageStrategy = null;
        this.mContext = null;
        this.mStoragePathManager = null;
    }

    /**
     * The traverse can switch strategies and show tips as a side effect, so this query is not
     * read-only; it returns false when no strategy is set.
     */
    public boolean hasEnoughStorageSpace(boolean priorityStoredInSdcard) {
        synchronized (mTraverse) {
            return this.mStorageStrategy != null ? this.mStorageStrategy
                    .traverseAvaliableStorage(priorityStoredInSdcard) : false;
        }

    }

    // index 0: prefer internal storage, index 1: prefer sdcard
    public void initStrategy(int index) {
        // Installs a strategy only when none exists, unlike updateStrategy, which replaces one of
        // the other type; it does not refresh storage space either.
        switch (index) {
            case 0:
                if (this.mStorageStrategy == null) {
                    this.mStorageStrategy = new PreferInternalStorageStrategy();
                }
                break;
            case 1:
                if (this.mStorageStrategy == null) {
                    this.mStorageStrategy = new PreferSdcardStorageStrategy();
                }
                break;

            default: {
                Log.d("StorageStrategy", "index is invalid");
                break;
            }
        }
    }

    /**
     * Called when the user changes the preferred storage. If the newly preferred storage has room
     * the switch is silent. Otherwise the code falls back to internal storage, or to the card when
     * internal is full, and a tip names the card state.
     */
    public void onPreferStorageConfigurationChanged(boolean isSdCardPrefer) {
        if (isSdCardPrefer) {
            Log.d("StorageStrategy", "change prefer storage  to sdcard prefer");
            if (mSdCardStorageSapceChecker.hasEnoughStorageSpace()) {
                updateStrategy(1);
            } else {
                // The card state is read only on the failing path; it picks the tip that explains
                // why the card cannot be used.
                String sdCardState = mSdCardStorageSapceChecker.getStorageState();
                Log.d("StorageStrategy", "sdCardState=" + sdCardState);
                if (mInternalStorageSpaceChecker.hasEnoughStorageSpace()) {
                    // sdcard unusable, internal has space: store to internal
                    updateStrategy(0);
                    // equals is called on the state, so the checker must return a non-null state
                    // here, or a NullPointerException follows.
                    if (sdCardState.equals(Environment.MEDIA_REMOVED)) {
                        showToast(mContext.getString(R.string.toast_sdcard_absent_internal_free));
                    } else if (isStorageNotAccess(sdCardState)) {
                        showToast(mContext.getString(R.string.toast_sdcard_not_access_internal_free));
                    } else if (sdCardState.equals(Environment.MEDIA_MOUNTED)) {
                        showToast(mContext.getString(R.string.toast_sdcard_full_internal_free));
                    }
                } else {
                    // both storages unusable
                    if (sdCardState.equals(Environment.MEDIA_REMOVED)) {
                        showToast(mContext.getString(R.string.toast_sdcard_absent_internal_full));
                    } else if (isStorageNotAccess(sdCardState)) {
                        showToast(mContext.getString(R.string.toast_sdcard_not_access_internal_full));
                    } else if (sdCardState.equals(Environment.MEDIA_MOUNTED)) {
                        showToast(mContext.getString(R.string.toast_sdcard_full_internal_full));
                    }
                    // Internal storage is chosen even though it is also full, so later saves try
                    // internal first.
                    updateStrategy(0);
                }
            }
        } else {
            Log.d("StorageStrategy", "change prefer storage to internal prefer");
            if (mInternalStorageSpaceChecker.hasEnoughStorageSpace()) {
                updateStrategy(0);
            } else {
                String sdCardState = mSdCardStorageSapceChecker.getStorageState();
                Log.d("StorageStrategy", "sdCardState=" + sdCardState);
                if (mSdCardStorageSapceChecker.hasEnoughStorageSpace()) {
                    // internal full: store to sdcard
                    updateStrategy(1);
                    // Shown whatever the card state is, since the card has just been found to have
                    // room.
                    showToast(mContext.getString(R.string.toast_internal_full_sdcard_free));
                } else {
                    // both storages unusable
                    if (sdCardState.equals(Environment.MEDIA_REMOVED)) {
                        showToast(mContext.getString(R.string.toast_sdcard_absent_internal_full));
                    } else if (isStorageNotAccess(sdCardState)) {
                        showToast(mContext.getString(R.string.toast_sdcard_not_access_internal_full));
                    } else if (sdCardState.equals(Environment.MEDIA_MOUNTED)) {
                        showToast(mContext.getString(R.string.toast_sdcard_full_internal_full));
                    }
                    updateStrategy(0);
                }
            }
        }
    }

    /**
     * Private users are ignored here entirely. Otherwise the UI preference is compared with the
     * type of the active strategy, because an earlier fallback can leave them different.
     */
    public void onStorageDeviceStatusChanged(String sdCardState, boolean isSdCardPrefer) {
        if (AppUtil.isPrivateUser()) {
            return;
        }

        if (isSdCardPrefer) {
            Log.d("StorageStrategy", "sdcard status changed ,sdcard prefer in ui ");
            // The preference is the card but internal is in use, which is a past fallback. A newly
            // mounted card with room moves storage back to it.
            if (mStorageStrategy instanceof PreferInternalStorageStrategy) {
                Log.d("StorageStrategy", "internal prefer in fact");
                if (mInternalStorageSpaceChecker.hasEnoughStorageSpace()) {
                    if (sdCardState.equals(Environment.MEDIA_MOUNTED)) {
                        if (mSdCardStorageSapceChecker.hasEnoughStorageSpace()) {
                            // sdcard inserted and has space
                            updateStrategy(1);
                        } else {
                            // sdcard inserted but full, keep storing to internal
                            showToast(mContext.getString(R.string.toast_sdcard_full_internal_free));
                        }
                    }
                } else if (sdCardState.equals(Environment.MEDIA_MOUNTED)) {
                    // Internal is full and the card is mounted: use the card if it has room,
                    // otherwise stay on internal and warn that both are full. A card that is not
                    // mounted changes nothing here.
                    if (mSdCardStorageSapceChecker.hasEnoughStorageSpace()) {
                        updateStrategy(1);
                    } else {
                        updateStrategy(0);
                        showToast(mContext.getString(R.string.toast_sdcard_full_internal_full));
                    }
                }
            } else {
                Log.d("StorageStrategy", "sdcard prefer in fact");
                // While on the card, only removal is handled. Storage falls back to internal, and
                // the tip says whether internal still has room.
                if (sdCardState.equals(Environment.MEDIA_REMOVED)) {
                    // sdcard removed, fall back to internal
                    if (mInternalStorageSpaceChecker.hasEnoughStorageSpace()) {
                        showToast(mContext.getString(R.string.toast_sdcard_absent_internal_free));
                    } else {
                        showToast(mContext.getString(R.string.toast_sdcard_absent_internal_full));
                    }
                    updateStrategy(0);
                }
            }
        } else {
            // Internal is preferred and used: act only when internal is full and a card has just
            // been mounted, moving to it if it has room.
            if (mStorageStrategy instanceof PreferInternalStorageStrategy) {
                if (!mInternalStorageSpaceChecker.hasEnoughStorageSpace()) {
                    if (sdCardState.equals(Environment.MEDIA_MOUNTED)) {
                        if (mSdCardStorageSapceChecker.hasEnoughStorageSpace()) {
                            // internal full but inserted sdcard has space
                            showToast(mContext.getString(R.string.toast_internal_full_sdcard_free));
                            updateStrategy(1);
                        } else {
                            showToast(mContext.getString(R.string.toast_sdcard_full_internal_full));
                            updateStrategy(0);
                        }
                    }
                }

            } else {
                // The card is in use despite the internal preference. Storage returns to internal
                // only when internal is full and the card is removed; every other event leaves the
                // card strategy in place.
                if (!mInternalStorageSpaceChecker.hasEnoughStorageSpace()) {
                    if (sdCardState.equals(Environment.MEDIA_REMOVED)) {
                        updateStrategy(0);
                    }
                }

            }
        }

    }

    /**
     * Called with the current preference. Switches to the preferred storage when it has room and
     * is not already in use, and shows one tip for that. If neither storage has room, shows the
     * full message and changes no strategy.
     */
    public void resume(boolean priorityStoredInSdcard) {
        this.mPriorityStoredInSdcard = priorityStoredInSdcard;
        this.mActualStoredInSdcard = this.mStorageStrategy instanceof PreferSdcardStorageStrategy;
        if (mPriorityStoredInSdcard) {
            if (isSdcardHasEnoughStorageSpace()) {
                // The priority test repeats the branch condition, so in effect the switch and its
                // tip happen only while storage is on internal.
                if (mPriorityStoredInSdcard && (!mActualStoredInSdcard)) {
                    updateStrategy(1);
                    showToast(mContext.getString(R.string.toast_save_to_sdcard));
                }
            } else {
                // When the card is short but internal has room, nothing changes here; the next
                // traverse on the card strategy performs that fallback.
                if (!isInternalStorageHasEnoughStorageSpace()) {
                    showStorageFullMessage();
                }
            }
        } else {
            if (isInternalStorageHasEnoughStorageSpace()) {
                if (!mPriorityStoredInSdcard && mActualStoredInSdcard) {
                    updateStrategy(0);
                    showToast(mContext.getString(R.string.toast_save_to_internal));
                }
            } else {
                if (!isSdcardHasEnoughStorageSpace()) {
                    showStorageFullMessage();
                }
            }
        }
        // Runs on every resume, whether or not a switch happened.
        updateStorageSpace();
        showPrivateToastIfNeed();

    }

    /**
     * Only private users who have a physical card get the toast, and the flag is set right after
     * it is shown.
     */
    private void showPrivateToastIfNeed() {
        // show the toast for private user only once
        if (AppUtil.isPrivateUser()) {
            if (mStoragePathManager.hasPrivateUserPhysicalSdcard() && !storagePrivateToastInfo.hasShownToast()) {
                showToast(mContext.getString(R.string.privacy_toast_saved_in_internal_storage));
                storagePrivateToastInfo.setShownToastStatus(true);
            }
        }
    }

    private boolean isSdcardHasEnoughStorageSpace() {
        return mSdCardStorageSapceChecker.hasEnoughStorageSpace();
    }

    private boolean isInternalStorageHasEnoughStorageSpace() {
        return mInternalStorageSpaceChecker.hasEnoughStorageSpace();
    }

    private void showStorageFullMessage() {
        // Without a physical card only the phone can be full, so a phone-only message is used;
        // otherwise both storages are reported full.
        if (!mStoragePathManager.hasPhysicalSdcard()) {
            showToast(mContext.getString(R.string.toast_phone_not_enough_space));
        } else {
            showToast(mContext.getString(R.string.toast_sdcard_full_internal_full));
        }
    }

    private void showToast(String message) {
        // Tips are dropped silently when either the configuration or the service was not supplied;
        // 2000 is passed as the display duration.
        if (mTipConfiguration != null && tipService != null) {
            tipService.show(mTipConfiguration, message, 2000);
        }
    }

    private void updateStorageSpace() {
        mStoragePathManager.updateStorageSpace(null, null);
    }

    /**
     * Strategy for saving to the card. Returns true at once and changes nothing while the card has
     * room; otherwise it falls back to internal storage.
     */
    class PreferSdcardStorageStrategy implements StorageStrategy {

        @Override
        public boolean traverseAvaliableStorage(boolean priorityStoredInSdcard) {
            boolean result = false;
            if (isSdcardHasEnoughStorageSpace()) {
                return true;
            }
            // Stores the caller's priority in the outer field, so the fallback tip below appears
            // only when the user actually preferred the card.
            mPriorityStoredInSdcard = priorityStoredInSdcard;
            // sdcard has no space
            String sdCardState = mSdCardStorageSapceChecker.getStorageState();

            if (isInternalStorageHasEnoughStorageSpace()) {
                // Swaps to the internal strategy before returning true. The next traverse then
                // checks internal first.
                updateStrategy(0);
                if (mPriorityStoredInSdcard) {
                    if (sdCardState.equals(Environment.MEDIA_REMOVED)) {
                        showToast(mContext.getString(R.string.toast_sdcard_absent_internal_free));
                    } else if (isStorageNotAccess(sdCardState)) {
                        showToast(mContext.getString(R.string.toast_sdcard_not_access_internal_free));
                    } else if (sdCardState.equals(Environment.MEDIA_MOUNTED)) {
                        showToast(mContext.getString(R.string.toast_sdcard_full_internal_free));
                    }
                }

                result = true;
            } else {

                // Neither storage has room, so the result stays false. The message follows the
                // card state: a removed card is reported as the phone lacking space. The strategy
                // is set to internal in every case.
                if (sdCardState.equals(Environment.MEDIA_REMOVED)) {
                    result = false;
                    showToast(mContext.getString(R.string.toast_phone_not_enough_space));
                } else if (isStorageNotAccess(sdCardState)) {
                    result = false;
                    showToast(mContext.getString(R.string.toast_sdcard_not_access_internal_full));
                } else if (sdCardState.equals(Environment.MEDIA_MOUNTED)) {
                    result = false;
                    showToast(mContext.getString(R.string.toast_sdcard_full_internal_full));
                }
                updateStrategy(0);
            }

            return result;
        }
    }

    /**
     * Strategy for saving to internal storage. Returns true while internal has room; otherwise it
     * tries the card and installs the card strategy if the card has room.
     */
    class PreferInternalStorageStrategy implements StorageStrategy {

        @Override
        public boolean traverseAvaliableStorage(boolean priorityStoredInSdcard) {
            boolean result = false;
            if (isInternalStorageHasEnoughStorageSpace()) {
                result = true;
            } else {
                // internal has no space, try the sdcard
                mPriorityStoredInSdcard = priorityStoredInSdcard;
                String sdCardState = mSdCardStorageSapceChecker.getStorageState();
                if (isSdcardHasEnoughStorageSpace()) {
                    updateStrategy(1);
                    result = true;
                } else {
                    result = false;
                }

                if (result) {
                    // The tip is shown only when the user did not prefer the card. If the user
                    // wanted the card, landing on it needs no explanation.
                    if (!mPriorityStoredInSdcard) {
                        showToast(mContext.getString(R.string.toast_internal_full_sdcard_free));
                    }

                } else {
                    if (sdCardState.equals(Environment.MEDIA_REMOVED)) {
                        showToast(mContext.getString(R.string.toast_phone_not_enough_space));
                    } else if (isStorageNotAccess(sdCardState)) {
                        showToast(mContext.getString(R.string.toast_sdcard_not_access_internal_full));
                    } else if (sdCardState.equals(Environment.MEDIA_MOUNTED)) {
                        showToast(mContext.getString(R.string.toast_sdcard_full_internal_full));
                    }
                    // When this object is the active strategy, this does nothing, because it is
                    // already the internal type.
                    updateStrategy(0);
                }
            }

            return result;
        }
    }

    /**
     * True for any state other than MEDIA_MOUNTED, MEDIA_REMOVED included. Callers test removal
     * first so that it gets its own message.
     */
    private boolean isStorageNotAccess(String sdCardState) {
        boolean result = true;
        if (sdCardState.equals(Environment.MEDIA_MOUNTED)) {
            result = false;
        }
        return result;
    }

    public interface OnStorageFullCallback {
        void onStorageFull();
    }

    /**
     * Points both checkers at the new manager so later space and state checks use it. The active
     * strategy is not re-evaluated here.
     */
    public void updateStoragePathManager(StoragePathManager storagePathManager) {
        this.mStoragePathManager = storagePathManager;
        mInternalStorageSpaceChecker.updateStoragePathManager(this.mStoragePathManager);
        mSdCardStorageSapceChecker.updateStoragePathManager(this.mStoragePathManager);

    }

    /**
     * Runs the traverse on the shared pool thread under the same lock as hasEnoughStorageSpace.
     * The Boolean result is not handed to the caller, so only the strategy switch and the tips
     * take effect.
     */
    public void updateStorageStrategy(boolean priorityStoredInSdcard) {
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                synchronized (mTraverse) {
                    return mStorageStrategy != null ? mStorageStrategy
                            .traverseAvaliableStorage(priorityStoredInSdcard) : false;
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Replaces the strategy only when the current one is the other type, then refreshes storage
     * space. Example: on the card strategy, updateStrategy(0) installs internal and refreshes; a
     * second updateStrategy(0) does nothing.
     */
    public void updateStrategy(int index) {
        switch (index) {
            case 0:
                if (!(mStorageStrategy instanceof PreferInternalStorageStrategy)) {
                    mStorageStrategy = new PreferInternalStorageStrategy();
                    updateStorageSpace();
                }
                break;
            case 1:
                if (!(mStorageStrategy instanceof PreferSdcardStorageStrategy)) {
                    mStorageStrategy = new PreferSdcardStorageStrategy();
                    updateStorageSpace();
                }
                break;
            default: {
                Log.d("StorageStrategy", "index is invalid");
                break;
            }
        }
    }

}
