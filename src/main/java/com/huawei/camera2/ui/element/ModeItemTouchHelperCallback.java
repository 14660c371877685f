/*
 * Connects ItemTouchHelper to the mode menu grid for drag-and-drop reordering. A long press starts
 * a drag in any of four directions, swiping is disabled, and the item at position 0 can never be
 * dragged. Each move between holders of the same view type goes to ModeMenuAdapter.onItemMove.
 * Holders that implement ItemTouchHelperViewHolder get onItemSelected when a drag starts and
 * onItemClear when it ends.
 */
package com.huawei.camera2.ui.element;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * Callback for drag and drop
 */
public class ModeItemTouchHelperCallback extends ItemTouchHelper.Callback {

    private final ModeMenuAdapter adapter;

    public ModeItemTouchHelperCallback(final ModeMenuAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Implemented by view holders that change their look while being dragged; holders without it
     * get no callbacks.
     */
    public interface ItemTouchHelperViewHolder {
        void onItemSelected();

        void onItemClear();
    }

    @Override
    public void clearView(final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);

        // Called once the drag or animation for this holder has ended, so any enlarged or hidden
        // state set in onItemSelected is reverted here.
        if (viewHolder instanceof ItemTouchHelperViewHolder) {
            final ItemTouchHelperViewHolder itemViewHolder = (ItemTouchHelperViewHolder) viewHolder;
            itemViewHolder.onItemClear();
        }
    }

    @Override
    public int getMovementFlags(final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder) {
        // Do not move first item
        final int position = viewHolder.getAdapterPosition();
        // Zero flags mean position 0 can be neither dragged nor swiped. The adapter also rejects
        // moves into position 0, so the first mode stays pinned.
        if (position == 0) {
            return makeMovementFlags(0, 0);
        }

        // All four directions are allowed because the items are laid out as a grid, not a single
        // column.
        final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
        final int swipeFlags = 0;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean onMove(final RecyclerView recyclerView, final RecyclerView.ViewHolder source,
                          final RecyclerView.ViewHolder target) {
        // Holders of different view types are never swapped.
        if (source.getItemViewType() != target.getItemViewType()) {
            return false;
        }

        adapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        // The adapter reorders its list and calls notifyItemMoved itself; its boolean result is
        // ignored and false is returned in every case.
        return false;
    }

    @Override
    public void onSelectedChanged(final RecyclerView.ViewHolder viewHolder, final int actionState) {
        // We only want the active item
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            if (viewHolder instanceof ItemTouchHelperViewHolder) {
                final ItemTouchHelperViewHolder itemViewHolder = (ItemTouchHelperViewHolder) viewHolder;
                itemViewHolder.onItemSelected();
            }
        }

        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void onSwiped(final RecyclerView.ViewHolder viewHolder, final int direction) {
        // We don't use onSwiped()
    }
}
