/*
 * Wraps a GoogleApiClient for the Wearable API to exchange messages with one paired node.
 * Construction starts the connection, and onConnected looks up the connected nodes, keeps the
 * first node's id in mTransID and registers message and node listeners. Every send and connection
 * check depends on mTransID being non-null. Incoming messages and connection changes go to a
 * single DataChangedListener. Blocking sends are throttled: an asynchronous snap or focus send
 * arms a count of blocking sends to drop, and a count of successful blocking sends caps them until
 * the caller lowers or resets it.
 */
package com.huawei.camera2.function.hwwearable;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.huawei.camera2.utils.Log;

public class TransHelper implements
        GoogleApiClient.OnConnectionFailedListener,
        GoogleApiClient.ConnectionCallbacks {
    private GoogleApiClient mGoogleApiClient = null;
    /**
     * Set by findWearableNode and cleared on peer disconnect or connection failure; null means no
     * node is held.
     */
    private String mTransID = null;
    private DataChangedListener mDataChangedListener = null;
    private Context mContext = null;

    /**
     * Drop counts for blocking sends: throwFrameSet arms them from the path of an asynchronous
     * send, and throwFrame uses up one per call.
     */
    private int mSnapResultThrowCount = 0;
    private int mFocusThrowCount = 0;
    private int mSnapReceiveThrowCount = 0x0;

    /**
     * Counts successful blocking sends; once it is above 20, throwFrame drops every blocking send
     * until decreaseWaitSendCount or resetWaitSendCount lowers it.
     */
    private int mWaitingSendThrowCount = 0x0;

    /**
     * Incoming messages are dropped when no listener is set.
     */
    private MessageApi.MessageListener mMessageClient = new MessageApi.MessageListener() {
        @Override
        public void onMessageReceived(MessageEvent messageEvent) {
            if (mDataChangedListener != null) {
                mDataChangedListener.onDataReceived(messageEvent);
            }
        }
    };

    /**
     * A newly connected peer triggers a lookup only when no node is held. Any peer disconnect
     * clears the held id and reports false, without comparing ids.
     */
    private NodeApi.NodeListener mNodeApiListener = new NodeApi.NodeListener() {
        @Override
        public void onPeerConnected(Node node) {
            Log.d("TransHelper", "onPeerConnected : name = " + node.getDisplayName() + ", id = " + node.getId());
            if (mTransID == null) findWearableNode();
        }

        @Override
        public void onPeerDisconnected(Node node) {
            Log.d("TransHelper", "onPeerDisconnected : name = " + node.getDisplayName() + ", id = " + node.getId());
            mTransID = null;
            if (mDataChangedListener != null) {
                mDataChangedListener.onConnectStateChanged(false);
            }
        }
    };

    public static interface DataChangedListener {
        void onDataReceived(final MessageEvent messageEvent);

        void onConnectStateChanged(final boolean isNodeConnected);
    }

    /**
     * The client starts connecting at once, so connection changes that arrive before
     * setDataChangedListener reach no listener.
     */
    public TransHelper(Context context) {
        mContext = context;
        connect();
    }

    private void connect() {
        mGoogleApiClient = new GoogleApiClient.Builder(mContext)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Wearable.API)
                .build();
        mGoogleApiClient.connect();
    }

    /**
     * Asynchronous: mTransID changes only when the callback runs. The first listed node is taken
     * when several are connected, and an empty list clears the id without notifying the listener.
     */
    private void findWearableNode() {
        Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).setResultCallback(
                new ResultCallback<NodeApi.GetConnectedNodesResult>() {
                    @Override
                    public void onResult(NodeApi.GetConnectedNodesResult getConnectedNodesResult) {
                        if (getConnectedNodesResult.getNodes().size() > 0) {
                            Node node = getConnectedNodesResult.getNodes().get(0);
                            mTransID = node.getId();
                            if (mDataChangedListener != null) {
                                mDataChangedListener.onConnectStateChanged(true);
                            }
                        } else {
                            mTransID = null;
                        }
                        Log.d("TransHelper", "findWearableNode() Found wearable: mTransID=" + mTransID);
                    }
                }
        );
    }

    /**
     * The counters are checked in a fixed order, snap result, then focus, then snap received, and
     * one unit is taken from the first non-zero counter. For example, after a snap_result send,
     * the next three calls return true. With all counters at zero, a send is dropped only when
     * more than 20 blocking sends have succeeded; path is only logged.
     */
    private boolean throwFrame(String path) {
        Log.v("TransHelper", "throwFrame() path=" + path +
                ", mSnapResultThrowCount=" + mSnapResultThrowCount +
                ", mFocusThrowCount=" + mFocusThrowCount +
                ", mSnapResultThrowCount=" + mSnapReceiveThrowCount);

        if (mSnapResultThrowCount > 0) {
            mSnapResultThrowCount--;
            return true;
        } else if (mFocusThrowCount > 0) {
            mFocusThrowCount--;
            return true;
        } else if (mSnapReceiveThrowCount > 0) {
            mSnapReceiveThrowCount--;
            return true;
        }

        if (mWaitingSendThrowCount > 20)
            return true;
        return false;
    }

    /**
     * snap_result sets its counter to 3, focus_result to 2 and snap_received to 2, overwriting
     * rather than adding; any other path changes nothing.
     */
    private void throwFrameSet(String path) {
        Log.v("TransHelper", "throwFrameSet() path=" + path +
                ", mSnapResultThrowCount=" + mSnapResultThrowCount +
                ", mFocusThrowCount=" + mFocusThrowCount +
                ", mSnapResultThrowCount=" + mSnapReceiveThrowCount);

        if ("snap_result".equals(path)) {
            mSnapResultThrowCount = 3;
        } else if ("focus_result".equals(path)) {
            mFocusThrowCount = 2;
        } else if ("snap_received".equals(path)) {
            mSnapReceiveThrowCount = 2;
        }
    }

    /**
     * For example, 21 becomes 11, which lets ten more blocking sends succeed before the cap
     * applies again.
     */
    public void decreaseWaitSendCount() {
        mWaitingSendThrowCount -= 10;
    }

    /**
     * Only a connected client is disconnected and nulled; a client that is still connecting is
     * kept.
     */
    public void disConnect() {
        Log.d("TransHelper", "disConnect client : " + mGoogleApiClient);
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
            mGoogleApiClient = null;
        }
    }

    /**
     * This method and isNodeConnected both report whether a node id is held, not whether the API
     * client is connected.
     */
    public boolean getConnectedState() {
        return mTransID != null ? true : false;
    }

    public int getWaitSendCount() {
        return mWaitingSendThrowCount;
    }

    public boolean isNodeConnected() {
        return mTransID == null ? false : true;
    }

    /**
     * Runs on each successful connect, including reconnects from tryToConnected, so the lookup
     * repeats and the same listener objects are added again.
     */
    @Override
    public void onConnected(Bundle bundle) {
        Log.d("TransHelper", "onConnected()");
        findWearableNode();
        Wearable.MessageApi.addListener(mGoogleApiClient, mMessageClient);
        Wearable.NodeApi.addListener(mGoogleApiClient, mNodeApiListener);
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.d("TransHelper", "onConnectionSuspended : " + i);
    }

    /**
     * Clearing the node id makes every send return early until a later lookup finds a node.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d("TransHelper", "onConnectionFailed : " + connectionResult);
        if (mDataChangedListener != null) {
            mDataChangedListener.onConnectStateChanged(false);
        }
        if (mTransID != null) {
            mTransID = null;
        }
    }

    public void resetWaitSendCount() {
        mWaitingSendThrowCount = 0x0;
    }

    /**
     * The drop counters are armed before any check, so a snap_received path, which is never sent,
     * still drops the next two blocking sends. Without a node or client the method returns and the
     * caller's callback is never called; otherwise that callback runs before the result is logged.
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings("SIC_INNER_SHOULD_BE_STATIC_ANON")
    public void sendToWearable(final String path, final byte[] data,
                               final ResultCallback<MessageApi.SendMessageResult> callback) {
        if (data != null) {
            Log.v("TransHelper", "sendToWearable() path=" + path + ", mTransID=" + mTransID + ", data.length=" + data.length + ", client=" + mGoogleApiClient);
        } else {
            Log.v("TransHelper", "sendToWearable() path=" + path + ", mTransID=" + mTransID + ", data=null, client=" + mGoogleApiClient);
        }

        throwFrameSet(path);
        if ("snap_received".equals(path)) {
            Log.e("TransHelper", "sendToWearable() error, path=SNAP_RECEIVED, skip..");
            return;
        }

        if (mTransID == null || mGoogleApiClient == null) return;

        Wearable.MessageApi.sendMessage(mGoogleApiClient, mTransID, path, data)
                .setResultCallback(
                        new ResultCallback<MessageApi.SendMessageResult>() {
                            @Override
                            public void onResult(MessageApi.SendMessageResult sendMessageResult) {
                                if (callback != null) callback.onResult(sendMessageResult);

                                if (sendMessageResult.getStatus().isSuccess()) {
                                    Log.v("TransHelper", "sendToWearable() send success.");
                                } else {
                                    Log.e("TransHelper", "sendToWearable() send failed.");
                                }
                            }
                        }
                );
    }

    /**
     * await blocks the calling thread until the result arrives. Returns 0 on success and -1 when
     * the send is throttled, when no node or client is held, or when the send fails; only a
     * success raises the waiting-send count.
     */
    public int sendToWearableBlocked(String path, byte[] data) {
        if (data != null) {
            Log.v("TransHelper", "sendToWearableBlocked() path=" + path + ", mTransID=" + mTransID +
                    ", data.length=" + data.length + ", clinet=" + mGoogleApiClient);
        } else {
            Log.v("TransHelper", "sendToWearableBlocked() path=" + path + ", mTransID=" +
                    mTransID + ", data=null, clinet=" + mGoogleApiClient);
        }

        if (throwFrame(path)) {
            Log.e("TransHelper", "sendToWearableBlocked() throw preview frame for snap || focus ! ");
            return -1;
        }

        if (mTransID == null || mGoogleApiClient == null) return -1;

        MessageApi.SendMessageResult sendMsgResult = Wearable.MessageApi.sendMessage(mGoogleApiClient, mTransID, path, data).await();
        if (sendMsgResult.getStatus().isSuccess()) {
            Log.v("TransHelper", "sendToWearableBlocked() send success.");

            mWaitingSendThrowCount++;
            return 0;
        }

        Log.e("TransHelper", "sendToWearableBlocked() send failed.");
        return -1;
    }


    /**
     * Keeps a single listener; null stops forwarding.
     */
    public void setDataChangedListener(DataChangedListener listener) {
        if (mDataChangedListener != listener) {
            mDataChangedListener = listener;
        }
    }

    /**
     * Rebuilds the client if disConnect nulled it, reconnects an existing client that is not
     * connected, and leaves a connected client alone.
     */
    public void tryToConnected() {
        Log.d("TransHelper", "tryToConnected client : " + mGoogleApiClient);
        if (mGoogleApiClient == null) {
            connect();
        } else if (!mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();
        }
    }
}
