/*
 * Switches the mode menu between browsing and an edit state. It does this by toggling the header
 * buttons, the title text, the sort tip, the page dots and the grid's editable flag. show() clears
 * the pending edits and installs a grid listener that collects removed modes and the latest
 * reordered list; hide() restores the normal controls and removes that listener. The collected
 * edits go to ModeModifier only when confirm is pressed; cancel just hides. Both show() and hide()
 * scroll the grid to the top and ask ModeModifier to refresh the shown modes.
 */
package com.huawei.camera2.ui.element;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.R;
import com.huawei.camera2.function.bdreporter.ReporterWrap;
import com.huawei.camera2.plugin.mode.ModePluginWrap;
import com.huawei.camera2.utils.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * The page contains the buttons to manage the mode list when user is sorting or removing modes
 */
public class ModeMenuEditPage
{

    /**
     * Interface of page logic
     */
    public interface ModeModifier
    {
        /**
         * refresh the list of shown modes
         */
        void refreshShownModes();

        /**
         * remove selected modes
         * @param modePluginWraps the modes to be removed
         */
        void removeModes(List<ModePluginWrap> modePluginWraps);

        /**
         * save the order of modes
         * @param modePluginWraps the modes to be saved
         */
        void saveModeOrder(List<ModePluginWrap> modePluginWraps);
    }

    private final ModeMenuGridView modeGridView;
    private final ModeModifier modeModifier;
    /**
     * True from show() until hide().
     */
    private boolean isShown;

    private final View btnModeEdit;
    private final View btnModeEditConfirm;
    private final View btnModeEditCancel;

    private final View btnModeInformation;
    private final TextView tvModeSortTip;
    private final TextView tvModeMenuTitle;
    private final View dotsView;

    private final Context context;
    /**
     * Null means nothing was reordered in this edit session. Otherwise it holds the list object
     * from the latest move, which is the adapter's own list.
     */
    private List<ModePluginWrap> modifiedModes;
    /**
     * Collects modes deleted during the session; cleared each time show() runs.
     */
    private List<ModePluginWrap> removedModes = new ArrayList<>();

    /**
     * Constructor. Initialize buttons
     *
     * @param rootView root view of the page
     * @param modeGridView view of the mode recycler view
     * @param modeModifier interface of page logic
     */
    public ModeMenuEditPage(final View rootView, final ModeMenuGridView modeGridView, final ModeModifier modeModifier)
    {
        this.modeGridView = modeGridView;
        this.modeModifier = modeModifier;
        context = rootView.getContext();

        btnModeEdit = rootView.findViewById(R.id.btn_mode_menu_edit);
        btnModeEditConfirm = rootView.findViewById(R.id.btn_mode_menu_edit_confirm);
        btnModeEditConfirm.setContentDescription(context.getString(R.string.accessibility_edit_comform));
        btnModeEditCancel = rootView.findViewById(R.id.btn_mode_menu_edit_cancel);
        btnModeEditCancel.setContentDescription(context.getString(R.string.accessibility_edit_cancel));
        btnModeInformation = rootView.findViewById(R.id.btn_mode_menu_information);
        tvModeSortTip = (TextView) rootView.findViewById(R.id.tv_mode_menu_sort_tip);
        Util.setLKTypeFace(context, tvModeSortTip);
        tvModeMenuTitle = (TextView) rootView.findViewById(R.id.mode_menu_title);
        // Looked up in the whole activity rather than in rootView, so the context must be an
        // Activity.
        dotsView = ((Activity) context).findViewById(R.id.dots_view);

        modeGridView.setOnListOperationListener(new ModeMenuGridView.OnListOperationListener()
        {
            @Override
            public void onScroll()
            {
                // The sort tip is dismissed by the first scroll or the first drag, whichever comes
                // first.
                if (tvModeSortTip.getVisibility() == View.VISIBLE)
                {
                    tvModeSortTip.setVisibility(View.GONE);
                }
            }

            @Override
            public void onStartDrag()
            {
                if (tvModeSortTip.getVisibility() == View.VISIBLE)
                {
                    tvModeSortTip.setVisibility(View.GONE);
                }
            }
        });

        btnModeEditConfirm.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                // The order is saved only if something was moved, and it is saved before removals
                // are applied. removeModes is always called, with an empty list if nothing was
                // deleted.
                if (modifiedModes != null)
                {
                    modeModifier.saveModeOrder(modifiedModes);
                }
                modeModifier.removeModes(removedModes);
                ReporterWrap.atEditAction(2);
                hide();
            }
        });

        btnModeEditCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                // Cancel discards the collected edits. The refreshShownModes call inside hide()
                // lets the modifier rebuild the list that the adapter already changed.
                ReporterWrap.atEditAction(3);
                hide();
            }
        });
    }

    /**
     * hide the edit page
     */
    public void hide()
    {
        isShown = false;
        btnModeEdit.setVisibility(View.VISIBLE);
        btnModeInformation.setVisibility(View.VISIBLE);
        tvModeMenuTitle.setText(context.getString(R.string.mode_menu_title_modes));
        btnModeEditConfirm.setVisibility(View.GONE);
        btnModeEditCancel.setVisibility(View.GONE);
        tvModeSortTip.setVisibility(View.GONE);
        dotsView.setVisibility(View.VISIBLE);
        modeGridView.setEnabled(false);
        modeGridView.setVisibility(View.GONE);
        modeGridView.setVisibility(View.VISIBLE);
        modeGridView.setEditable(false);
        // Detaching the listener means any later change to the grid is no longer recorded as a
        // pending edit.
        modeGridView.setOnModifiedListener(null);
        modeGridView.scrollToPosition(0);
        // Runs after the grid leaves edit mode, so the refreshed cells are bound without delete
        // buttons.
        modeModifier.refreshShownModes();
    }

    /**
     * is the page shown on screen
     *
     * @return true if current page is edit page
     */
    public boolean isShown()
    {
        return isShown;
    }

    /**
     * show the edit page
     */
    public void show()
    {
        isShown = true;
        btnModeEdit.setVisibility(View.GONE);
        btnModeInformation.setVisibility(View.GONE);
        tvModeMenuTitle.setText(context.getString(R.string.mode_menu_edit_title));
        btnModeEditConfirm.setVisibility(View.VISIBLE);
        btnModeEditCancel.setVisibility(View.VISIBLE);
        tvModeSortTip.setVisibility(View.VISIBLE);
        dotsView.setVisibility(View.GONE);
        modeGridView.setEditable(true);
        // Each edit session starts with no pending reorder and no pending removals.
        modifiedModes = null;
        removedModes.clear();
        modeGridView.setOnModifiedListener(
                new ModeMenuAdapter.OnItemModifiedListener()
                {
                    @Override
                    public void onItemRemoved(final ModePluginWrap modePluginWrap)
                    {
                        removedModes.add(modePluginWrap);
                        ReporterWrap.atEditAction(0);
                    }

                    @Override
                    public void onItemMoved(final List<ModePluginWrap> modePluginWrapList)
                    {
                        // Keeps a reference rather than a copy, and each move overwrites it, so
                        // confirm saves the order as it stands at that moment.
                        modifiedModes = modePluginWrapList;
                    }
                });
        modeGridView.scrollToPosition(0);
        modeModifier.refreshShownModes();
    }
}
