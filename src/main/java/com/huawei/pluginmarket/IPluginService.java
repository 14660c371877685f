/*
 * Defines a Binder IPC contract for querying plugin details such as title, brief, description,
 * version and support flags. A caller turns an IBinder into an IPluginService with
 * Stub.asInterface. In the same process this gives the service object directly; otherwise it gives
 * a Proxy that writes the interface token and arguments into a Parcel and calls transact with a
 * fixed code. On the serving side, Stub.onTransact checks the token, reads the arguments in the
 * same order, calls the matching abstract method and writes the result back. Codes 1 to 8 and the
 * argument order must stay identical in Stub and Proxy, since nothing else ties a code to a
 * method.
 */
package com.huawei.pluginmarket;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPluginService extends IInterface {
    String getPluginBrief(String pluginName) throws RemoteException;

    String getPluginDescription(String pluginName) throws RemoteException;

    String getPluginDeveloper() throws RemoteException;

    String getPluginTitle(String pluginName) throws RemoteException;

    String getPluginVersion(String pluginName, String versionKey) throws RemoteException;

    boolean isDmSupport() throws RemoteException;

    boolean isPluginModeVisible(String pluginName) throws RemoteException;

    boolean isPluginSupported(String pluginName) throws RemoteException;

    /**
     * Service-side base: a concrete service extends Stub and implements the eight query methods,
     * and Binder delivers remote calls to onTransact.
     */
    public abstract static class Stub extends Binder implements IPluginService {
        public Stub() {
            // Registers this object under the descriptor so queryLocalInterface on the same binder
            // returns it, letting in-process callers skip Parcel marshalling entirely.
            this.attachInterface(this, "com.huawei.pluginmarket.IPluginService");
        }

        /**
         * Returns null for a null binder and the local implementation when the binder lives in
         * this process; otherwise it returns a new Proxy that forwards every call across the
         * process boundary.
         */
        public static IPluginService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            } else {
                IInterface localInterface = binder.queryLocalInterface("com.huawei.pluginmarket.IPluginService");
                return localInterface != null && localInterface instanceof IPluginService ? (IPluginService) localInterface : new IPluginService.Stub.Proxy(binder);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Dispatches one incoming call by its transaction code; returning true tells Binder the
         * code was handled and the reply Parcel is complete.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    // enforceInterface throws SecurityException when the leading token is not this
                    // descriptor, so a call meant for another interface is never read as this one.
                    data.enforceInterface("com.huawei.pluginmarket.IPluginService");
                    // Arguments are read in the exact order Proxy.getPluginVersion writes them,
                    // plugin name first and version key second; changing the order on only one
                    // side would silently swap the two strings.
                    String pluginVersion = this.getPluginVersion(data.readString(), data.readString());
                    // The no-exception marker must come before the result, because the Proxy calls
                    // readException before it reads the value.
                    reply.writeNoException();
                    reply.writeString(pluginVersion);
                    return true;
                case 2:
                    data.enforceInterface("com.huawei.pluginmarket.IPluginService");
                    boolean pluginModeVisible = this.isPluginModeVisible(data.readString());
                    reply.writeNoException();
                    // Parcels carry the boolean as an int, 1 for true and 0 for false; the Proxy
                    // treats any nonzero int as true.
                    byte visibleFlag;
                    if (pluginModeVisible) {
                        visibleFlag = 1;
                    } else {
                        visibleFlag = 0;
                    }

                    reply.writeInt(visibleFlag);
                    return true;
                case 3:
                    data.enforceInterface("com.huawei.pluginmarket.IPluginService");
                    String pluginTitle = this.getPluginTitle(data.readString());
                    reply.writeNoException();
                    reply.writeString(pluginTitle);
                    return true;
                case 4:
                    data.enforceInterface("com.huawei.pluginmarket.IPluginService");
                    String pluginBrief = this.getPluginBrief(data.readString());
                    reply.writeNoException();
                    reply.writeString(pluginBrief);
                    return true;
                case 5:
                    data.enforceInterface("com.huawei.pluginmarket.IPluginService");
                    String pluginDescription = this.getPluginDescription(data.readString());
                    reply.writeNoException();
                    reply.writeString(pluginDescription);
                    return true;
                case 6:
                    data.enforceInterface("com.huawei.pluginmarket.IPluginService");
                    // Code 6 reads no arguments, matching Proxy.getPluginDeveloper, which writes
                    // only the interface token.
                    String pluginDeveloper = this.getPluginDeveloper();
                    reply.writeNoException();
                    reply.writeString(pluginDeveloper);
                    return true;
                case 7:
                    data.enforceInterface("com.huawei.pluginmarket.IPluginService");
                    boolean dmSupport = this.isDmSupport();
                    reply.writeNoException();
                    byte dmSupportFlag;
                    if (dmSupport) {
                        dmSupportFlag = 1;
                    } else {
                        dmSupportFlag = 0;
                    }

                    reply.writeInt(dmSupportFlag);
                    return true;
                case 8:
                    data.enforceInterface("com.huawei.pluginmarket.IPluginService");
                    boolean pluginSupported = this.isPluginSupported(data.readString());
                    reply.writeNoException();
                    byte supportedFlag;
                    if (pluginSupported) {
                        supportedFlag = 1;
                    } else {
                        supportedFlag = 0;
                    }

                    reply.writeInt(supportedFlag);
                    return true;
                // Binder's interface-descriptor query code; it is answered with the descriptor
                // string and, unlike the plugin cases, without calling enforceInterface.
                case 1598968902:
                    reply.writeString("com.huawei.pluginmarket.IPluginService");
                    return true;
                default:
                    // Unknown codes fall through to Binder's own handling instead of being treated
                    // as one of the plugin queries.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Client-side implementation used when the service lives in another process; each method
         * builds a request Parcel, sends it synchronously and decodes the reply.
         */
        private static class Proxy implements IPluginService {
            /**
             * Binder of the remote service, set once in the constructor and used for every
             * transact call.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getPluginBrief(String pluginName) throws RemoteException {
                // Both Parcels come from the shared pool and are recycled in the finally block,
                // even when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                String result;
                try {
                    // Stub.onTransact checks this token with enforceInterface before it reads
                    // pluginName, so the token must be written first.
                    data.writeInterfaceToken("com.huawei.pluginmarket.IPluginService");
                    data.writeString(pluginName);
                    // Code 4 is the value Stub.onTransact routes to getPluginBrief; flags 0 makes
                    // the call block until the reply is filled.
                    this.mRemote.transact(4, data, reply, 0);
                    // Rethrows an exception the service reported in the reply; the string is read
                    // only when no exception was reported.
                    reply.readException();
                    result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            public String getPluginDescription(String pluginName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                String result;
                try {
                    data.writeInterfaceToken("com.huawei.pluginmarket.IPluginService");
                    data.writeString(pluginName);
                    // Same request shape as getPluginBrief but with code 5, which Stub routes to
                    // getPluginDescription.
                    this.mRemote.transact(5, data, reply, 0);
                    reply.readException();
                    result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            public String getPluginDeveloper() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                String result;
                try {
                    data.writeInterfaceToken("com.huawei.pluginmarket.IPluginService");
                    // Only the token is written; Stub case 6 reads no argument before calling
                    // getPluginDeveloper.
                    this.mRemote.transact(6, data, reply, 0);
                    reply.readException();
                    result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            public String getPluginTitle(String pluginName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                String result;
                try {
                    data.writeInterfaceToken("com.huawei.pluginmarket.IPluginService");
                    data.writeString(pluginName);
                    // Code 3 selects getPluginTitle on the Stub side.
                    this.mRemote.transact(3, data, reply, 0);
                    reply.readException();
                    result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            public String getPluginVersion(String pluginName, String versionKey) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                String result;
                try {
                    data.writeInterfaceToken("com.huawei.pluginmarket.IPluginService");
                    // pluginName is written before versionKey, and Stub case 1 reads them in that
                    // same order.
                    data.writeString(pluginName);
                    data.writeString(versionKey);
                    this.mRemote.transact(1, data, reply, 0);
                    reply.readException();
                    result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            public boolean isDmSupport() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                boolean result;
                try {
                    data.writeInterfaceToken("com.huawei.pluginmarket.IPluginService");
                    // Code 7 sends no argument, and the reply carries an int flag instead of a
                    // string.
                    this.mRemote.transact(7, data, reply, 0);
                    reply.readException();
                    int readInt = reply.readInt();
                    boolean supported = false;
                    // Any nonzero int decodes as true, so a reply of 1 from the Stub gives true
                    // and 0 gives false.
                    if (readInt != 0) {
                        supported = true;
                    }

                    result = supported;
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            public boolean isPluginModeVisible(String pluginName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                boolean result;
                try {
                    data.writeInterfaceToken("com.huawei.pluginmarket.IPluginService");
                    data.writeString(pluginName);
                    // Code 2 is routed to isPluginModeVisible, whose boolean the Stub writes as 1
                    // or 0.
                    this.mRemote.transact(2, data, reply, 0);
                    reply.readException();
                    int readInt = reply.readInt();
                    boolean visible = false;
                    if (readInt != 0) {
                        visible = true;
                    }

                    result = visible;
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            public boolean isPluginSupported(String pluginName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                boolean result;
                try {
                    data.writeInterfaceToken("com.huawei.pluginmarket.IPluginService");
                    data.writeString(pluginName);
                    // Code 8 is routed to isPluginSupported; the reply is decoded with the same
                    // nonzero-means-true rule as the other flag queries.
                    this.mRemote.transact(8, data, reply, 0);
                    reply.readException();
                    int readInt = reply.readInt();
                    boolean supported = false;
                    if (readInt != 0) {
                        supported = true;
                    }

                    result = supported;
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }
        }
    }
}
