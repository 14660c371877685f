/*
 * Writes a byte array to a file path, taking both from the extras of each intent the service
 * handles on its worker thread. onHandleIntent first checks that both extras exist. save then
 * opens the path, writes every byte and closes the stream in a finally block. A missing extra or
 * any I/O error is only logged.
 */
package com.huawei.camera2.storageservice;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FileService extends IntentService {

    public FileService() {
        // Passes a null name for the worker thread to IntentService.
        super(null);
    }

    public FileService(String name) {
        super(name);
    }

    private void save(byte[] data, String path) throws IOException {
        OutputStream os = null;
        Log.i("FileService", "===========save start==========");
        Log.i("FileService", "===========add for jdoe test==========");
        try {
            os = new FileOutputStream(new File(path));
            os.write(data);
            Log.i("FileService", "===========save writed==========");
        } finally {
            if (os != null) {
                os.close();
                Log.i("FileService", "===========save closed==========");
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i("FileService", "===========FileService handle intent==========");
        String path = intent.getStringExtra("imagePath");
        byte[] data = intent.getByteArrayExtra("imageData");

        if (path != null && data != null) {
            // An IOException from opening, writing or closing ends here, so the intent completes
            // without rethrowing.
            try {
                save(data, path);
            } catch (IOException ioe) {
                Log.e("FileService", "exception: save image error:" + ioe.getMessage());
            }
        } else {
            Log.e("FileService", "onHandleIntent imagePath or imageData is null");
        }
    }
}
