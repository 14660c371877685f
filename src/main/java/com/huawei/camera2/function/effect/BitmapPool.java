/*
 * Hands out fixed-size ARGB_8888 bitmaps inside reference-counted BitmapWrap objects and reuses
 * them. getBitmapWrap takes a wrap from the free list, or allocates a new one (recorded in the
 * all-list) while the allocation count allows. A wrap goes back to the free list when decRef
 * brings its count to exactly zero, so callers must incRef before they decRef. Pool and wraps all
 * lock on the pool's own monitor. After release() both lists are null, so getBitmapWrap returns
 * null and later frees are only logged.
 */
package com.huawei.camera2.function.effect;

import android.graphics.Bitmap;

import com.huawei.camera2.utils.Log;

import java.util.ArrayList;

public class BitmapPool {
    private static final String TAG = "osgi NCAM_" + BitmapPool.class.getSimpleName();
    /**
     * Every wrap this pool has allocated, used by freeBitmapWrap to reject foreign wraps; it is
     * null after release().
     */
    private ArrayList<BitmapWrap> mAllList;
    /**
     * Wraps whose count returned to zero, ready for reuse.
     */
    private ArrayList<BitmapWrap> mFreeList;
    private final int mHeight;
    /**
     * Counts allocations, never decremented. Allocation is allowed while it is 0 to 3, so at most
     * four wraps exist: after the fourth, mTotal is 4 and the "> 3" check refuses more.
     */
    private int mTotal;
    private final int mWidth;

    public class BitmapWrap {
        private Bitmap mBitmap;
        /**
         * Starts at 0 for a new wrap, and a reused wrap also comes back at 0, so the holder must
         * incRef before handing it around.
         */
        private int mRef;

        public BitmapWrap(final int width, final int height) {
            this.mRef = 0;
            this.mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        /**
         * The wrap is returned to the pool only when the count lands exactly on 0. A decRef
         * without a matching incRef drives it to -1 and the wrap is never freed.
         */
        public void decRef() {
            synchronized(BitmapPool.this) {
                --this.mRef;
                if (this.mRef == 0) {
                    BitmapPool.this.freeBitmapWrap(this);
                }
            }
        }

        public Bitmap getBitmap() {
            synchronized(BitmapPool.this) {
                return this.mBitmap;
            }
        }

        public void incRef() {
            synchronized(BitmapPool.this) {
                ++this.mRef;
            }
        }

        /**
         * Recycles the bitmap only when nobody holds a reference. Otherwise it just logs and keeps
         * the bitmap. After recycling, getBitmap returns null.
         */
        public void release() {
            synchronized(BitmapPool.this) {
                if (this.mRef == 0) {
                    this.mBitmap.recycle();
                    this.mBitmap = null;
                    return;
                }
                Log.e(TAG, "Release the BitmapWrap in use. mRef = " + this.mRef);
            }
        }

        @Override
        public String toString() {
            Object[] args = new Object[2];
            args[0] = this.hashCode();
            args[1] = this.mRef;
            return String.format("BitmapWrap(%d): mRef = %d", args);
        }
    }

    public BitmapPool(final int width, final int height) {
        this.mTotal = 0;
        this.mFreeList = new ArrayList<>();
        this.mAllList = new ArrayList<>();
        this.mWidth = width;
        this.mHeight = height;
    }

    /**
     * Reached from decRef with the monitor already held; Java monitors are reentrant, so the
     * nested synchronized does not block.
     */
    private void freeBitmapWrap(final BitmapWrap bitmapWrap) {
        synchronized(this) {
            if (this.mFreeList == null || this.mAllList == null) {
                Log.e(TAG, "freeBitmapWrap: mFreeList == null || mAllList == null");
                return;
            }
            // A duplicate free is ignored, so a wrap never sits in the free list twice and is
            // never handed to two callers at once.
            if (this.mFreeList.contains(bitmapWrap)) {
                Log.e(TAG, "Re freeBitmapWrap.");
                return;
            }
            if (!this.mAllList.contains(bitmapWrap)) {
                Object[] args = new Object[2];
                args[0] = this.mAllList.size();
                args[1] = this.mFreeList.size();
                Log.e(TAG, String.format("Fatal: free a bitmapWrap that was not allocated by BitmapPool. AllList size is %d, FreeList size is %d.", args));
                return;
            }
            this.mFreeList.add(bitmapWrap);
        }
    }

    public BitmapWrap getBitmapWrap() {
        BitmapWrap item;
        synchronized(this) {
            if (this.mFreeList == null || this.mAllList == null) {
                Log.e(TAG, "getBitmapWrap: mFreeList == null || mAllList == null");
                return null;
            }
            // No free wrap: allocate a new one unless the cap is reached, in which case null is
            // returned and the caller gets no bitmap.
            if (this.mFreeList.size() <= 0) {

                if (this.mTotal > 3) {
                    Object[] args = new Object[2];
                    args[0] = this.mTotal;
                    args[1] = 3;
                    Log.e(TAG, String.format("BitmapPool can not get item. mTotal(%d) > MAX_COUNT(%d)", args));
                    return null;
                }
                item = new BitmapWrap(this.mWidth, this.mHeight);
                ++this.mTotal;
                this.mAllList.add(item);
                Object[] args = new Object[2];
                args[0] = item;
                args[1] = this.mTotal;
                Log.d(TAG, String.format("BitmapPool alloc new bitmapWrap(%s). Total: %d", args));
                return item;
            }
            // Reuse takes index 0, so the wrap freed earliest is handed out first.
            item = this.mFreeList.get(0);
            this.mFreeList.remove(0);
            Object[] args = new Object[3];
            args[0] = item;
            args[1] = this.mTotal;
            args[2] = this.mFreeList.size();
            Log.d(TAG, String.format("BitmapPool alloc reuse bitmapWrap(%s). Total: %d, Free: %d", args));
            return item;
        }
    }

    public int getHeight() {
        return this.mHeight;
    }

    public int getWidth() {
        return this.mWidth;
    }

    /**
     * Wraps still in use keep their bitmaps, because BitmapWrap.release skips them with a log, but
     * they leave the pool. Their final decRef then hits the null-list check in freeBitmapWrap.
     */
    public void release() {
        synchronized(this) {
            if (this.mFreeList == null || this.mAllList == null) {
                Log.e(TAG, "release: mFreeList == null || mAllList == null");
                return;
            }
            this.mFreeList.clear();
            this.mFreeList = null;

            for(BitmapWrap b : this.mAllList) {
                b.release();
            }

            this.mAllList.clear();
            this.mAllList = null;
        }
    }
}
