/*
 * Help screen state for the front-camera panorama: on entry it inflates a full-screen help layout
 * and then either shows it or moves straight to the preview state, based on two persisted flags.
 * The help is shown when the stored remind value is not "true", or when the stored provider flag
 * says the help was left showing; otherwise the state jumps to PanoramaPreviewState. While a
 * countdown runs, either outcome is deferred and replayed by onCountDownStop, with the show
 * delayed by 100 ms. The help button and the back key both lead to the preview state, and the
 * button also clears the provider flag.
 */
package com.huawei.camera2.mode.panorama.front;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import com.bumptech.glide.R;
import com.huawei.camera2.api.platform.FullScreenView;
import com.huawei.camera2.mode.panorama.IPanoramaModeContext;
import com.huawei.camera2.mode.panorama.PanoramaMode;
import com.huawei.camera2.mode.panorama.state.AbstractPanoramaState;
import com.huawei.camera2.mode.panorama.state.IPanoramaStateChanger;
import com.huawei.camera2.mode.panorama.state.PanoramaPreviewState;
import com.huawei.camera2.mode.panorama.ui.front.FrontPanoramaHelpComponent;
import com.huawei.camera2.utils.ActivityUtil;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.PreferencesUtil;

import java.util.ArrayList;
import java.util.List;

public class FrontPanoramaHelpState extends AbstractPanoramaState {
    private static final String TAG = ("osgi NCAM_" + FrontPanoramaHelpState.class.getSimpleName());
    private Handler handler;
    /**
     * Set by onCountDownStart and cleared by onCountDownStop; onStart reads it to decide whether
     * to act now or defer.
     */
    private boolean isCountDownStart;
    private boolean isCountDownStop;
    private boolean isShowFullScreenProvider;
    /**
     * Shows the help after a countdown. onCountDownStop posts it and cleanRunnable can remove it;
     * it does nothing if the current state is no longer this help state when it runs.
     */
    private Runnable mAfterJiongJionShowHelpRunnable;
    private Handler mAfterJiongJiongShowHelpHandler;
    private Button mFrontPanoramaHelpComponentButton;
    private RelativeLayout mFrontPanoramaHelpComponentLayout;
    private FrontPanoramaHelpComponent mFrontPanoramaHelpComponentView;
    private CheckBox mFrontPanoramaHelpRemindCheckBox;
    /**
     * Set by onStart when a countdown blocks the change to the preview state. onCountDownStop acts
     * on it and clears it, and handles needShowAfterCountDownStop the same way for a deferred
     * show.
     */
    private boolean needChangeStateAfterCountDownStop;
    private boolean needShowAfterCountDownStop;

    public FrontPanoramaHelpState(PanoramaMode mode, IPanoramaModeContext context, IPanoramaStateChanger stateChanger) {
        super(mode, context, stateChanger);
        this.mFrontPanoramaHelpComponentLayout = null;
        this.handler = new Handler(Looper.getMainLooper());
        this.isShowFullScreenProvider = false;
        this.mAfterJiongJiongShowHelpHandler = new Handler(Looper.getMainLooper());
        this.mAfterJiongJionShowHelpRunnable = new Runnable() {
            public void run() {
                ActivityUtil.runOnUiThread((Activity) FrontPanoramaHelpState.this.mContext.getContext(), new Runnable() {
                    public void run() {
                        if (FrontPanoramaHelpState.this.mContext.getCurrentState() instanceof FrontPanoramaHelpState) {
                            FrontPanoramaHelpState.this.showFrontPanoramaHelpView();
                            FrontPanoramaHelpState.this.isShowFullScreenProvider = true;
                            FrontPanoramaHelpState.this.writeIsShowFullScreenFroviderValue(true);
                        }
                    }
                });
            }
        };
        this.isCountDownStart = false;
        this.isCountDownStop = true;
        this.needShowAfterCountDownStop = false;
        this.needChangeStateAfterCountDownStop = false;
        this.mContext = context;
    }

    /**
     * Inflates the help layout through the plugin context and wires up its checkbox and button. It
     * returns early when no layout is available, leaving the child view fields as they were.
     */
    private void initFrontPanoramaHelpComponentView() {
        if (this.mContext.getPluginContext() != null) {
            this.mFrontPanoramaHelpComponentLayout = (RelativeLayout) this.mContext.getPluginContext().inflateLayout(R.layout.front_panorama_help_component, null);
        }
        if (this.mFrontPanoramaHelpComponentLayout == null) {
            return;
        }
        this.mFrontPanoramaHelpComponentView = (FrontPanoramaHelpComponent) this.mFrontPanoramaHelpComponentLayout.findViewById(R.id.front_panorama_help_component);
        this.mFrontPanoramaHelpComponentView.setContext(this.mContext);
        this.mFrontPanoramaHelpRemindCheckBox = (CheckBox) this.mFrontPanoramaHelpComponentLayout.findViewById(R.id.front_panorama_tips_checkbox);
        // The checkbox starts from the stored remind value, and each click writes the new checked
        // state back, which decides whether the next onStart shows the help.
        boolean thePanoramaHelpHasRemind = readFrontPanoramaHelpRemindValue();
        this.mFrontPanoramaHelpRemindCheckBox.setChecked(thePanoramaHelpHasRemind);
        this.mFrontPanoramaHelpRemindCheckBox.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                FrontPanoramaHelpState.this.writeFrontPanoramaHelpRemindValue(FrontPanoramaHelpState.this.mFrontPanoramaHelpRemindCheckBox.isChecked());
            }
        });
        this.mFrontPanoramaHelpComponentButton = (Button) this.mFrontPanoramaHelpComponentLayout.findViewById(R.id.front_panorama_tips_button);
        this.mFrontPanoramaHelpComponentButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Posted to the main-looper handler. It hides the full-screen view if a UI
                // controller exists, stores false for the provider flag so the next entry follows
                // the remind value, and then changes to the preview state.
                FrontPanoramaHelpState.this.handler.post(new Runnable() {
                    public void run() {
                        if (FrontPanoramaHelpState.this.mContext.getUIController() != null) {
                            FrontPanoramaHelpState.this.mContext.getUIController().hideFullScreenView();
                        }
                        FrontPanoramaHelpState.this.isShowFullScreenProvider = false;
                        FrontPanoramaHelpState.this.writeIsShowFullScreenFroviderValue(false);
                        FrontPanoramaHelpState.this.mStateChanger.changeState(PanoramaPreviewState.class);
                    }
                });
            }
        });
    }

    private boolean readFrontPanoramaHelpRemindValue() {
        return "true".equals(PreferencesUtil.readString("persist_forever", "front_panorama_help_remind_value", "false"));
    }

    private boolean readIsShowFullScreenFroviderValue() {
        return "true".equals(PreferencesUtil.readString("persist_forever", "is_show_full_screen_provider", "false"));
    }

    /**
     * Posts to the activity's UI thread itself, so it can be called from any thread. The wrapper
     * supplies the help component view, reports that it has a preview, and returns false for flash
     * disabling, event acceptance and hide-on-pause.
     */
    private void showFrontPanoramaHelpView() {
        ActivityUtil.runOnUiThread((Activity) this.mContext.getContext(), new Runnable() {
            public void run() {
                FrontPanoramaHelpState.this.mContext.getUIController().showFullScreenView(new FullScreenView() {
                    public boolean isNeedDisableFlash() {
                        return false;
                    }

                    public View getView() {
                        return FrontPanoramaHelpState.this.mFrontPanoramaHelpComponentView;
                    }

                    // Back changes to the preview state without touching the stored flags.
                    public boolean onBackPressed() {
                        Log.d(FrontPanoramaHelpState.TAG, "onBackPressed changeState");
                        FrontPanoramaHelpState.this.mStateChanger.changeState(PanoramaPreviewState.class);
                        return false;
                    }

                    public boolean hasPreview() {
                        return true;
                    }

                    public void onVisibilityChanged(int visibility) {
                    }

                    public boolean canAcceptEvent() {
                        return false;
                    }

                    public boolean isHideOnPause() {
                        return false;
                    }

                    // Only the effect bar is listed, so it is the only main UI area asked to hide
                    // while the help is up.
                    public List<FullScreenView.MainUiAears> needHideAreas() {
                        Log.d(FrontPanoramaHelpState.TAG, "needHideAreas");
                        List<FullScreenView.MainUiAears> listItem = new ArrayList();
                        listItem.add(FullScreenView.MainUiAears.EFFECT_BAR);
                        return listItem;
                    }
                });
            }
        });
    }

    /**
     * Stored as the string "true" or "false", because the reads compare against "true" and default
     * to "false".
     */
    private void writeFrontPanoramaHelpRemindValue(boolean hasRemind) {
        String remindString = "false";
        if (hasRemind) {
            remindString = "true";
        }
        PreferencesUtil.writeString(this.mContext.getPreferences(), "persist_forever", "front_panorama_help_remind_value", remindString);
    }

    private void writeIsShowFullScreenFroviderValue(boolean hasRemind) {
        String remindString = "false";
        if (hasRemind) {
            remindString = "true";
        }
        PreferencesUtil.writeString(this.mContext.getPreferences(), "persist_forever", "is_show_full_screen_provider", remindString);
    }

    /**
     * Drops a deferred show that onCountDownStop has posted but that has not run yet.
     */
    public void cleanRunnable() {
        this.mAfterJiongJiongShowHelpHandler.removeCallbacks(this.mAfterJiongJionShowHelpRunnable);
    }

    public void onCountDownStart() {
        this.isCountDownStart = true;
        this.isCountDownStop = false;
    }

    public void onCountDownStop() {
        this.isCountDownStop = true;
        this.isCountDownStart = false;
        // run what onStart deferred while the countdown was running
        if (this.needShowAfterCountDownStop) {
            // The delay goes through mAfterJiongJiongShowHelpHandler so that cleanRunnable can
            // cancel it. Each pending flag is cleared once acted on, so a second stop does
            // nothing.
            this.mAfterJiongJiongShowHelpHandler.postDelayed(this.mAfterJiongJionShowHelpRunnable, 100);
            this.needShowAfterCountDownStop = false;
        }
        if (this.needChangeStateAfterCountDownStop) {
            this.mStateChanger.changeState(PanoramaPreviewState.class);
            this.needChangeStateAfterCountDownStop = false;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart()  help");
        initFrontPanoramaHelpComponentView();
        // The persisted provider flag is reloaded on every entry, so a help screen left open last
        // time is shown again even when the remind value is "true".
        this.isShowFullScreenProvider = readIsShowFullScreenFroviderValue();
        // Example: remind "true" with provider "false" skips to the preview state, while remind
        // "false" shows the help whatever the provider flag holds.
        if (!readFrontPanoramaHelpRemindValue() || this.isShowFullScreenProvider) {
            // During a countdown only the intent is recorded; onCountDownStop carries it out
            // later.
            if (this.isCountDownStart) {
                this.needShowAfterCountDownStop = true;
            } else {
                ActivityUtil.runOnUiThread((Activity) this.mContext.getContext(), new Runnable() {
                    public void run() {
                        // Rechecked on the UI thread because the state may have changed before the
                        // posted code runs. Showing the help also stores the provider flag as
                        // true.
                        if (FrontPanoramaHelpState.this.mContext.getCurrentState() instanceof FrontPanoramaHelpState) {
                            FrontPanoramaHelpState.this.showFrontPanoramaHelpView();
                            FrontPanoramaHelpState.this.isShowFullScreenProvider = true;
                            FrontPanoramaHelpState.this.writeIsShowFullScreenFroviderValue(true);
                        }
                    }
                });
            }
        } else {
            Log.d(TAG, "onStart()  help changeState PanoramaPreviewState");
            if (this.isCountDownStart) {
                this.needChangeStateAfterCountDownStop = true;
            } else {
                this.mStateChanger.changeState(PanoramaPreviewState.class);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
