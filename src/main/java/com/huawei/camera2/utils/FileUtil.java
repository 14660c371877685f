package com.huawei.camera2.utils;

import android.os.StatFs;
import android.text.TextUtils;

import com.huawei.camera2.utils.radar.CameraBusinessRadar;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;

/**
 * Manage file's read and write operation
 * Manage base file's operations
 */
public class FileUtil {
    private static final String TAG = "osgi NCAM_" + FileUtil.class.getSimpleName();

    /**
     * Gets the available space of the storage directory, creating the directory if needed.
     * @param storageDirectory the storage source directory
     * @return Available space(unit:byte), or -3 if the directory is not usable or the storage cannot be accessed
     */
    @SuppressWarnings("deprecation")
    public static long getAvailableSpace(String storageDirectory) {
        Log.begin(TAG, "FileUtil.getAvailableSpace");
        try {
            // Any failure to prepare the directory, including a thrown exception, returns the same
            // -3 as a StatFs failure below, so callers cannot tell the causes apart.
            if (!makeAndCheckDirectory(storageDirectory)) {
                Log.end(TAG, "FileUtil.getAvailableSpace -3");
                return -3L;
            }
        } catch (Exception ex) {
            Log.end(TAG, "FileUtil.getAvailableSpace");
            return -3L;
        }
        try {
            StatFs stat = new StatFs(storageDirectory);
            long numberBlocks = stat.getAvailableBlocks();
            // numberBlocks is a long, so the product is computed in long; e.g. 1000 free blocks of
            // 4096 bytes gives 4096000.
            long size = numberBlocks * stat.getBlockSize();
            Log.i(TAG, "storage path" + storageDirectory + " space:" + size);
            Log.end(TAG, "FileUtil.getAvailableSpace " + size);
            return size;
        } catch (Exception ex) {
            Log.i(TAG, "Fail to access external storage", ex);
            // if fail to access external storage, treat as no available space
            Log.end(TAG, "FileUtil.getAvailableSpace");
            // An inaccessible storage path is reported the same way as an unusable directory.
            return -3L;
        }
    }

    /**
     * create the file directory . if create the file directory exists, don't
     * create agin.
     * @param filePath The filepath need create
     * @return Whether the fold is created true or not false.
     */
    public static boolean makeAndCheckDirectory(String filePath) {
        if (StringUtil.isEmptyString(filePath)) {
            return false;
        }

        File directory = new File(filePath);
        // An existing path is not recreated, and mkdirs also creates missing parents. An existing
        // plain file gets past this check and is rejected by isDirectory below.
        if (!directory.exists() && !directory.mkdirs()) {
            Log.e(TAG, String.format("mkdir %s error.", filePath));
            return false;
        }
        // Even a directory that was just created yields false if it cannot be written.
        return directory.isDirectory() && directory.canWrite();
    }

    /**
     * Whether the file exists and is writable.
     * @param filePath The file that need checked.
     * @return whether the file exists, is a file and can be written.
     */
    public static boolean isFileAvailable(String filePath) {
        if (StringUtil.isEmptyString(filePath)) {
            return false;
        }

        File file = new File(filePath);
        // Directories and read-only files count as unavailable.
        return file.exists() && file.isFile() && file.canWrite();
    }

    /**
     * Whether the file is exists or not.
     * @param filePath The file that need checked.
     * @return whether the file is exists or not .
     */
    public static boolean isFileExist(String filePath) {
        if (StringUtil.isEmptyString(filePath)) {
            return false;
        }

        File file = new File(filePath);
        // A directory at the path counts as not existing.
        return file.exists() && file.isFile();
    }

    /**
     * Delete the file in the file path.
     * @param filePath The file will be deleted.
     */
    public static void deleteFile(String filePath) {
        if (StringUtil.isEmptyString(filePath)) {
            return;
        }
        Log.i(TAG, "deleteFile : " + filePath);
        File file = new File(filePath);
        // If immediate deletion fails, removal is deferred to VM exit. The caller is never told
        // either way.
        if (!file.delete()) {
            Log.w(TAG, "delete fail, use the deleteOnExit");
            // if error when delete, set delete when exit
            file.deleteOnExit();
        }
    }

    /**
     * Get the files under the directory
     * @param filePath The path.
     * @param startWith The file name must start with .
     * @return The files array.
     */
    public static File[] listFiles(String filePath, final String startWith) {
        File path = new File(filePath);
        // Returns null, not an empty array, when the path is missing or is a plain file, so
        // callers must check for null.
        if (!path.exists() || path.isFile()) {
            return null;
        }
        return path.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String file) {
                if (file.startsWith(startWith)) {
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * read the file bytes
     * @param filePath The filepath
     * @return The file content.
     */
    public static byte[] readBytes(String filePath) {
        // The 1024-byte buffer only sets the chunk size; it does not limit how much is read.
        return readBytes(filePath, 1024);
    }

    /**
     * read the file bytes .
     * @param filePath The file path.
     * @param size The buffer size
     * @return The file content.
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings("PZLA_PREFER_ZERO_LENGTH_ARRAYS")
    public static byte[] readBytes(String filePath, int size) {
        // size must be positive; it is both the read chunk length and the initial output capacity.
        // On any IOException, including a missing file, this returns null rather than an empty
        // array.
        FileInputStream fis = null;
        ByteArrayOutputStream baos = null;
        BufferedInputStream is = null;

        try {
            fis = new FileInputStream(filePath);
            is = new BufferedInputStream(fis);
            baos = new ByteArrayOutputStream(size);
            byte[] buffer = new byte[size];

            int bytesRead;
            while ((bytesRead = is.read(buffer)) != -1) {
                baos.write(buffer, 0, bytesRead);
            }
            return baos.toByteArray();
        } catch (IOException e) {
            Log.e(TAG, "read bytes error!" + e.getMessage());
            return null;
        } finally {
            // The streams are closed on every path, including after a successful return.
            closeSilently(is);
            closeSilently(fis);
            closeSilently(baos);
        }
    }

    /**
     * the new filename
     * @param filePath The filepath
     * @param fileName The filename
     * @return true,rename OK ,otherwise is false
     */
    public static boolean rename(String filePath, String fileName) {
        try {
            File file = new File(filePath);
            File newFile = new File(fileName);
            // renameTo reports failure as false; the catch only covers thrown exceptions, such as
            // a null path.
            boolean result = file.renameTo(newFile);
            return result;
        } catch (Exception e) {
            Log.e(TAG,
                    String.format("Fail rename:%s , got exception:%s", filePath, e.getMessage()));
            CameraBusinessRadar.appendKeyMsg("100",
                    "1101",
                    String.format("Fail rename:%s , got exception:%s", filePath, e.getMessage()));
            return false;
        }
    }

    /**
     * clear the folder, but don't delete the folder.
     * @param src The folder to be cleared.
     * @return true for folder clear successfully.
     */
    public static boolean clearDir(File src) {
        if (src == null) {
            return false;
        }

        // A missing path or plain file is left alone and counts as cleared.
        if (src.isDirectory()) {
            String[] files = src.list();
            for (int i = 0; i < files.length; i++) {
                // The first failure stops the loop, so entries removed before it stay removed.
                boolean success = deleteDir(new File(src, files[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Deletes dir after emptying it. clearDir and deleteDir call each other, so the recursion
     * depth follows the depth of the tree. A plain file is deleted directly, because clearDir
     * skips non-directories.
     */
    public static boolean deleteDir(File dir) {
        if (!clearDir(dir)) {
            return false;
        }
        return dir.delete();
    }

    /**
     * close the closeable silently. if exception happens, record the error log.
     * @param c The closeable object to be closed.
     */
    public static void closeSilently(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            // Catching Throwable keeps any failure in close from reaching the caller.
            c.close();
        } catch (Throwable t) {
            Log.e(TAG, String.format("closeSilently got exception: %s", t.getMessage()));
        }
    }

    /**
     * write the content to the file path.
     * @param content The content to be writed.
     * @param filePath The filepath which need write the content.
     * @param append Whether append the content after the file or write the file from the 0 of the file.
     */
    public static void write(byte[] content, String filePath, boolean append) {
        // Nothing is written unless the parent directory exists or can be created and is writable.
        String path = new File(filePath).getParent();
        if (!makeAndCheckDirectory(path)) {
            Log.e(TAG, String.format("writeFile directory isnot available path : %s", path));
            return;
        }

        FileOutputStream outStream = null;
        try {
            // With append false, an existing file is truncated. Failures are only logged, and the
            // caller gets no result.
            outStream = new FileOutputStream(filePath, append);
            outStream.write(content);
        } catch (IOException ex) {
            Log.d(TAG, ex.getMessage());
            CameraBusinessRadar.appendKeyMsg("100",
                    "1101", ex.getMessage());
        } finally {
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException ex) {
                    Log.d(TAG, ex.getMessage());
                }
            }
        }
    }

    /**
     * write the content to the file path.
     * @param content The content to be writed.
     * @param filePath The filepath which need write the content.
     * @return true if the content was written, false otherwise.
     */
    public static boolean writeFile(byte[] content, String filePath) {
        // The parent directory must be usable; the write itself always replaces existing content.
        final String fileParentPath = new File(filePath).getParent();
        if (!makeAndCheckDirectory(fileParentPath)) {
            Log.e(TAG, String.format("writeFile directory isnot available path : %s", fileParentPath));
            return false;
        }
        FileOutputStream outStream = null;
        try {
            final long startTime = System.currentTimeMillis();
            outStream = new FileOutputStream(filePath);
            outStream.write(content);
            Log.v(TAG, String.format("writeFile path:%s , cost: %d", filePath,
                    System.currentTimeMillis() - startTime));
        } catch (Exception ex) {
            // A failed write removes the partly written file, or schedules it for removal at exit,
            // before returning false.
            deleteFile(filePath);
            Log.e(TAG, String.format("writeFile path:%s , got exception %s", filePath, ex.getMessage()));
            CameraBusinessRadar.appendKeyMsg("100",
                    "1101",
                    String.format("writeFile path:%s , got exception %s", filePath, ex.getMessage()));
            return false;
        } finally {
            closeSilently(outStream);
        }
        return true;
    }

    /**
     * Change the mode of a file by running the chmod command.
     * @param file The file path
     * @param mode The mode passed to chmod
     * @return true if the command exited with status 0
     */
    public static boolean chmod(String file, String mode) {
        if (file == null || mode == null) {
            return false;
        }

        try {
            // exec splits this single string on whitespace, so file and mode must not contain
            // spaces.
            String command = "chmod " + mode + " " + file;
            Process p = Runtime.getRuntime().exec(command);
            // Blocks the calling thread until chmod exits.
            int status = p.waitFor();

            return status == 0;
        } catch (IOException e) {
            Log.e(TAG, "IOException:" + e.getMessage());
            return false;
        } catch (InterruptedException e) {
            Log.e(TAG, "InterruptedException:" + e.getMessage());
            return false;
        }
    }

    /**
     * Packs each int big-endian into four bytes, so the output is four times the input length;
     * e.g. 0x01020304 becomes 01 02 03 04.
     */
    public static byte[] convertIntArrToByteArr(int[] intData) {
        int size = intData.length;
        byte[] byteData = new byte[size * 4];

        for (int i = 0, j = 0; i < size; i++, j += 4) {
            int tmpint = intData[i];
            byteData[j + 0] = (byte) ((tmpint >>> 24) & 0xFF);
            byteData[j + 1] = (byte) ((tmpint >>> 16) & 0xFF);
            byteData[j + 2] = (byte) ((tmpint >>> 8) & 0xFF);
            byteData[j + 3] = (byte) ((tmpint >>> 0) & 0xFF);
        }

        return byteData;
    }

    /**
     * copy file to installstion directory
     * @param pluginFilePath The file to copy
     * @param installDir The directory to copy the file into
     * @return the installed file path, "" if copying failed, null if the path is empty or the file cannot be created
     */
    public static String copyFileToInstallDirectoy(String pluginFilePath, String installDir) {
        Log.d(TAG, "plugin file path is " + pluginFilePath);
        if (TextUtils.isEmpty(pluginFilePath)) {
            return null;
        }
        File pluginFileDir = new File(pluginFilePath);
        String pluginName = pluginFileDir.getName();
        boolean installSuccess = true;
        // The target keeps the source file name, and installDir itself is not created here.
        File pluginInstallDir = new File(installDir, pluginName);
        FileInputStream is = null;
        FileOutputStream os = null;
        try {
            // An existing target is reused and overwritten. If a new target cannot be created, the
            // result is null, not "".
            if (!pluginInstallDir.exists()) {
                if (!pluginInstallDir.createNewFile()) {
                    return null;
                }
            }
            Log.d(TAG, "plugin install path is  " + pluginInstallDir.getPath());
            is = new FileInputStream(pluginFileDir);
            os = new FileOutputStream(pluginInstallDir);
            int length = -1;
            byte[] buf = new byte[1024];
            // The loop ends when read returns -1 at end of file.
            while ((length = is.read(buf)) > 0) {
                os.write(buf, 0, length);
            }
        } catch (IOException e) {
            Log.i(TAG, "err: " + e.getMessage());
            installSuccess = false;
            // On a copy failure the partial target is deleted, so "" normally leaves no file
            // behind.
            if (!pluginInstallDir.delete()) {
                Log.w(TAG, "delete temp file failed");
            }
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ign) {
                    Log.i(TAG, "close FileInputStream err: " + ign.getMessage());
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ign) {
                    Log.i(TAG, "close FileOutputStream err: " + ign.getMessage());
                }
            }
        }
        if (!installSuccess) {
            return "";
        }
        return pluginInstallDir.getPath();
    }
}
