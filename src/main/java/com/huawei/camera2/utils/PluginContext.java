/*
 * Presents a host Context under a second set of resources: getAssets and getResources answer from
 * the AssetManager and Resources handed to the constructor, while most file, database, preference,
 * permission, broadcast, service, activity, theme and package calls are forwarded to the wrapped
 * host Context. inflateLayout ties the two together by reading layout XML from the supplied
 * Resources and inflating it with an inflater obtained through the host. A group of storage and
 * migration methods answer null, false or nothing without reaching the host, and two methods look
 * up host methods by reflection, logging and returning null when the lookup or call fails.
 */
package com.huawei.camera2.utils;

import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.Resources.Theme;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.UserHandle;
import android.view.Display;
import android.view.DisplayAdjustments;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewDebug.ExportedProperty;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

/**
 * Subclasses Context itself rather than a wrapper class, so each abstract Context method has to be
 * written out here; a new abstract method in the platform's Context leaves this class uncompilable
 * until it is added.
 */
public class PluginContext extends Context {
    private static final String TAG = PluginContext.class.getSimpleName();
    /**
     * The host context; every member not answered locally is forwarded to it, and the constructor
     * needs it assigned before the inflater is fetched.
     */
    private final Context mContext;
    /**
     * Fetched once at construction and reused by every inflateLayout call.
     */
    private final LayoutInflater mLayoutInflater;
    /**
     * Returned unchanged by getAssets; it is not checked for null.
     */
    private final AssetManager mPluginAsset;
    /**
     * Returned by getResources and read by inflateLayout; a null value here makes inflateLayout
     * throw NullPointerException.
     */
    private final Resources mPluginRes;

    /**
     * Stores the three references as given, without copying or validating them, so the
     * AssetManager and Resources stay shared with whatever else holds them.
     */
    public PluginContext(Context context, AssetManager assetManager, Resources resources) {
        this.mContext = context;
        this.mPluginAsset = assetManager;
        this.mPluginRes = resources;
        // LayoutInflater.from asks this context for the layout inflater service, and
        // getSystemService forwards to mContext, so this line must stay after mContext is
        // assigned; placed earlier it would throw NullPointerException. The inflater therefore
        // comes from the host.
        this.mLayoutInflater = LayoutInflater.from(this);
    }

    /**
     * Binding runs on the host, so the host holds the connection, and unbindService further down
     * releases it on that same host.
     */
    @Override
    public boolean bindService(Intent service, ServiceConnection conn, int flags) {
        return this.mContext.bindService(service, conn, flags);
    }

    @Override
    public boolean canLoadUnsafeResources() {
        return this.mContext.canLoadUnsafeResources();
    }

    /**
     * Permission checks and enforcements in this block are answered entirely from the host
     * package's grants; the supplied assets and resources play no part in them.
     */
    @Override
    public int checkCallingOrSelfPermission(String permission) {
        return this.mContext.checkCallingOrSelfPermission(permission);
    }

    @Override
    public int checkCallingOrSelfUriPermission(Uri uri, int modeFlags) {
        return this.mContext.checkCallingOrSelfUriPermission(uri, modeFlags);
    }

    @Override
    public int checkCallingPermission(String permission) {
        return this.mContext.checkCallingPermission(permission);
    }

    @Override
    public int checkCallingUriPermission(Uri uri, int modeFlags) {
        return this.mContext.checkCallingUriPermission(uri, modeFlags);
    }

    @Override
    public int checkPermission(String permission, int pid, int uid) {
        return this.mContext.checkPermission(permission, pid, uid);
    }

    @Override
    public int checkPermission(String permission, int pid, int uid, IBinder callerToken) {
        return this.mContext.checkPermission(permission, pid, uid, callerToken);
    }

    @Override
    public int checkSelfPermission(String permission) {
        return this.mContext.checkSelfPermission(permission);
    }

    @Override
    public int checkUriPermission(Uri uri, int pid, int uid, int modeFlags) {
        return this.mContext.checkUriPermission(uri, pid, uid, modeFlags);
    }

    @Override
    public int checkUriPermission(Uri uri, int pid, int uid, int modeFlags, IBinder callerToken) {
        return this.mContext.checkUriPermission(uri, pid, uid, modeFlags, callerToken);
    }

    @Override
    public int checkUriPermission(Uri uri, String readPermission, String writePermission, int pid, int uid, int modeFlags) {
        return this.mContext.checkUriPermission(uri, readPermission, writePermission, pid, uid, modeFlags);
    }

    @Override
    @Deprecated
    public void clearWallpaper() throws IOException {
        this.mContext.clearWallpaper();
    }

    /**
     * Contexts created in this block come from the host, so their getResources and getAssets are
     * the host's own and do not carry mPluginRes or mPluginAsset; code that needs the supplied
     * resources must keep using this object.
     */
    @Override
    public Context createApplicationContext(ApplicationInfo application, int flags) throws NameNotFoundException {
        return this.mContext.createApplicationContext(application, flags);
    }

    @Override
    public Context createConfigurationContext(Configuration overrideConfiguration) {
        return this.mContext.createConfigurationContext(overrideConfiguration);
    }

    @Override
    public Context createContextForSplit(String splitName) throws NameNotFoundException {
        return this.mContext.createContextForSplit(splitName);
    }

    /**
     * This method and the three after it never reach the host: each always returns null, so a
     * caller must null-check the result before use.
     */
    public Context createCredentialEncryptedStorageContext() {
        return null;
    }

    public Context createCredentialProtectedStorageContext() {
        return null;
    }

    public Context createDeviceEncryptedStorageContext() {
        return null;
    }

    public Context createDeviceProtectedStorageContext() {
        return null;
    }

    @Override
    public Context createDisplayContext(Display display) {
        return this.mContext.createDisplayContext(display);
    }

    @Override
    public Context createPackageContext(String packageName, int flags) throws NameNotFoundException {
        return this.mContext.createPackageContext(packageName, flags);
    }

    @Override
    public Context createPackageContextAsUser(String packageName, int flags, UserHandle user) throws NameNotFoundException {
        return this.mContext.createPackageContextAsUser(packageName, flags, user);
    }

    /**
     * Database and file operations work in the host's private storage, so names used through this
     * object share one namespace with the host's own files and databases.
     */
    @Override
    public String[] databaseList() {
        return this.mContext.databaseList();
    }

    @Override
    public boolean deleteDatabase(String name) {
        return this.mContext.deleteDatabase(name);
    }

    @Override
    public boolean deleteFile(String name) {
        return this.mContext.deleteFile(name);
    }

    /**
     * Returns false without touching storage, even though getSharedPreferences(String, int) below
     * opens preferences on the host; a file created that way stays in place after this call.
     */
    public boolean deleteSharedPreferences(String name) {
        return false;
    }

    @Override
    public void enforceCallingOrSelfPermission(String permission, String message) {
        this.mContext.enforceCallingOrSelfPermission(permission, message);
    }

    @Override
    public void enforceCallingOrSelfUriPermission(Uri uri, int modeFlags, String message) {
        this.mContext.enforceCallingOrSelfUriPermission(uri, modeFlags, message);
    }

    @Override
    public void enforceCallingPermission(String permission, String message) {
        this.mContext.enforceCallingPermission(permission, message);
    }

    @Override
    public void enforceCallingUriPermission(Uri uri, int modeFlags, String message) {
        this.mContext.enforceCallingUriPermission(uri, modeFlags, message);
    }

    @Override
    public void enforcePermission(String permission, int pid, int uid, String message) {
        this.mContext.enforcePermission(permission, pid, uid, message);
    }

    @Override
    public void enforceUriPermission(Uri uri, int pid, int uid, int modeFlags, String message) {
        this.mContext.enforceUriPermission(uri, pid, uid, modeFlags, message);
    }

    @Override
    public void enforceUriPermission(Uri uri, String readPermission, String writePermission, int pid, int uid, int modeFlags, String message) {
        this.mContext.enforceUriPermission(uri, readPermission, writePermission, pid, uid, modeFlags, message);
    }

    @Override
    public String[] fileList() {
        return this.mContext.fileList();
    }

    /**
     * Returns the host's application context, not this object, so anything resolved through it
     * sees the host's resources rather than mPluginRes.
     */
    @Override
    public Context getApplicationContext() {
        return this.mContext.getApplicationContext();
    }

    @Override
    public ApplicationInfo getApplicationInfo() {
        return this.mContext.getApplicationInfo();
    }

    /**
     * Every asset lookup made through this context lands here; this is the only place mPluginAsset
     * leaves the class.
     */
    @Override
    public AssetManager getAssets() {
        return this.mPluginAsset;
    }

    @Override
    public String getBasePackageName() {
        return this.mContext.getBasePackageName();
    }

    @Override
    public File getCacheDir() {
        return this.mContext.getCacheDir();
    }

    /**
     * Class loading stays with the host's loader; the supplied assets and resources add no
     * classes.
     */
    @Override
    public ClassLoader getClassLoader() {
        return this.mContext.getClassLoader();
    }

    @Override
    public File getCodeCacheDir() {
        return this.mContext.getCodeCacheDir();
    }

    @Override
    public ContentResolver getContentResolver() {
        return this.mContext.getContentResolver();
    }

    /**
     * Returns null without asking the host, unlike getFilesDir and getCacheDir, which forward.
     */
    public File getDataDir() {
        return null;
    }

    @Override
    public File getDatabasePath(String name) {
        return this.mContext.getDatabasePath(name);
    }

    @Override
    public File getDir(String name, int mode) {
        return this.mContext.getDir(name, mode);
    }

    /**
     * The id is forwarded while getDisplay below always returns null, so a caller can receive a
     * valid display id but no Display object.
     */
    @Override
    public int getDisplayId() {
        return this.mContext.getDisplayId();
    }

    public Display getDisplay() {
        return null;
    }

    /**
     * Looks up a public getDisplayAdjustments(int) on the host's runtime class and invokes it with
     * the boxed id. Any failure, such as the method being absent (NoSuchMethodException), the call
     * itself throwing (InvocationTargetException) or the result not being a DisplayAdjustments
     * (ClassCastException), is caught, logged at debug level and turned into a null return.
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings("REC_CATCH_EXCEPTION")
    public DisplayAdjustments getDisplayAdjustments(int displayId) {
        try {
            // getMethod also finds public methods inherited from superclasses, so the method need
            // not be declared on the host's own class, but a non-public one is not found.
            Method method = this.mContext.getClass().getMethod("getDisplayAdjustments", new Class[]{Integer.TYPE});
            Context context = this.mContext;
            // The int is boxed into a one-element array because Method.invoke takes Object
            // arguments; the reflective call unboxes it back to the primitive parameter.
            Object[] args = new Object[1];
            args[0] = Integer.valueOf(displayId);
            return (DisplayAdjustments) method.invoke(context, args);
        } catch (Exception e) {
            // An InvocationTargetException usually carries a null message, so this line can log
            // failure: null while the real cause sits in e.getCause().
            Log.d(TAG, "getDisplayAdjustments failure: " + e.getMessage());
            return null;
        }
    }

    /**
     * External directories belong to the host package; the platform may return null here when
     * external storage is unavailable.
     */
    @Override
    public File getExternalCacheDir() {
        return this.mContext.getExternalCacheDir();
    }

    @Override
    public File[] getExternalCacheDirs() {
        return this.mContext.getExternalCacheDirs();
    }

    @Override
    public File getExternalFilesDir(String type) {
        return this.mContext.getExternalFilesDir(type);
    }

    @Override
    public File[] getExternalFilesDirs(String type) {
        return this.mContext.getExternalFilesDirs(type);
    }

    @Override
    public File[] getExternalMediaDirs() {
        return this.mContext.getExternalMediaDirs();
    }

    @Override
    public File getFileStreamPath(String name) {
        return this.mContext.getFileStreamPath(name);
    }

    @Override
    public File getFilesDir() {
        return this.mContext.getFilesDir();
    }

    @Override
    public Looper getMainLooper() {
        return this.mContext.getMainLooper();
    }

    @Override
    public File getNoBackupFilesDir() {
        return this.mContext.getNoBackupFilesDir();
    }

    @Override
    public File getObbDir() {
        return this.mContext.getObbDir();
    }

    @Override
    public File[] getObbDirs() {
        return this.mContext.getObbDirs();
    }

    @Override
    public String getOpPackageName() {
        return this.mContext.getOpPackageName();
    }

    @Override
    public String getPackageCodePath() {
        return this.mContext.getPackageCodePath();
    }

    @Override
    public PackageManager getPackageManager() {
        return this.mContext.getPackageManager();
    }

    /**
     * Package name and code paths are the host's, so anything that derives locations from them
     * points into the host's installation and data.
     */
    @Override
    public String getPackageName() {
        return this.mContext.getPackageName();
    }

    @Override
    public String getPackageResourcePath() {
        return this.mContext.getPackageResourcePath();
    }

    @Override
    public File getPreloadsFileCache() {
        return this.mContext.getPreloadsFileCache();
    }

    /**
     * Every resource lookup through this context, including the layout XML in inflateLayout,
     * resolves against this object; theme attributes do not, since getTheme returns the host's
     * theme.
     */
    @Override
    public Resources getResources() {
        return this.mPluginRes;
    }

    /**
     * Always returns null, whereas the String-keyed overload below opens preferences on the host.
     */
    public SharedPreferences getSharedPreferences(File file, int mode) {
        return null;
    }

    /**
     * Opens the host's preferences of this name, stored with the host's own preference files.
     */
    @Override
    public SharedPreferences getSharedPreferences(String name, int mode) {
        return this.mContext.getSharedPreferences(name, mode);
    }

    /**
     * Always returns null; getSharedPrefsFile below is the reflective path that asks the host for
     * a preference file.
     */
    public File getSharedPreferencesPath(String name) {
        return null;
    }

    /**
     * Same reflective pattern as getDisplayAdjustments: a public getSharedPrefsFile(String) is
     * looked up on the host's runtime class and invoked with name, and any exception, including a
     * missing method or a non-File result, is logged at debug level and becomes null.
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings("REC_CATCH_EXCEPTION")
    public File getSharedPrefsFile(String name) {
        try {
            return (File) this.mContext.getClass().getMethod("getSharedPrefsFile", new Class[]{String.class}).invoke(this.mContext, new Object[]{name});
        } catch (Exception e) {
            Log.d(TAG, "getSharedPrefsFile failure: " + e.getMessage());
            return null;
        }
    }

    @Override
    public Object getSystemService(String name) {
        return this.mContext.getSystemService(name);
    }

    @Override
    public String getSystemServiceName(Class<?> serviceClass) {
        return this.mContext.getSystemServiceName(serviceClass);
    }

    /**
     * The theme belongs to the host, so styled attributes resolve through the host's resources
     * even though getResources returns mPluginRes.
     */
    @Override
    @ExportedProperty(deepExport = true)
    public Theme getTheme() {
        return this.mContext.getTheme();
    }

    @Override
    public int getUserId() {
        return this.mContext.getUserId();
    }

    @Override
    @Deprecated
    public Drawable getWallpaper() {
        return this.mContext.getWallpaper();
    }

    @Override
    @Deprecated
    public int getWallpaperDesiredMinimumHeight() {
        return this.mContext.getWallpaperDesiredMinimumHeight();
    }

    @Override
    @Deprecated
    public int getWallpaperDesiredMinimumWidth() {
        return this.mContext.getWallpaperDesiredMinimumWidth();
    }

    @Override
    public void grantUriPermission(String toPackage, Uri uri, int modeFlags) {
        this.mContext.grantUriPermission(toPackage, uri, modeFlags);
    }

    /**
     * Reads the layout XML from mPluginRes by id and inflates it with the inflater fetched in the
     * constructor. The two-argument inflate attaches the result to root when root is non-null and
     * then returns root; with a null root it returns the new top-level view, unattached. An id
     * missing from mPluginRes throws Resources.NotFoundException.
     */
    public View inflateLayout(int layoutResId, ViewGroup root) {
        return this.mLayoutInflater.inflate(getResources().getLayout(layoutResId), root);
    }

    /**
     * This and the next three answer false without consulting the host, so every storage-kind
     * query here reads false whatever the host would report.
     */
    public boolean isCredentialEncryptedStorage() {
        return false;
    }

    public boolean isCredentialProtectedStorage() {
        return false;
    }

    public boolean isDeviceEncryptedStorage() {
        return false;
    }

    public boolean isDeviceProtectedStorage() {
        return false;
    }

    @Override
    public boolean isRestricted() {
        return this.mContext.isRestricted();
    }

    /**
     * The four migrate and move methods do nothing and return false, so no database or preference
     * file is copied or moved by them.
     */
    public boolean migrateDatabaseFrom(Context context, String name) {
        return false;
    }

    public boolean migrateSharedPreferencesFrom(Context context, String name) {
        return false;
    }

    public boolean moveDatabaseFrom(Context context, String name) {
        return false;
    }

    public boolean moveSharedPreferencesFrom(Context context, String name) {
        return false;
    }

    /**
     * Opens files in the host's private files directory; a missing file surfaces as
     * FileNotFoundException from the host.
     */
    @Override
    public FileInputStream openFileInput(String name) throws FileNotFoundException {
        return this.mContext.openFileInput(name);
    }

    @Override
    public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
        return this.mContext.openFileOutput(name, mode);
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, CursorFactory factory) {
        return this.mContext.openOrCreateDatabase(name, mode, factory);
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, CursorFactory factory, DatabaseErrorHandler errorHandler) {
        return this.mContext.openOrCreateDatabase(name, mode, factory, errorHandler);
    }

    @Override
    @Deprecated
    public Drawable peekWallpaper() {
        return this.mContext.peekWallpaper();
    }

    /**
     * Callbacks are registered on the host, and unregisterComponentCallbacks below forwards to the
     * same host, so a callback added through this object can be removed through either object.
     */
    @Override
    public void registerComponentCallbacks(ComponentCallbacks callback) {
        this.mContext.registerComponentCallbacks(callback);
    }

    /**
     * Receivers in this block are registered with the host, which owns them; unregisterReceiver
     * below forwards to the same host, so registration and removal pair up whichever object is
     * used.
     */
    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        return this.mContext.registerReceiver(receiver, filter);
    }

    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return this.mContext.registerReceiver(receiver, filter, flags);
    }

    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, String broadcastPermission, Handler scheduler) {
        return this.mContext.registerReceiver(receiver, filter, broadcastPermission, scheduler);
    }

    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, String broadcastPermission, Handler scheduler, int flags) {
        return this.mContext.registerReceiver(receiver, filter, broadcastPermission, scheduler, flags);
    }

    @Override
    public Intent registerReceiverAsUser(BroadcastReceiver receiver, UserHandle user, IntentFilter filter, String broadcastPermission, Handler scheduler) {
        return this.mContext.registerReceiverAsUser(receiver, user, filter, broadcastPermission, scheduler);
    }

    @Override
    public Intent registerReceiverAsUser(BroadcastReceiver receiver, UserHandle user, IntentFilter filter, String broadcastPermission, Handler scheduler, int flags) {
        return this.mContext.registerReceiverAsUser(receiver, user, filter, broadcastPermission, scheduler, flags);
    }

    @Override
    public void reloadSharedPreferences() {
        this.mContext.reloadSharedPreferences();
    }

    @Override
    @Deprecated
    public void removeStickyBroadcast(Intent intent) {
        this.mContext.removeStickyBroadcast(intent);
    }

    @Override
    @Deprecated
    public void removeStickyBroadcastAsUser(Intent intent, UserHandle user) {
        this.mContext.removeStickyBroadcastAsUser(intent, user);
    }

    @Override
    public void revokeUriPermission(Uri uri, int modeFlags) {
        this.mContext.revokeUriPermission(uri, modeFlags);
    }

    @Override
    public void revokeUriPermission(String toPackage, Uri uri, int modeFlags) {
        this.mContext.revokeUriPermission(toPackage, uri, modeFlags);
    }

    /**
     * Broadcasts in this block are sent by the host, under the host package's identity and
     * permissions.
     */
    @Override
    public void sendBroadcast(Intent intent) {
        this.mContext.sendBroadcast(intent);
    }

    @Override
    public void sendBroadcast(Intent intent, String receiverPermission) {
        this.mContext.sendBroadcast(intent, receiverPermission);
    }

    @Override
    public void sendBroadcast(Intent intent, String receiverPermission, Bundle options) {
        this.mContext.sendBroadcast(intent, receiverPermission, options);
    }

    @Override
    public void sendBroadcast(Intent intent, String receiverPermission, int appOp) {
        this.mContext.sendBroadcast(intent, receiverPermission, appOp);
    }

    @Override
    public void sendBroadcastAsUser(Intent intent, UserHandle user) {
        this.mContext.sendBroadcastAsUser(intent, user);
    }

    @Override
    public void sendBroadcastAsUser(Intent intent, UserHandle user, String receiverPermission) {
        this.mContext.sendBroadcastAsUser(intent, user, receiverPermission);
    }

    @Override
    public void sendBroadcastAsUser(Intent intent, UserHandle user, String receiverPermission, Bundle options) {
        this.mContext.sendBroadcastAsUser(intent, user, receiverPermission, options);
    }

    @Override
    public void sendBroadcastAsUser(Intent intent, UserHandle user, String receiverPermission, int appOp) {
        this.mContext.sendBroadcastAsUser(intent, user, receiverPermission, appOp);
    }

    @Override
    public void sendBroadcastAsUserMultiplePermissions(Intent intent, UserHandle user, String[] receiverPermissions) {
        this.mContext.sendBroadcastAsUserMultiplePermissions(intent, user, receiverPermissions);
    }

    @Override
    public void sendBroadcastMultiplePermissions(Intent intent, String[] receiverPermissions) {
        this.mContext.sendBroadcastMultiplePermissions(intent, receiverPermissions);
    }

    @Override
    public void sendOrderedBroadcast(Intent intent, String receiverPermission) {
        this.mContext.sendOrderedBroadcast(intent, receiverPermission);
    }

    @Override
    public void sendOrderedBroadcast(Intent intent, String receiverPermission, int appOp, BroadcastReceiver resultReceiver, Handler scheduler, int initialCode, String initialData, Bundle initialExtras) {
        this.mContext.sendOrderedBroadcast(intent, receiverPermission, appOp, resultReceiver, scheduler, initialCode, initialData, initialExtras);
    }

    @Override
    public void sendOrderedBroadcast(Intent intent, String receiverPermission, BroadcastReceiver resultReceiver, Handler scheduler, int initialCode, String initialData, Bundle initialExtras) {
        this.mContext.sendOrderedBroadcast(intent, receiverPermission, resultReceiver, scheduler, initialCode, initialData, initialExtras);
    }

    @Override
    public void sendOrderedBroadcast(Intent intent, String receiverPermission, Bundle options, BroadcastReceiver resultReceiver, Handler scheduler, int initialCode, String initialData, Bundle initialExtras) {
        this.mContext.sendOrderedBroadcast(intent, receiverPermission, options, resultReceiver, scheduler, initialCode, initialData, initialExtras);
    }

    @Override
    public void sendOrderedBroadcastAsUser(Intent intent, UserHandle user, String receiverPermission, int appOp, BroadcastReceiver resultReceiver, Handler scheduler, int initialCode, String initialData, Bundle initialExtras) {
        this.mContext.sendOrderedBroadcastAsUser(intent, user, receiverPermission, appOp, resultReceiver, scheduler, initialCode, initialData, initialExtras);
    }

    @Override
    public void sendOrderedBroadcastAsUser(Intent intent, UserHandle user, String receiverPermission, int appOp, Bundle options, BroadcastReceiver resultReceiver, Handler scheduler, int initialCode, String initialData, Bundle initialExtras) {
        this.mContext.sendOrderedBroadcastAsUser(intent, user, receiverPermission, appOp, options, resultReceiver, scheduler, initialCode, initialData, initialExtras);
    }

    @Override
    public void sendOrderedBroadcastAsUser(Intent intent, UserHandle user, String receiverPermission, BroadcastReceiver resultReceiver, Handler scheduler, int initialCode, String initialData, Bundle initialExtras) {
        this.mContext.sendOrderedBroadcastAsUser(intent, user, receiverPermission, resultReceiver, scheduler, initialCode, initialData, initialExtras);
    }

    @Override
    @Deprecated
    public void sendStickyBroadcast(Intent intent) {
        this.mContext.sendStickyBroadcast(intent);
    }

    @Override
    @Deprecated
    public void sendStickyBroadcastAsUser(Intent intent, UserHandle user) {
        this.mContext.sendStickyBroadcastAsUser(intent, user);
    }

    /**
     * Has an empty body: this overload with options sends nothing, unlike the two-argument
     * overload above, which forwards to the host.
     */
    public void sendStickyBroadcastAsUser(Intent intent, UserHandle user, Bundle options) {
    }

    @Override
    @Deprecated
    public void sendStickyOrderedBroadcast(Intent intent, BroadcastReceiver resultReceiver, Handler scheduler, int initialCode, String initialData, Bundle initialExtras) {
        this.mContext.sendStickyOrderedBroadcast(intent, resultReceiver, scheduler, initialCode, initialData, initialExtras);
    }

    @Override
    @Deprecated
    public void sendStickyOrderedBroadcastAsUser(Intent intent, UserHandle user, BroadcastReceiver resultReceiver, Handler scheduler, int initialCode, String initialData, Bundle initialExtras) {
        this.mContext.sendStickyOrderedBroadcastAsUser(intent, user, resultReceiver, scheduler, initialCode, initialData, initialExtras);
    }

    /**
     * Changes the theme of the host context itself, which is also what getTheme returns here.
     */
    @Override
    public void setTheme(int resid) {
        this.mContext.setTheme(resid);
    }

    @Override
    @Deprecated
    public void setWallpaper(Bitmap bitmap) throws IOException {
        this.mContext.setWallpaper(bitmap);
    }

    @Override
    @Deprecated
    public void setWallpaper(InputStream data) throws IOException {
        this.mContext.setWallpaper(data);
    }

    @Override
    public void startActivities(Intent[] intents) {
        this.mContext.startActivities(intents);
    }

    @Override
    public void startActivities(Intent[] intents, Bundle options) {
        this.mContext.startActivities(intents, options);
    }

    /**
     * Activities start from the host, so platform rules that depend on the context type apply to
     * the host; a non-Activity host, for example, needs FLAG_ACTIVITY_NEW_TASK on the intent.
     */
    @Override
    public void startActivity(Intent intent) {
        this.mContext.startActivity(intent);
    }

    @Override
    public void startActivity(Intent intent, Bundle options) {
        this.mContext.startActivity(intent, options);
    }

    @Override
    public ComponentName startForegroundService(Intent service) {
        return this.mContext.startForegroundService(service);
    }

    @Override
    public ComponentName startForegroundServiceAsUser(Intent service, UserHandle user) {
        return this.mContext.startForegroundServiceAsUser(service, user);
    }

    @Override
    public boolean startInstrumentation(ComponentName className, String profileFile, Bundle arguments) {
        return this.mContext.startInstrumentation(className, profileFile, arguments);
    }

    @Override
    public void startIntentSender(IntentSender intent, Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags) throws SendIntentException {
        this.mContext.startIntentSender(intent, fillInIntent, flagsMask, flagsValues, extraFlags);
    }

    @Override
    public void startIntentSender(IntentSender intent, Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags, Bundle options) throws SendIntentException {
        this.mContext.startIntentSender(intent, fillInIntent, flagsMask, flagsValues, extraFlags, options);
    }

    @Override
    public ComponentName startService(Intent service) {
        return this.mContext.startService(service);
    }

    @Override
    public ComponentName startServiceAsUser(Intent service, UserHandle user) {
        return this.mContext.startServiceAsUser(service, user);
    }

    @Override
    public boolean stopService(Intent service) {
        return this.mContext.stopService(service);
    }

    @Override
    public boolean stopServiceAsUser(Intent service, UserHandle user) {
        return this.mContext.stopServiceAsUser(service, user);
    }

    /**
     * Must receive the same ServiceConnection that was passed to bindService; both calls go to the
     * host, so binding here and unbinding on the host also match.
     */
    @Override
    public void unbindService(ServiceConnection conn) {
        this.mContext.unbindService(conn);
    }

    @Override
    public void unregisterComponentCallbacks(ComponentCallbacks callback) {
        this.mContext.unregisterComponentCallbacks(callback);
    }

    @Override
    public void unregisterReceiver(BroadcastReceiver receiver) {
        this.mContext.unregisterReceiver(receiver);
    }

    /**
     * Forwarded to the host, so the host context is what changes; getDisplay above still returns
     * null afterwards.
     */
    @Override
    public void updateDisplay(int displayId) {
        this.mContext.updateDisplay(displayId);
    }
}
