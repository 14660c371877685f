package com.huawei.camera2.api.plugin.core;

/**
 * <b>[Usage of lib-plugin-api]</b></br>
 * </br>
 * This interface is used to support asynchronous processing. Since an asynchronous operation needs
 * to be done and the result of the operation needs to be used in the callback, the result will be
 * set to this object by the asynchronous operation and then {@link #done()} will be called
 * by asynchronous operation to be notified the operation is finished and the result is ready.
 * The callback should implement {@link #cancel()} to response to cancel request properly to
 * make system be able to release the resource that is no longer necessary, {@link #done()} means
 * asynchronous processing is done and result is valid, {@link #cancel()} means asynchronous
 * processing is canceled. Here is an example:
 *
 * <pre class="prettyprint">
 * private void requestSomething(Promise promise) {
 *
 *     SomeWorker worker = new SomeWorker(new SomeOperationCallback() {
 *         private Bitmap resultBmp;
 *
 *         <b>@</b>Override
 *         public void onOperationCanceled() {
 *             promise.cancel();
 *         }
 *
 *         <b>@</b>Override
 *         public void onOperationCompleted(Bitmap bitmap) {
 *             resultBmp = bitmap;
 *             promise.done();
 *         }
 *     }, new Runnable() {
 *         <b>@</b>Override
 *         public void run() {
 *             // do canceling here.
 *         }
 *     });
 *
 *     worker.work();
 * }
 *
 * </pre>
 *
 */
public interface Promise {
    /**
     * The asynchronous operation is canceled.
     */
    void cancel();

    /**
     * The asynchronous operation is done and result should be valid.
     */
    void done();
}
