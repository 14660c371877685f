/*
 * Runs panorama algorithm work on two HandlerThread loopers. The process looper runs image
 * addition, detection, end, finish and save, each in posting order. The wait looper blocks until
 * pending still images are processed, then hands end and save to the process looper.
 * onStillImageRequested raises a pending count, and addStillImage lowers it on the process looper.
 * The condition variable reopens when that count reaches zero. initialize must run before any
 * posting method, because it creates both handlers.
 */
package com.huawei.camera2.mode.panorama.algo;

import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;

import com.huawei.camera2.mode.panorama.IPanoramaModeContext;

public class AlgoProcessor {
    private static final String TAG = ("osgi NCAM_" + AlgoProcessor.class.getSimpleName());
    private Handler mAlgoProcessHandler;
    private AlgoInterface mAlgoInterface;
    private HandlerThread mHandlerThread;
    private IPanoramaModeContext mContext;
    /**
     * Still images requested but not yet passed to algoAddStillImage. clearStillImageData, the
     * finish task and release reset it to 0.
     */
    private int mRequestNum = 0;
    private Object mSyncObj = new Object();
    /**
     * Starts open, so a wait with nothing pending does not block. addStillImage closes it and the
     * last processed image reopens it.
     */
    private ConditionVariable mStillImageCondition = new ConditionVariable(true);
    /**
     * Runs only the blocking wait and the end and save hand-offs, so waiting never stalls the
     * process looper.
     */
    private Handler mWaitProcessHandler;
    private HandlerThread mWaitHandlerThread;

    public AlgoProcessor(AlgoInterface algoInterface, IPanoramaModeContext context) {
        this.mAlgoInterface = algoInterface;
        this.mContext = context;
    }

    private void doEndAlgo() {
        Runnable runnable = new Runnable() {
            public void run() {
                AlgoProcessor.this.mAlgoInterface.doEndAlgo();
            }
        };
        this.mAlgoProcessHandler.post(runnable);
    }

    private void doFinishAlgo() {
        Runnable runnable = new Runnable() {
            public void run() {
                AlgoProcessor.this.mAlgoInterface.doFinishAlgo();
                // Order matters: the count resets before listeners are told, and the return to
                // IdleState comes last, so a new IdleState.onCapture starts from a clean count.
                AlgoProcessor.this.mAlgoInterface.onAlgoFinished();
                AlgoProcessor.this.mRequestNum = 0;
                AlgoProcessor.this.mAlgoInterface.onCaptureAvailable();
                AlgoProcessor.this.mAlgoInterface.onPanoramaFinished();
                AlgoProcessor.this.mAlgoInterface.onAlgoStateChanged(new IdleState(AlgoProcessor.this.mAlgoInterface));
            }
        };
        this.mAlgoProcessHandler.post(runnable);
    }

    private void doSave() {
        Runnable runnable = new Runnable() {
            public void run() {
                AlgoProcessor.this.mAlgoInterface.doSave();
            }
        };
        this.mAlgoProcessHandler.post(runnable);
    }

    public void addStillImage(final StillImageData data) {
        // Closed before posting, so a wait started after this call blocks until this image task
        // has run.
        this.mStillImageCondition.close();
        Runnable runnable = new Runnable() {
            public void run() {
                AlgoProcessor.this.mAlgoInterface.algoAddStillImage(data);
                AlgoProcessor algoProcessor = AlgoProcessor.this;
                algoProcessor.mRequestNum = algoProcessor.mRequestNum - 1;
                // Example: two requests give a count of 2. The first task drops it to 1 and the
                // condition stays closed. The second drops it to 0 and opens it. Using <= also
                // reopens it when a clear has already pushed the count below zero.
                if (AlgoProcessor.this.mRequestNum <= 0) {
                    AlgoProcessor.this.mStillImageCondition.open();
                }
            }
        };
        this.mAlgoProcessHandler.post(runnable);
    }

    public void clearStillImageData() {
        // The condition is not reopened here. A blocked wait ends at its next 100 ms recheck, when
        // it sees the count at 0.
        this.mRequestNum = 0;
    }

    public void doDetect() {
        Runnable runnable = new Runnable() {
            public void run() {
                if (AlgoProcessor.this.mAlgoInterface.detectPreview() != 0) {
                    AlgoProcessor.this.mAlgoInterface.onDetectFailed();
                } else {
                    AlgoProcessor.this.mAlgoInterface.onDetectSuccess();
                }
            }
        };
        this.mAlgoProcessHandler.post(runnable);
    }

    public void endAlgo() {
        // The wait task runs on its own looper. The end task is posted from that looper once the
        // wait is over, so it follows the image tasks queued before and during the wait.
        waitAllStillImageProcessed();
        this.mWaitProcessHandler.post(new Runnable() {
            public void run() {
                AlgoProcessor.this.doEndAlgo();
            }
        });
    }

    public void finishAlgo() {
        doFinishAlgo();
    }

    public void initialize() {
        // Threads are created only once. After release nulls mHandlerThread, the next call builds
        // fresh threads and handlers.
        if (this.mHandlerThread == null) {
            this.mHandlerThread = new HandlerThread("AlgoProcessThread");
            this.mHandlerThread.start();
            this.mWaitHandlerThread = new HandlerThread("AlgoWaitThread");
            this.mWaitHandlerThread.start();
            this.mWaitProcessHandler = new Handler(this.mWaitHandlerThread.getLooper());
            this.mAlgoProcessHandler = new Handler(this.mHandlerThread.getLooper());
        }
    }

    public void onStillImageRequested() {
        this.mRequestNum++;
    }

    public void release() {
        // HandlerThread.quit stops each looper without running tasks still queued on it.
        synchronized (this.mSyncObj) {
            if (this.mHandlerThread != null) {
                this.mHandlerThread.quit();
                this.mHandlerThread = null;
            }
            if (this.mWaitHandlerThread != null) {
                this.mWaitHandlerThread.quit();
                this.mWaitHandlerThread = null;
            }
        }
        this.mRequestNum = 0;
    }

    public void save() {
        // Posted through the wait looper like the end task, so it follows the wait and the end.
        this.mWaitProcessHandler.post(new Runnable() {
            public void run() {
                AlgoProcessor.this.doSave();
            }
        });
    }

    public void waitAllStillImageProcessed() {
        // Skipped when nothing is pending or before initialize. The blocking runs on the wait
        // looper, not on the caller.
        if (this.mRequestNum != 0 && this.mHandlerThread != null) {
            this.mWaitProcessHandler.post(new Runnable() {
                public void run() {
                    while (AlgoProcessor.this.mRequestNum > 0) {
                        // Wakes at least every 100 ms to recheck the count, so a reset to 0 ends
                        // the loop even while the condition stays closed.
                        AlgoProcessor.this.mStillImageCondition.block(100);
                    }
                }
            });
        }
    }
}
