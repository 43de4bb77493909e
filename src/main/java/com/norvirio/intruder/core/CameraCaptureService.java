/*
 * Takes a single front-camera photo for each start request and writes it as a JPEG into the shared
 * photo folder. startRecordingService puts the name into the start intent. onStartCommand reads
 * the name back, opens the first front-facing camera, starts a preview and asks for a picture. The
 * picture callback saves the bytes, releases the camera and stops this start request. When there
 * is no front camera, or opening or starting the camera throws, the service stops at once. On
 * success it stops only after the callback has run, and START_NOT_STICKY keeps the system from
 * restarting it after it is killed.
 */
package com.norvirio.intruder.core;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.IBinder;
import android.util.Log;

import com.norvirio.intruder.IntruderStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Takes one photo with the front camera and saves it in the photo folder as
 * <name>_<yyyyMMddHHmmss>.jpg, the name being the locked app's, or "Lockscreen" for the phone's
 * own lock screen.
 */
public class CameraCaptureService extends Service {

    /**
     * The key that startRecordingService writes and onStartCommand reads; both sides must use the
     * same key.
     */
    private static final String EXTRA_NAME = "extra_name";

    /**
     * Callers pass the locked app's package name, or null for the lock screen.
     */
    public static void startRecordingService(Context context, String packageName) {
        Intent intent = new Intent(context, CameraCaptureService.class);
        intent.putExtra(EXTRA_NAME, packageName);
        context.startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // A null intent and a missing or null extra both give null here, and that null becomes
        // "Lockscreen".
        String name = intent == null ? null : intent.getStringExtra(EXTRA_NAME);
        final String photoName = name == null ? "Lockscreen" : name;

        Camera.CameraInfo info = new Camera.CameraInfo();
        // Camera ids are scanned in order. The return inside the branch ends the loop, so only the
        // first front-facing camera is ever opened.
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                try {
                    Camera camera = Camera.open(id);
                    // Some devices take no picture without a preview target.
                    camera.setPreviewTexture(new SurfaceTexture(0));
                    // takePicture needs a running preview, so the preview is started first.
                    camera.startPreview();
                    camera.takePicture(null, null, new Camera.PictureCallback() {
                        @Override
                        public void onPictureTaken(byte[] data, Camera camera) {
                            // The bytes are saved before the camera is released. stopSelf(startId)
                            // stops the service only if no newer start request has arrived since.
                            savePhoto(photoName, data);
                            camera.release();
                            stopSelf(startId);
                        }
                    });
                } catch (Exception e) {
                    Log.e("CameraCaptureService", "Capture failed", e);
                    stopSelf(startId);
                }
                // Returns without waiting for the picture; the callback finishes the work later.
                return START_NOT_STICKY;
            }
        }
        // Reached only when no camera reports itself as front-facing, so no photo is taken.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /**
     * The file name is the given name, an underscore, the local time as 14 digits (year to second)
     * and ".jpg".
     */
    private void savePhoto(String name, byte[] data) {
        File folder = IntruderStorage.getStorageDir();
        // mkdirs returns false when the folder already exists, and that result is ignored.
        folder.mkdirs();
        String time = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        try {
            // A failure to open or write the file is only logged and the photo is lost; the
            // callback still releases the camera and stops the service.
            FileOutputStream out = new FileOutputStream(new File(folder, name + "_" + time + ".jpg"));
            out.write(data);
            out.close();
        } catch (Exception e) {
            Log.e("CameraCaptureService", "Could not save the photo", e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A null binder means clients cannot bind; the service works only through start requests.
        return null;
    }
}
