/*
 * Stand-in for Google Play services' wearable network (behind com.google.android.gms.wearable.Wearable): the
 * MessageApi and NodeApi the app uses, and the watch side, which a host launcher or a test plays through the static
 * methods: addNode/removeNode connect and disconnect a watch, a message the app sends to a node reaches the listener
 * given for that node, and sendMessageFromNode delivers a message from a connected watch to the app's
 * MessageListeners and WearableListenerServices. Listeners and results are called on the main thread.
 */
package com.google.android.gms.wearable;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class WearableNetwork implements MessageApi, NodeApi {
    private static final String TAG = "WearableNetwork";
    private static final Status SUCCESS = new Status(0);
    private static final Status API_NOT_CONNECTED = new Status(17);
    private static final Status TARGET_NODE_NOT_CONNECTED = new Status(4000);

    static final WearableNetwork INSTANCE = new WearableNetwork();

    private final Map<String, WatchNode> nodes = new LinkedHashMap<>();
    private final List<Registration<MessageListener>> messageListeners = new ArrayList<>();
    private final List<Registration<NodeListener>> nodeListeners = new ArrayList<>();
    private final List<WearableListenerService> services = new ArrayList<>();

    private WearableNetwork() {
    }

    /**
     * Connects a watch node; watchListener (may be null) receives the messages the app sends to it.
     */
    public static void addNode(String id, String displayName, MessageListener watchListener) {
        final WatchNode node = new WatchNode(id, displayName, watchListener);
        final List<NodeListener> listeners;
        final List<WearableListenerService> liveServices;
        synchronized (INSTANCE) {
            INSTANCE.nodes.put(id, node);
            listeners = INSTANCE.connectedListeners(INSTANCE.nodeListeners);
            liveServices = new ArrayList<>(INSTANCE.services);
        }
        Log.i(TAG, "node connected: " + node);
        postToMain(new Runnable() {
            @Override
            public void run() {
                for (NodeListener listener : listeners) {
                    listener.onPeerConnected(node);
                }
                for (WearableListenerService service : liveServices) {
                    service.onPeerConnected(node);
                }
            }
        });
    }

    /**
     * Disconnects a watch node.
     */
    public static void removeNode(String id) {
        final WatchNode node;
        final List<NodeListener> listeners;
        synchronized (INSTANCE) {
            node = INSTANCE.nodes.remove(id);
            listeners = INSTANCE.connectedListeners(INSTANCE.nodeListeners);
        }
        if (node == null) {
            return;
        }
        Log.i(TAG, "node disconnected: " + node);
        postToMain(new Runnable() {
            @Override
            public void run() {
                for (NodeListener listener : listeners) {
                    listener.onPeerDisconnected(node);
                }
            }
        });
    }

    /**
     * Delivers a message from the watch node nodeId to the app; a node that is not connected reaches no one.
     */
    public static void sendMessageFromNode(String nodeId, String path, byte[] data) {
        final MessageEvent event = new Message(nodeId, path, data);
        final List<MessageListener> listeners;
        final List<WearableListenerService> liveServices;
        synchronized (INSTANCE) {
            if (!INSTANCE.nodes.containsKey(nodeId)) {
                Log.i(TAG, "message from a node not connected: " + event);
                return;
            }
            listeners = INSTANCE.connectedListeners(INSTANCE.messageListeners);
            liveServices = new ArrayList<>(INSTANCE.services);
        }
        Log.i(TAG, "message to the app: " + event);
        postToMain(new Runnable() {
            @Override
            public void run() {
                for (MessageListener listener : listeners) {
                    listener.onMessageReceived(event);
                }
                for (WearableListenerService service : liveServices) {
                    service.onMessageReceived(event);
                }
            }
        });
    }

    /**
     * No removeListener exists here. A listener stays registered until its client disconnects, and
     * it is pruned at the next addNode, removeNode or sendMessageFromNode.
     */
    @Override
    public synchronized PendingResult<Status> addListener(GoogleApiClient client, MessageListener listener) {
        messageListeners.add(new Registration<>(client, listener));
        return new ImmediateResult<>(SUCCESS);
    }

    @Override
    public synchronized PendingResult<Status> addListener(GoogleApiClient client, NodeListener listener) {
        nodeListeners.add(new Registration<>(client, listener));
        return new ImmediateResult<>(SUCCESS);
    }

    @Override
    public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, String path,
            byte[] data) {
        final WatchNode node;
        synchronized (this) {
            node = nodes.get(nodeId);
        }
        Status status = !client.isConnected() ? API_NOT_CONNECTED
                : node == null ? TARGET_NODE_NOT_CONNECTED : SUCCESS;
        Log.i(TAG, "message to node " + nodeId + ": path=" + path + ", " + (data == null ? 0 : data.length)
                + " bytes, " + status);
        if (status == SUCCESS && node.watchListener != null) {
            // The watch listener gets the very array the app passed, not a copy, so changing it
            // after sending changes what the watch listener reads. Play services carries the bytes
            // to another device.
            final MessageEvent event = new Message(null, path, data);
            postToMain(new Runnable() {
                @Override
                public void run() {
                    node.watchListener.onMessageReceived(event);
                }
            });
        }
        // Only this status reports the outcome. The Play services SendMessageResult also gives a
        // request id, which is absent here.
        return new ImmediateResult<SendMessageResult>(new MessageResult(status));
    }

    @Override
    public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
        final List<Node> connected;
        synchronized (this) {
            connected = new ArrayList<Node>(nodes.values());
        }
        return new ImmediateResult<GetConnectedNodesResult>(new GetConnectedNodesResult() {
            @Override
            public List<Node> getNodes() {
                return connected;
            }

            @Override
            public Status getStatus() {
                return SUCCESS;
            }
        });
    }

    /**
     * Only a service that is already created is reached. Play services instead binds the service
     * declared in the manifest, starting it to deliver the event.
     */
    synchronized void addService(WearableListenerService service) {
        services.add(service);
    }

    synchronized void removeService(WearableListenerService service) {
        services.remove(service);
    }

    /**
     * The listeners of connected clients; a disconnected client's listeners are dropped, as Play services does.
     */
    private <L> List<L> connectedListeners(List<Registration<L>> registrations) {
        List<L> listeners = new ArrayList<>();
        for (Iterator<Registration<L>> it = registrations.iterator(); it.hasNext(); ) {
            Registration<L> registration = it.next();
            if (registration.client.isConnected()) {
                listeners.add(registration.listener);
            } else {
                it.remove();
            }
        }
        return listeners;
    }

    private static void postToMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static final class Registration<L> {
        private final GoogleApiClient client;
        private final L listener;

        Registration(GoogleApiClient client, L listener) {
            this.client = client;
            this.listener = listener;
        }
    }

    private static final class WatchNode implements Node {
        private final String id;
        private final String displayName;
        private final MessageListener watchListener;

        WatchNode(String id, String displayName, MessageListener watchListener) {
            this.id = id;
            this.displayName = displayName;
            this.watchListener = watchListener;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        @Override
        public String toString() {
            return "Node{id=" + id + ", displayName=" + displayName + "}";
        }
    }

    private static final class Message implements MessageEvent {
        private final String sourceNodeId;
        private final String path;
        private final byte[] data;

        Message(String sourceNodeId, String path, byte[] data) {
            this.sourceNodeId = sourceNodeId;
            this.path = path;
            this.data = data;
        }

        @Override
        public String getPath() {
            return path;
        }

        @Override
        public byte[] getData() {
            return data;
        }

        @Override
        public String toString() {
            return "MessageEvent{source=" + sourceNodeId + ", path=" + path + ", "
                    + (data == null ? 0 : data.length) + " bytes}";
        }
    }

    private static final class MessageResult implements SendMessageResult {
        private final Status status;

        MessageResult(Status status) {
            this.status = status;
        }

        @Override
        public Status getStatus() {
            return status;
        }
    }

    /**
     * A result known at once: await() returns it and a callback gets it on the main thread.
     */
    private static final class ImmediateResult<R extends Result> extends PendingResult<R> {
        private final R result;

        ImmediateResult(R result) {
            this.result = result;
        }

        @Override
        public R await() {
            return result;
        }

        @Override
        public void setResultCallback(final ResultCallback<? super R> callback) {
            postToMain(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(result);
                }
            });
        }
    }
}
