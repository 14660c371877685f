/*
 * Binds a list of modes to cells in the mode menu grid. Each cell shows the mode's icon and title,
 * a delete button in edit mode, and an activated state when it is the current mode. Pressing
 * delete removes the item at once and reports it through OnItemModifiedListener.onItemRemoved.
 * Drag moves arriving from ModeItemTouchHelperCallback reorder the list and pass the whole list to
 * onItemMoved. Taps, and a touch held for 150 ms, go to OnItemGestureListener. Position 0 is
 * pinned; setFirstItemClickable can only enable it or disable and dim it.
 */
package com.huawei.camera2.ui.element;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.R;
import com.huawei.camera2.api.plugin.configuration.ModeConfiguration;
import com.huawei.camera2.function.bdreporter.ReporterWrap;
import com.huawei.camera2.plugin.mode.ModePluginWrap;
import com.huawei.camera2.utils.ActivityUtil;
import com.huawei.camera2.utils.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Adapter of RecyclerView of camera mode menu
 */
public class ModeMenuAdapter extends RecyclerView.Adapter
{
    /**
     * Receives taps and touch-holds on cells; set through setOnItemClickListener.
     */
    public interface OnItemGestureListener
    {
        void onItemLongPressed(RecyclerView.ViewHolder viewHolder);
        void onItemClicked(View layout, int position);
    }

    /**
     * Receives edits as they happen. onItemMoved gets the adapter's own list object, not a copy.
     */
    public interface OnItemModifiedListener
    {
        void onItemRemoved(ModePluginWrap modePluginWrap);
        void onItemMoved(List<ModePluginWrap> modePluginWrapList);
    }

    private static final String TAG = ModeMenuAdapter.class.getSimpleName();

    private final Context context;
    private OnItemGestureListener onItemGestureListener;
    private OnItemModifiedListener onItemModifiedListener;
    /**
     * Defaults to false. The setter does not trigger a rebind, so a change only shows on cells
     * bound afterwards.
     */
    private boolean needShowDeleteButton;
    private boolean firstItemClickable = true;

    private ModePluginWrap currentMode;
    /**
     * Replaced with a fresh copy by updateShownModes and changed in place by deleteItem and
     * onItemMove.
     */
    private List<ModePluginWrap> modeItems = new ArrayList<>();

    public ModeMenuAdapter(final Context context)
    {
        this.context = context;
    }

    private void deleteItem(final int position)
    {
        // Removed before notifying, so the listener gets the removed wrap and later positions have
        // already shifted down by one.
        final ModePluginWrap modePluginWrap = modeItems.remove(position);
        if (onItemModifiedListener != null)
        {
            onItemModifiedListener.onItemRemoved(modePluginWrap);
        }
        notifyItemRemoved(position);
    }

    @Override
    public int getItemCount()
    {
        return modeItems.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position)
    {
        if (holder instanceof ModeItemHolder)
        {
            final ModeItemHolder modeItemHolder = (ModeItemHolder) holder;
            final ModePluginWrap modePluginWrap = modeItems.get(position);

            modeItemHolder.ivModeIcon.setImageDrawable(modePluginWrap.getModeConfiguration().modeIcon);
            final String title = modePluginWrap.getModeConfiguration().modeTitle;
            modeItemHolder.tvModeName.setText(title);

            // The delete button appears only in edit mode, and then only for modes that are not
            // built in or that are marked hidden. Built-in visible modes can never be deleted
            // here.
            if (this.needShowDeleteButton && (!modePluginWrap.isBuiltin() || modePluginWrap.getModeConfiguration().isHidden))
            {
                modeItemHolder.btnModeDelete.setVisibility(View.VISIBLE);
            }
            else
            {
                modeItemHolder.btnModeDelete.setVisibility(View.GONE);
            }

            // Both branches set enabled and alpha explicitly because holders are recycled.
            // Otherwise a dimmed holder reused at another position would stay at half alpha.
            if (position == 0) {
                holder.itemView.setEnabled(firstItemClickable);
                holder.itemView.setAlpha(firstItemClickable ? 1f : 0.5f);
            } else {
                holder.itemView.setEnabled(true);
                holder.itemView.setAlpha(1f);
            }

            if (currentMode != null)
            {
                final ModeConfiguration config = currentMode.getModeConfiguration();
                // If the current mode is a mode group, the group name is compared instead of the
                // mode name. Example: with isModeGroup true and modeGroupName "G", the cell whose
                // modeName is "G" is activated.
                String current = config.modeName;

                if (config.isModeGroup)
                {
                    current = config.modeGroupName;
                }

                if (Objects.equals(modePluginWrap.getModeConfiguration().modeName, current))
                {
                    holder.itemView.setActivated(true);
                }
                else
                {
                    holder.itemView.setActivated(false);
                }
            }
            else
            {
                holder.itemView.setActivated(false);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType)
    {
        // One layout for all cells, so every holder has the same view type and any two can be
        // swapped by a drag.
        final ViewGroup parentView = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.menu_mode_item, parent, false);
        return new ModeItemHolder(parentView);
    }

    public boolean onItemMove(final int fromPosition, final int toPosition)
    {
        // Refuses any move that involves position 0, even if a caller bypasses the touch
        // callback's movement flags.
        if (fromPosition == 0 || toPosition == 0)
        {
            return false;
        }
        // Example: moving from 3 to 1 in [A,B,C,D] takes D, removes it to get [A,B,C], then
        // inserts it at 1 to get [A,D,B,C].
        final ModePluginWrap modePluginWrap = modeItems.get(fromPosition);
        modeItems.remove(modePluginWrap);
        modeItems.add(toPosition, modePluginWrap);
        if (onItemModifiedListener != null)
        {
            onItemModifiedListener.onItemMoved(modeItems);
        }
        // Moves only the one cell on screen instead of rebinding the whole list, which keeps the
        // drag animation running.
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    public void setDeleteButtonVisibility(final boolean needShowDeleteButton)
    {
        this.needShowDeleteButton = needShowDeleteButton;
    }

    public void setFirstItemClickable(boolean firstItemClickable) {
        this.firstItemClickable = firstItemClickable;
    }

    public void setOnItemClickListener(final OnItemGestureListener onItemGestureListener)
    {
        this.onItemGestureListener = onItemGestureListener;
    }

    public void setOnItemModifiedListener(final OnItemModifiedListener onItemModifiedListener)
    {
        this.onItemModifiedListener = onItemModifiedListener;
    }

    /**
     * Full rebind so that the activated highlight moves from the old current mode to the new one.
     */
    public void updateCurrentMode(final ModePluginWrap modePluginWrap)
    {
        currentMode = modePluginWrap;
        notifyDataSetChanged();
    }

    public void updateShownModes(final List<ModePluginWrap> modePluginWraps)
    {
        // List.equals compares the elements in order, so an equal list skips both the copy and the
        // rebind. The copy keeps later edits from changing the caller's list.
        if (!Objects.equals(modeItems, modePluginWraps))
        {
            modeItems = new ArrayList<>();
            modeItems.addAll(modePluginWraps);
            this.notifyDataSetChanged();
        }
    }

    /**
     * The list argument is not used. This overload only forces a full rebind of the existing items
     * when the flag is true.
     */
    public void updateShownModes(final List<ModePluginWrap> listModes, final boolean needNotifyChange) {
        if (needNotifyChange) {
            this.notifyDataSetChanged();
        }
    }

    private class ModeItemHolder extends RecyclerView.ViewHolder implements ModeItemTouchHelperCallback.ItemTouchHelperViewHolder, View.OnClickListener
    {
        public final ImageView ivModeIcon;
        public final TextView tvModeName;
        public final ImageView btnModeDelete;

        public ModeItemHolder(final View itemView)
        {
            super(itemView);
            ivModeIcon = (ImageView) itemView.findViewById(R.id.capture_icon);
            tvModeName = (TextView) itemView.findViewById(R.id.capture_title);
            btnModeDelete = (ImageView) itemView.findViewById(R.id.btn_delete_mode);
            btnModeDelete.setContentDescription(context.getString(R.string.accessibility_mode_delete));

            Util.setLKTypeFace(tvModeName.getContext(), tvModeName);
            itemView.setOnClickListener(this);

            btnModeDelete.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    // getAdapterPosition returns a negative value while the holder has no valid
                    // position, for example during a pending data change. The delete is skipped
                    // then, but the report is still sent.
                    final int pos = getAdapterPosition();
                    ReporterWrap.atEditAction(1);
                    if (pos >= 0)
                    {
                        deleteItem(pos);
                    }
                }
            });

            // Queues the long-press notification after 150 ms of holding. It is cancelled when the
            // finger moves more than the touch slop outside the cell, or on up or cancel.
            // Returning false lets the view still handle the click.
            itemView.setOnTouchListener(new View.OnTouchListener()
            {
                Runnable notifyLongPress = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (onItemGestureListener != null)
                        {
                            onItemGestureListener.onItemLongPressed(ModeItemHolder.this);
                        }
                    }
                };

                @Override
                public boolean onTouch(final View v, final MotionEvent event)
                {
                    switch (event.getAction())
                    {
                        case MotionEvent.ACTION_DOWN:
                            v.postDelayed(notifyLongPress, 150);
                            break;
                        case MotionEvent.ACTION_MOVE:
                            final int x = (int) event.getX();
                            final int y = (int) event.getY();
                            final int touchSlop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
                            // Example: with a touch slop of 8 px and a cell 200 px wide, x values
                            // from -8 to 207 still count as inside the cell.
                            if ((x < 0 - touchSlop) || (x >= v.getWidth() + touchSlop)
                                    || (y < 0 - touchSlop) || (y >= v.getHeight() + touchSlop))
                            {
                                if (notifyLongPress != null)
                                {
                                    v.removeCallbacks(notifyLongPress);
                                    break;
                                }
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            if (notifyLongPress != null)
                            {
                                v.removeCallbacks(notifyLongPress);
                            }
                            break;
                        default:
                            break;
                    }
                    return false;
                }
            });
        }

        @Override
        public void onClick(final View v)
        {
            if (onItemGestureListener != null)
            {
                // Checked for the same reason as in the delete handler: a holder without a valid
                // position does not report a click.
                final int pos = getAdapterPosition();
                if (pos >= 0)
                {
                    onItemGestureListener.onItemClicked(this.itemView, pos);
                }
            }
        }

        @Override
        public void onItemClear()
        {
            // Reverts everything onItemSelected changed: scale, activated state, title visibility
            // and delete icon alpha.
            ivModeIcon.setScaleX(1.0f);
            ivModeIcon.setScaleY(1.0f);

            ivModeIcon.setActivated(false);

            tvModeName.setVisibility(View.VISIBLE);

            btnModeDelete.setImageAlpha(255);
        }

        @Override
        public void onItemSelected()
        {
            // The dragged cell is enlarged 1.2 times, its title and delete icon are hidden, and
            // the device vibrates for 30 ms. This requires the adapter context to be an Activity.
            ivModeIcon.setScaleX(1.2f);
            ivModeIcon.setScaleY(1.2f);
            ivModeIcon.setActivated(true);

            tvModeName.setVisibility(View.GONE);

            btnModeDelete.setImageAlpha(0);
            ActivityUtil.vibrate((Activity) context, 30L);
        }
    }
}
