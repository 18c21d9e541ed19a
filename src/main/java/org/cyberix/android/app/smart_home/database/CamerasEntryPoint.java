/*
 * Wraps the cameras database for Camera records stored through Cupboard. Most methods take the
 * writable database from the shared helper, run one Cupboard query, put or delete, and close it
 * with try-with-resources, so no connection is held between calls. getCameraById and
 * getMotionCameras replace a null result with an empty Camera or an empty list, and addCamera
 * relies on that to test for an existing row.
 */
package org.cyberix.android.app.smart_home.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;

import org.cyberix.android.iotapi.entity.camera.Camera;

import timber.log.Timber;

public class CamerasEntryPoint {

    private CamerasDatabaseHelper mCamerasDatabaseHelper;
    private final String TAG = "CamerasEntryPoint";

    public CamerasEntryPoint(Context context) {
        mCamerasDatabaseHelper = new CamerasDatabaseHelper(context);
    }

    //Put list of cameras to db
    public void putCameras(List<Camera> cameraList) {
        Timber.tag(TAG).i("putCameras");
        for (Camera camera : cameraList) {
            Timber.tag(TAG).i("camera " + camera.getId() + ", " + camera.streamUrl);
        }
        // Deleting with a null selection removes every Camera row first, so the table ends up
        // holding exactly the given list rather than a merge with older rows.
        try (SQLiteDatabase db = mCamerasDatabaseHelper.getWritableDatabase()) {
            cupboard().withDatabase(db).delete(Camera.class, null);
            cupboard().withDatabase(db).put(cameraList);
        }
    }

    public void removeCameraById(String id) {
    }

    //Add camera to Db
    public void addCamera(Camera camera) {
        // getCameraById never returns null, so whether the camera exists is judged by whether the
        // returned camera's id is null.
        String ip = getCameraById(camera.getId()).getId();
        if (ip == null) {
            SQLiteDatabase db = mCamerasDatabaseHelper.getWritableDatabase();
            long id = cupboard().withDatabase(db).put(camera);
            Timber.tag(TAG).i("addCamera new: %s", id);
        } else Timber.tag(TAG).i("addCamera already exists: %s", camera.getIp());
    }

    public void updateCameraTitle(String id, String title) {
    }

    //Get camera by ID
    public Camera getCameraById(String id) {
        Camera result = null;
        try (SQLiteDatabase db = mCamerasDatabaseHelper.getWritableDatabase()) {
            result = cupboard().withDatabase(db).query(Camera.class).
                    withSelection("id = ?", id).get();
            Timber.tag(TAG).i("getCameraById " + id + " " + result);
        }
        if (result == null) {
            result = new Camera();
        }
        return result;
    }

    public List<Camera> getAllCameras() {
        List<Camera> result = null;
        try (SQLiteDatabase db = mCamerasDatabaseHelper.getWritableDatabase()) {
            result = cupboard().withDatabase(db).query(Camera.class).list();
        }
        return result;
    }

    public List<Camera> getMotionCameras() {
        List<Camera> resultList = null;
        try (SQLiteDatabase db = mCamerasDatabaseHelper.getWritableDatabase()) {
            try {
                // Matches rows whose motionDetectorEnabled column holds the string "true"; any
                // exception from the query is printed and the method falls through to an empty
                // list.
                resultList = cupboard().withDatabase(db).query(Camera.class)
                        .withSelection("motionDetectorEnabled = ?", "true").list();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (resultList == null) {
            resultList = new ArrayList<>();
        }
        Timber.tag(TAG).i("getMotionCameras %s", resultList);
        return resultList;
    }

    public void clearCamerasDb() {
        Timber.tag(TAG).i("clearCamerasDb");
        try (SQLiteDatabase db = mCamerasDatabaseHelper.getWritableDatabase()) {
            cupboard().withDatabase(db).delete(Camera.class, null);
        }
    }
}
