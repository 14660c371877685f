package com.huawei.camera2.function.meiwo.adjust;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;

import com.huawei.camera2.utils.Log;

/**
 * Class for Adapter Builder for adjust view
 */
public class AdjustViewAdapter extends ArrayAdapter<Action> {

    private static final String TAG = AdjustViewAdapter.class.getSimpleName();
    private int mItemHeight;
    private int mMargin;
    private ProgressChangedListener mListener;

    public AdjustViewAdapter(Context context) {
        this(context, 0);
    }

    public AdjustViewAdapter(Context context, int textViewResId) {
        super(context, textViewResId);
    }

    @Override
    public void add(Action object) {
        super.add(object);
    }

    /**
     * This is a no-op, so single items cannot be removed. Only clear() empties the adapter.
     */
    @Override
    public void remove(Action object) {
    }

    @Override
    public void clear() {
        super.clear();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // With a single item, position 0 is also the last. The first-item width branch below then
        // wins.
        boolean isLastChildView = (position == getCount() - 1);
        if (convertView == null) {
            // A new view fixes its index and last-view alignment at creation. A recycled
            // convertView keeps the ones it was created with.
            convertView = new AdjustView(getContext(), isLastChildView, position);
        }
        AdjustView adjustView = (AdjustView) convertView;
        adjustView.setAction(getItem(position), this);
        // Middle items are one margin wide. For example, with margin 100 and item width 60, the
        // first is 130, middle ones 100, and the last 170 with left padding 40. The padding turns
        // negative when the margin is smaller than the item width.
        int width = mMargin;
        if (position == 0) {
            width = mMargin + adjustView.getItemWidth() / 2;
        } else if (isLastChildView) {
            width = (2 * mMargin) - adjustView.getItemWidth() / 2;
            adjustView.setPadding(mMargin - adjustView.getItemWidth(), 0, 0, 0);
        }
        // The height is 0 until setItemHeight is called.
        adjustView.setLayoutParams(new RelativeLayout.LayoutParams(width, mItemHeight));
        adjustView.setTag(position);
        adjustView.invalidate();
        return adjustView;
    }

    /**
     * Set view hight
     * param value item hight
     */
    public void setItemHeight(int value) {
        mItemHeight = value;
    }

    /**
     * Set view margin
     * param value this viww margin
     */
    public void setMargin(int value) {
        mMargin = value;
    }

    /**
     * OnProgressChangedListener for AdjustViewAdapter
     * @param index the progress index
     * @param progress this view progress
     * @param curProgress the SeekBar progress
     */
    public void onProgressChanged(int index, int progress, int curProgress) {
        Log.v(TAG, String.format("AdjustViewAdapter onProgressChanged(index:%d ,progress:%d)", index, progress));
        if (mListener != null) {
            mListener.onProgressChanged(index, progress, curProgress);
        }
    }

    /**
     * @param listener OnProgressChangedListener
     */
    public void setListener(ProgressChangedListener listener) {
        mListener = listener;
    }

    /**
     * OnProgressChangedListener for AdjustViewAdapter
     */
    public interface ProgressChangedListener {

        /**
         * @param index the progress index
         * @param progress this view progress
         * @param curProgress the SeekBar progress
         */
        void onProgressChanged(int index, int progress, int curProgress);
    }
}
