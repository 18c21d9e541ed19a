/*
 * Stores Device records in the devkind database through Cupboard and offers filtered views of
 * them. Apart from addDevice, each method takes the writable database from the shared helper and
 * closes it with try-with-resources after one query, put, update or delete. Devices are keyed by
 * nodeId, which lookups, title updates and removals all select on. getSensors and getManipulates
 * load every row and drop the unwanted ones in memory.
 */
package org.cyberix.android.app.smart_home.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;

import org.cyberix.android.iotapi.entity.device.Device;

public class DevicesEntryPoint {

    private DevicesDatabaseHelper mDevicesDatabaseHelper;
    private final String TAG = "DevicesEntryPoint";


    public DevicesEntryPoint(Context context) {
        mDevicesDatabaseHelper = new DevicesDatabaseHelper(context);
    }

    /**
     * The null-selection delete empties the table first, so afterwards it holds exactly devList
     * and no rows from earlier calls.
     */
    public void putDevices(List<Device> devList) {
        try(SQLiteDatabase db = mDevicesDatabaseHelper.getWritableDatabase()) {
            cupboard().withDatabase(db).delete(Device.class, null);
            cupboard().withDatabase(db).put(devList);
        }
    }

    public void addDevice(Device device){
        // getDeviceByNodeId returns a blank Device instead of null when nothing matches, so a null
        // nodeId on the result means the device is not stored yet.
        String nodeId = getDeviceByNodeId(device.nodeId).nodeId;
        if (nodeId == null) {
            SQLiteDatabase db = mDevicesDatabaseHelper.getWritableDatabase();
            long id = cupboard().withDatabase(db).put(device);
            Log.i(TAG, "putDeviceKind new: " + id);
        } else Log.i(TAG, "putDeviceKind already exists: " + device.nodeId);
    }

    public Device getDeviceByNodeId(String nodeId) {
        Device result = null;
        try(SQLiteDatabase db = mDevicesDatabaseHelper.getWritableDatabase()) {
            result = cupboard().withDatabase(db).query(Device.class)
                    .withSelection("nodeId = ?", nodeId).get();
            Log.i(TAG, "getDeviceByNodeId " + nodeId + " " + result);
        }
        if(result == null) {
            result = new Device();
        }
        return result;
    }

    public void updateDeviceTitle(String nodeId, String title) {
        try(SQLiteDatabase db = mDevicesDatabaseHelper.getWritableDatabase()) {
            ContentValues map = new ContentValues(1);
            map.put("title", title);
            // Only the title column of rows whose nodeId matches is changed; if no row matches,
            // the table is left untouched.
            cupboard().withDatabase(db).update(Device.class, map, "nodeId = ?", nodeId);
            Log.i(TAG, "updateDeviceTitle " + title);
        }
    }


    public void removeDeviceByNodeId(String nodeId){
        try(SQLiteDatabase db = mDevicesDatabaseHelper.getWritableDatabase()) {
            cupboard().withDatabase(db).delete(Device.class, "nodeId = ?", nodeId);
        }
    }

    public List<Device> getSensors() {
        List<Device> sensors = new ArrayList<>();
        try (SQLiteDatabase db = mDevicesDatabaseHelper.getWritableDatabase()) {
            sensors = cupboard().withDatabase(db).query(Device.class).list();
            ListIterator<Device> iterator =  sensors.listIterator();
            while (iterator.hasNext()){
                Device sensor = iterator.next();
                String kind = sensor.getKind();
                Log.i(TAG, "Status = " + sensor.status + ", " + sensor.getKind());
                // Because && binds tighter than ||, a device is dropped when its kind is neither a
                // sensor nor smart, and an RGB_LAMP is dropped even when isSensor or isSmart
                // accepts it. For example, an RGB_LAMP that isSmart accepts gives false || true
                // and is removed.
                if (!Device.isSensor(kind) &&
                        !Device.isSmart(kind) || kind.equals("RGB_LAMP")) iterator.remove();
            }
        }
        return sensors;
    }

    public List<Device> getManipulates() {
        List<Device> sensors = new ArrayList<>();
        try (SQLiteDatabase db = mDevicesDatabaseHelper.getWritableDatabase()) {
            sensors = cupboard().withDatabase(db).query(Device.class).list();
            ListIterator<Device> iterator =  sensors.listIterator();
            while (iterator.hasNext()){
                Device sensor = iterator.next();
                // Keeps devices that contain either the SWITCH_MULTI_LEVEL or the ON_OFF kind; a
                // device with neither is removed.
                if (!sensor.isContainsKind("SWITCH_MULTI_LEVEL") &&
                        !sensor.isContainsKind("ON_OFF")) iterator.remove();
            }
        }
        return sensors;
    }

    public List<Device> getAlDevices() {
        List<Device> sensors = new ArrayList<>();
        try (SQLiteDatabase db = mDevicesDatabaseHelper.getWritableDatabase()) {
            sensors = cupboard().withDatabase(db).query(Device.class).list();
        }
        return sensors;
    }

    public void clearDb() {
        try(SQLiteDatabase db = mDevicesDatabaseHelper.getWritableDatabase()) {
            cupboard().withDatabase(db).delete(Device.class, null);
        }
    }
}
