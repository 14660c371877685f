/*
 * Builds the camera's mode menu: it filters the plugin manager's available modes into the list
 * shown in a grid, orders them by per-camera ranks kept in preferences, and hosts an edit page and
 * an info page over the grid. initialize must run first; it wires the grid, both pages and their
 * buttons, then registers on the bus so camera characteristics events can set cameraId.
 * onModesChanged recomputes shownModes and the photo, video and mono descriptions, writes fresh
 * ranks when new or restored modes appear, and pushes the list to the grid. The edit page calls
 * back through modeModifier to save a new order, remove modes or refresh the list.
 */
package com.huawei.camera2.ui.element;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.R;
import com.huawei.bundle.BundleUtil;
import com.huawei.camera2.api.platform.Bus;
import com.huawei.camera2.api.platform.service.UserActionService;
import com.huawei.camera2.api.plugin.configuration.ModeConfiguration;
import com.huawei.camera2.controller.CameraApplication;
import com.huawei.camera2.event.CameraEvent;
import com.huawei.camera2.function.bdreporter.ReporterWrap;
import com.huawei.camera2.plugin.CameraExternalPluginInfo;
import com.huawei.camera2.plugin.PluginManager;
import com.huawei.camera2.plugin.mode.ModePluginWrap;
import com.huawei.camera2.utils.ActivityUtil;
import com.huawei.camera2.utils.CameraUtil;
import com.huawei.camera2.utils.CollectionUtil;
import com.huawei.camera2.utils.CustomConfigurationUtil;
import com.huawei.camera2.utils.FileUtil;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.PluginUtil;
import com.huawei.camera2.utils.PreferencesUtil;
import com.huawei.camera2.utils.Util;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import org.osgi.framework.Bundle;

/**
 * Create mode menu UI
 */
public class ModeMenuView extends RelativeLayout implements PluginManager.CurrentModeChangedListener {

    /**
     * Orders modes by the rank stored under camera "1", falling back to 100 plus the mode's
     * frontRank when nothing is stored. Example: a stored rank of 3 gives 3, while no stored rank
     * with frontRank 5 gives 105, so the first mode sorts ahead.
     */
    private static Comparator<ModePluginWrap> frontComparator = new Comparator<ModePluginWrap>() {
        @Override
        public int compare(ModePluginWrap mode1, ModePluginWrap mode2) {
            ModeConfiguration configuration1 = mode1.getModeConfiguration();
            ModeConfiguration configuration2 = mode2.getModeConfiguration();
            String rankOfMode1 = readPersistRank(configuration1.modeName, "1", String.valueOf(100 + configuration1.frontRank));
            String rankOfMode2 = readPersistRank(configuration2.modeName, "1", String.valueOf(100 + configuration2.frontRank));
            int i = Integer.parseInt(rankOfMode1) - Integer.parseInt(rankOfMode2);
            return i;
        }
    };

    /**
     * Same scheme as frontComparator, but it reads the ranks stored for ids other than "1" and
     * falls back to 100 plus backRank.
     */
    private static Comparator<ModePluginWrap> backComparator = new Comparator<ModePluginWrap>() {
        @Override
        public int compare(ModePluginWrap mode1, ModePluginWrap mode2) {
            ModeConfiguration configuration1 = mode1.getModeConfiguration();
            ModeConfiguration configuration2 = mode2.getModeConfiguration();
            String rankOfMode1 = readPersistRank(configuration1.modeName, "0", String.valueOf(100 + configuration1.backRank));
            String rankOfMode2 = readPersistRank(configuration2.modeName, "0", String.valueOf(100 + configuration2.backRank));
            int i = Integer.parseInt(rankOfMode1) - Integer.parseInt(rankOfMode2);
            return i;
        }
    };

    private PluginManager pluginManager;
    private ModeMenuGridView modeMenuGridView;
    private ModeMenuEditPage modeMenuEditPage;
    private ModeMenuInfoPage modeMenuInfoPage;
    private Bus bus;
    /**
     * Modes the grid shows, in display order; null until onModesChanged first runs, and handed as
     * is to the info page.
     */
    private List<ModePluginWrap> shownModes;
    /**
     * Descriptions for the photo, video and mono modes with the aperture and pro texts appended;
     * updateModeDescription resets all three to null first.
     */
    private String normalPhotoDesc;
    private String normalVideoDesc;
    private String monoModeDesc;
    /**
     * String form of the id from the last characteristics event; null before the first one, and
     * the rank helpers then treat it like any id other than "1".
     */
    private String cameraId;
    private Context mContext;

    /**
     * Callbacks the edit page uses to persist a new order, delete modes and redraw the menu.
     */
    private ModeMenuEditPage.ModeModifier modeModifier = new ModeMenuEditPage.ModeModifier() {

        /**
         * Get FileName by Bundle
         *
         * @param bundle the plugin bundle
         * @return String fileName
         */
        private String getFileNameByBundle(Bundle bundle) {
            // Assumes the view's context is an Activity; the plugin info is looked up through its
            // CameraApplication by the bundle's symbolic name.
            Activity activity = (Activity) getContext();
            CameraApplication application = (CameraApplication) activity.getApplicationContext();
            if (application == null) {
                return null;
            }
            CameraExternalPluginInfo cameraExternalPluginInfo =
                application.getPluginInfoBySymbolicName(bundle.getSymbolicName());
            if (cameraExternalPluginInfo != null) {
                return cameraExternalPluginInfo.getPluginFileName();
            }
            return null;
        }

        @Override
        public void saveModeOrder(List<ModePluginWrap> newOrderModes) {
            // update the mode order to rank persisted data.
            for (int i = 0; i < newOrderModes.size(); i++) {
                ModePluginWrap mode = newOrderModes.get(i);
                writePersistRank(mode.getModeConfiguration().modeName, cameraId, String.valueOf(i));
            }
        }

        @Override
        public void removeModes(List<ModePluginWrap> removedModes) {
            // Rank data is dropped under both the "1" and "0" keys, then each mode is handled by
            // kind: modes backed by a plugin reference are removed from the manager and their file
            // and data deleted, while hidden modes without a reference are only marked gone.
            for (ModePluginWrap modeWrap : removedModes) {
                Log.d(TAG, "removeMode " + modeWrap.getModeConfiguration().modeName);
                // remove persisted rank data when delete it.
                removePersistRank(modeWrap.getModeConfiguration().modeName, "1");
                removePersistRank(modeWrap.getModeConfiguration().modeName, "0");

                if (modeWrap.reference != null) {
                    pluginManager.removeMode(modeWrap);
                    if (modeWrap.reference.getBundle() != null) {
                        String fileName = getFileNameByBundle(modeWrap.reference.getBundle());
                        String preferenceName = modeWrap.reference.getBundle().getSymbolicName();
                        if (fileName != null) {
                            Log.d(TAG, "unInstallPlugin " + fileName + ", " + preferenceName);
                            // The plugin file lives under the bundle path for "plugins"; a null
                            // file name skips deletion, but the broadcast below is still sent with
                            // a null extra.
                            String path = BundleUtil.getBundlePath(getContext(), "plugins").getPath() + "/";
                            FileUtil.deleteFile(path + fileName);
                        } else {
                            Log.e(TAG, "Can not get file name of " + modeWrap.getModeConfiguration().modeName);
                        }
                        if (preferenceName != null) {
                            PluginUtil.clearPluginData(mContext, preferenceName);
                        } else {
                            Log.w(TAG, "bundle preferenceName is null ");
                        }
                        // Tells local receivers which plugin file was removed.
                        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager
                                .getInstance(mContext);
                        Intent intent = new Intent("com.huawei.action_MODE_PLUGIN_REMOVE");
                        android.os.Bundle bundle = new android.os.Bundle();
                        bundle.putString("pluginFileName", fileName);
                        intent.putExtras(bundle);
                        localBroadcastManager.sendBroadcast(intent);
                    }
                } else if (modeWrap.getModeConfiguration().isHidden) {
                    // If the removed hidden mode is the active one, the manager restores a mode
                    // before this one is marked gone.
                    if (Objects.equals(pluginManager.getCurrentMode(), modeWrap)) {
                        pluginManager.restoreMode();
                    }
                    // Once "gone" is stored, isModePersistVisible returns false, so isNeedShow and
                    // onModesChanged skip this mode from then on.
                    setModePersistGone(modeWrap.getModeConfiguration().modeName);
                    // With cameraId "1" the persisted mode under id 2 is checked, otherwise the
                    // one under id 1; if it names the removed mode, it is reset to the default for
                    // that id and entry type.
                    int id = "1".equals(cameraId) ? 2 : 1;
                    int entryType = ActivityUtil.getCameraEntryType((Activity) getContext());
                    String modeName = PreferencesUtil.readPersistMode(id, entryType, "");
                    if (Objects.equals(modeName, modeWrap.getModeConfiguration().modeName)) {
                        PreferencesUtil.writePersistMode(id, entryType, PreferencesUtil.getDefaultMode(
                                id == 1, entryType));
                    }
                }
            }
        }

        @Override
        public void refreshShownModes() {
            // Recomputes and redraws the whole list instead of patching it.
            onModesChanged();
        }
    };
    private static final String TAG = "osgi NCAM_" + ModeMenuView.class.getSimpleName();

    /**
     * Each constructor keeps the context for later broadcasts and plugin data clearing; all view
     * wiring waits for initialize.
     */
    public ModeMenuView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
    }

    public ModeMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public ModeMenuView(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * Keeps the input order; this only filters, and ranking happens in onModesChanged.
     */
    private List<ModePluginWrap> getNeedShownModes(List<ModePluginWrap> availableModes) {
        List<ModePluginWrap> needShowModes = new ArrayList<ModePluginWrap>();
        for (ModePluginWrap modePluginWrap : availableModes) {
            Log.d(TAG, "mode name is " + modePluginWrap.symbolicName);
            if (isNeedShow(modePluginWrap)) {
                needShowModes.add(modePluginWrap);
            }
        }
        return needShowModes;
    }

    /**
     * Any stored value other than "visible" counts as hidden; with nothing stored, the default
     * "visible" applies.
     */
    private static boolean isModePersistVisible(String modeName) {
        return PreferencesUtil.readString("persist_never_restore", modeName, "visible").equals("visible");
    }

    /**
     * A hidden mode needs both the persisted visible flag and showInModeMenu; any other mode needs
     * only showInModeMenu.
     */
    private boolean isNeedShow(ModePluginWrap modePluginWrap) {
        ModeConfiguration config = modePluginWrap.getModeConfiguration();
        if (config.isHidden) {
            return isModePersistVisible(config.modeName) ? config.showInModeMenu : false;
        }
        return config.showInModeMenu;
    }

    /**
     * Ranks are stored per mode name in "persist_never_restore", split by camId 1 for "1" and 2
     * for any other id, including null. A null default lets callers detect a mode that has no
     * stored rank.
     */
    private static String readPersistRank(String modeName, String cameraId, String defaultValue) {
        int camId = "1".equals(cameraId) ? 1 : 2;
        return PreferencesUtil
                .readString("persist_never_restore",
                        modeName, camId, 63, defaultValue);
    }

    /**
     * Uses the same id mapping as readPersistRank, so passing "0" clears the camId 2 entry.
     */
    public static void removePersistRank(String modeName, String cameraId) {
        int camId = "1".equals(cameraId) ? 1 : 2;
        PreferencesUtil.removeKey("persist_never_restore",
                modeName, camId, 63);
    }

    private static void setModePersistGone(String modeName) {
        PreferencesUtil.writeString("persist_never_restore", modeName, "gone");
    }

    /**
     * Called with the available modes, not the filtered ones. When the feature check fails, all
     * three descriptions stay null. Otherwise each base description gets the aperture text and
     * then the pro text appended when the matching mode is present; photo plus aperture photo
     * without pro photo gives the photo description followed by the aperture text only.
     */
    private void updateModeDescription(List<ModePluginWrap> shownModes) {
        normalPhotoDesc = null;
        normalVideoDesc = null;
        monoModeDesc = null;
        if (!CustomConfigurationUtil.isDMSupported()) {
            return;
        }
        boolean isAperturePhotoAvailable = false;
        boolean isAppertureVideoAvailable = false;
        boolean isappertureWhiteBlackAvailable = false;
        boolean isProPhotoAvailable = false;
        boolean isProVideoAvailable = false;
        boolean isProWhiteBlackAvailable = false;

        ModePluginWrap photoMode = null;
        ModePluginWrap videoMode = null;
        ModePluginWrap whiteBlackMode = null;
        // Only the first matching branch runs for each mode, and the last photo, video or mono
        // mode seen wins.
        for (ModePluginWrap mode : shownModes) {
            if (Objects.equals(mode.getModeConfiguration().modeName, "com.huawei.camera2.mode.photo.PhotoMode")) {
                photoMode = mode;
            } else if (Objects.equals(mode.getModeConfiguration().modeName, "com.huawei.camera2.mode.video.VideoMode")) {
                videoMode = mode;
            } else if (Objects.equals(mode.getModeConfiguration().modeName,
                    "com.huawei.camera2.mode.whiteblack.WhiteBlackMode")) {
                whiteBlackMode = mode;
            } else if (Objects.equals(mode.getModeConfiguration().modeName,
                    "com.huawei.camera2.mode.aperturephoto.AperturePhotoMode")) {
                isAperturePhotoAvailable = true;
            } else if (Objects.equals(mode.getModeConfiguration().modeName,
                    "com.huawei.camera2.mode.aperturevideo.ApertureVideoMode")) {
                isAppertureVideoAvailable = true;
            } else if (Objects.equals(mode.getModeConfiguration().modeName,
                    "com.huawei.camera2.mode.aperturewhiteblack.ApertureWhiteBlackMode")) {
                isappertureWhiteBlackAvailable = true;
            } else if (Objects.equals(mode.getModeConfiguration().modeName,
                    "com.huawei.camera2.mode.prophoto.ProPhotoMode")) {
                isProPhotoAvailable = true;
            } else if (Objects.equals(mode.getModeConfiguration().modeName,
                    "com.huawei.camera2.mode.provideo.ProVideoMode")) {
                isProVideoAvailable = true;
            } else if (Objects.equals(mode.getModeConfiguration().modeName,
                    "com.huawei.camera2.mode.prowhiteblackphoto.ProWhiteBlackPhotoMode")) {
                isProWhiteBlackAvailable = true;
            }
        }
        String apertureFunc = getContext().getString(R.string.mode_desc_normal_function_aperture);
        String proFunc = getContext().getString(R.string.mode_desc_normal_function_pro);
        if (photoMode != null) {
            normalPhotoDesc = photoMode.getModeConfiguration().modeDesc;
            if (isAperturePhotoAvailable) {
                normalPhotoDesc += apertureFunc;
            }
            if (isProPhotoAvailable) {
                normalPhotoDesc += proFunc;
            }
        }
        if (videoMode != null) {
            normalVideoDesc = videoMode.getModeConfiguration().modeDesc;
            if (isAppertureVideoAvailable) {
                normalVideoDesc += apertureFunc;
            }
            if (isProVideoAvailable) {
                normalVideoDesc += proFunc;
            }
        }
        if (whiteBlackMode != null) {
            monoModeDesc = whiteBlackMode.getModeConfiguration().modeDesc;
            if (isappertureWhiteBlackAvailable) {
                monoModeDesc += apertureFunc;
            }
            if (isProWhiteBlackAvailable) {
                monoModeDesc += proFunc;
            }
        }
    }

    /**
     * Writes under the same keys readPersistRank reads, with the same mapping of "1" to 1 and
     * every other id to 2.
     */
    private static void writePersistRank(String modeName, String cameraId, String rank) {
        int camId = "1".equals(cameraId) ? 1 : 2;
        PreferencesUtil
                .writeString("persist_never_restore",
                        modeName, camId, 63, rank);
    }




    /**
     * Do accessibility action
     */
    public void doAccessibilityAction() {
        // Needs initialize to have run, since the grid is null before it.
        modeMenuGridView.doAccessibilityAction();
    }




    /**
     * Exit second page
     */
    public void exitSecondPage() {
        // Closes whichever second page is open; both are checked in one call.
        if (modeMenuEditPage.isShown()) {
            modeMenuEditPage.hide();
        }
        if (modeMenuInfoPage.getVisibility() == View.VISIBLE) {
            modeMenuInfoPage.setVisibility(View.GONE);
        }
    }

    /**
     * Do initialize
     *
     * @param pluginManager Plugins Manager
     * @param bus Bus
     * @param userActionService UserActionService
     */
    public void initialize(PluginManager pluginManager, Bus bus, UserActionService userActionService) {
        // Must run after the layout is inflated, since every view here comes from findViewById;
        // bus registration comes last, so events only arrive once the grid exists.
        this.pluginManager = pluginManager;
        this.bus = bus;

        modeMenuGridView = (ModeMenuGridView) findViewById(R.id.mode_menu_grid_view);
        modeMenuGridView.init(pluginManager, userActionService);

        modeMenuEditPage = new ModeMenuEditPage(this, modeMenuGridView, modeModifier);

        modeMenuInfoPage = (ModeMenuInfoPage) findViewById(R.id.layout_mode_menu_information);
        // The info page takes over the screen: while it is visible, the title, the main menu and
        // the activity's dots view are hidden, and they return when it hides.
        modeMenuInfoPage.setOnVisibilityChangedListener(new ModeMenuInfoPage.OnVisibilityChangedListener() {
            View mainTitleView = findViewById(R.id.layout_mode_menu_title);
            View mainModeMenu = findViewById(R.id.capture_mode_menu_main_Relativelayout);
            // dots_view is looked up in the Activity, not in this view, so the context must be an
            // Activity that holds that view.
            View dotsView = ((Activity) getContext()).findViewById(R.id.dots_view);

            @Override
            public void onVisibilityChanged(int visibility) {
                if (visibility == View.VISIBLE) {
                    mainTitleView.setVisibility(View.GONE);
                    mainModeMenu.setVisibility(View.GONE);
                    dotsView.setVisibility(View.GONE);
                } else {
                    mainTitleView.setVisibility(View.VISIBLE);
                    mainModeMenu.setVisibility(View.VISIBLE);
                    dotsView.setVisibility(View.VISIBLE);
                }
            }
        });

        final View btnModeEdit = findViewById(R.id.btn_mode_menu_edit);
        btnModeEdit.setContentDescription(getContext().getString(R.string.accessibility_mode_edit));
        View btnModeInfo = findViewById(R.id.btn_mode_menu_information);
        btnModeInfo.setContentDescription(getContext().getString(R.string.accessibility_mode_information));

        TextView titleTextView = (TextView) findViewById(R.id.mode_menu_title);
        Util.setLKTypeFace(getContext(), titleTextView);

        int entryType = ActivityUtil.getCameraEntryType((Activity) getContext());

        // The edit button is offered only for entry type 16; any other entry type hides it.
        if (entryType == 16) {
            btnModeEdit.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    modeMenuEditPage.show();
                    ReporterWrap.atModeAction(0);
                }
            });
            btnModeEdit.setVisibility(View.VISIBLE);
        } else {
            btnModeEdit.setVisibility(View.GONE);
        }

        btnModeInfo.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                modeMenuInfoPage.setVisibility(View.VISIBLE);
                ReporterWrap.atModeAction(1);
                // Shows the list and descriptions from the last onModesChanged; before that call
                // they are null.
                modeMenuInfoPage.updateShownModes(shownModes, normalPhotoDesc, normalVideoDesc, monoModeDesc);
            }
        });
        btnModeInfo.setVisibility(View.VISIBLE);
        bus.register(this);
    }

    /**
     * Whether to scroll pager
     *
     * @return boolean whether to scroll pager
     */
    public boolean isSwipeSupported() {
        // Swiping is blocked while either second page is shown.
        if (modeMenuEditPage.isShown()) {
            return false;
        }
        if (modeMenuInfoPage.getVisibility() == View.VISIBLE) {
            return false;
        }
        return true;
    }

    /**
     * Returns true when the back press closed the edit page or the info page, checking the edit
     * page first; false lets the caller handle the press.
     */
    public boolean onBackPressed() {
        if (modeMenuEditPage.isShown()) {
            modeMenuEditPage.hide();
            return true;
        }
        if (modeMenuInfoPage.getVisibility() == View.VISIBLE) {
            modeMenuInfoPage.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    @Subscribe
    public void onCameraCharacteristics(CameraEvent.CameraCharacteristicsChanged event) {
        // Stores the id used by the rank helpers and forwards it to the grid; it does not reorder
        // the modes itself.
        if (event == null) {
            return;
        }
        this.cameraId = String.valueOf(CameraUtil.getCameraID(event.characteristics));
        modeMenuGridView.updateCameraId(cameraId);
    }

    @Override
    public void onCurrentModeChanged(ModePluginWrap currentMode) {
        modeMenuGridView.updateCurrentMode(currentMode);
    }

    /**
     * Does nothing when initialize never ran, because bus is still null.
     */
    public void onDestroy() {
        if (bus != null) {
            bus.unregister(this);
        }
    }

    public void onModesChanged() {
        // Modes are split into four groups: already ranked ones, non-builtin modes with no stored
        // rank, builtin hidden modes still marked visible with no stored rank, and the More mode.
        List<ModePluginWrap> availableModes = pluginManager.getAvailableModes();
        updateModeDescription(availableModes);
        shownModes = getNeedShownModes(availableModes);

        ArrayList<ModePluginWrap> newlyModes = new ArrayList<ModePluginWrap>();
        ArrayList<ModePluginWrap> persistMode = new ArrayList<ModePluginWrap>();
        ArrayList<ModePluginWrap> moreModes = new ArrayList<ModePluginWrap>();
        // check newly added modes
        for (ModePluginWrap mode : shownModes) {
            // With no custom position list, a non-builtin mode is new when it has no stored rank.
            // With a list, it is new when it lacks a rank and its name misses at least one listed
            // entry; with "a,b", a mode named "xa" still qualifies through "b".
            if (!mode.isBuiltin()) {
                String custModePosition = CustomConfigurationUtil.custModePosition();
                if (custModePosition.equals("")) {
                    String rank = readPersistRank(mode.getModeConfiguration().modeName, cameraId, null);
                    if (rank == null) {
                        newlyModes.add(mode);
                    }
                } else {
                    for (String position : custModePosition.split(",")) {
                        if (!mode.getModeConfiguration().modeName.contains(position)) {
                            String rank = readPersistRank(mode.getModeConfiguration().modeName, cameraId, null);
                            if (rank == null) {
                                newlyModes.add(mode);
                                break;
                            }
                        }
                    }
                }
            } else if (mode.getModeConfiguration().isHidden) {
                if (isModePersistVisible(mode.getModeConfiguration().modeName)) {
                    String rank = readPersistRank(mode.getModeConfiguration().modeName, cameraId, null);
                    if (rank == null) {
                        persistMode.add(mode);
                    }
                }
            } else if ("com.huawei.camera2.mode.more.MoreMode".equals(mode.getModeConfiguration().modeName)) {
                // the more mode is always placed last
                moreModes.add(mode);
            }
        }

        // Camera id "1" uses front ranks, and any other id, including null, uses back ranks.
        Comparator<ModePluginWrap> comparator = "1".equals(cameraId) ? frontComparator : backComparator;
        // When something new appears, ranks are rewritten from 0 in this order: previously ranked
        // modes sorted by the comparator, then new modes, then restored hidden modes, then More.
        // Example: three ranked modes, one new mode and More get ranks 0 to 2, then 3, then 4.
        if (newlyModes.size() > 0 || persistMode.size() > 0) {
            List<ModePluginWrap> sortedModes = CollectionUtil.subtraction(
                    CollectionUtil.subtraction(CollectionUtil.subtraction(shownModes, newlyModes), persistMode),
                    moreModes);

            Collections.sort(sortedModes, comparator);
            shownModes.clear();

            int index = 0;
            for (ModePluginWrap mode : sortedModes) {
                writePersistRank(mode.getModeConfiguration().modeName, cameraId, String.valueOf(index++));
                shownModes.add(mode);
            }
            for (ModePluginWrap mode : newlyModes) {
                writePersistRank(mode.getModeConfiguration().modeName, cameraId, String.valueOf(index++));
                shownModes.add(mode);
            }
            for (ModePluginWrap mode : persistMode) {
                writePersistRank(mode.getModeConfiguration().modeName, cameraId, String.valueOf(index++));
                shownModes.add(mode);
            }
            for (ModePluginWrap mode : moreModes) {
                writePersistRank(mode.getModeConfiguration().modeName, cameraId, String.valueOf(index++));
                shownModes.add(mode);
            }
        } else {
            // With nothing new, ranks are read but not rewritten; More is taken out before sorting
            // and appended at the end.
            shownModes.removeAll(moreModes);
            Collections.sort(shownModes, comparator);
            shownModes.addAll(moreModes);
        }

        // The grid receives the same list object that is kept in shownModes.
        modeMenuGridView.updateShownModes(shownModes);
    }
}
