/*
 * Names the kinds of failed request that IDeviceListener.onRequestFailed receives, covering
 * device, controller, house, property and history operations.
 */
package org.cyberix.android.iotapi.enums;

public enum ERequestError {
    ERROR_DEVICE_RENAME,
    ERROR_DEVICES_LOAD,
    ERROR_DEVICE_REMOVE,
    ERROR_DEVICE_CANCEL_REMOVE,
    ERROR_DEVICE_ADD,
    ERROR_DEVICE_CANCEL_ADD,
    ERROR_NO_HOUSES,
    ERROR_CONTROLLER_NOT_FOUND,
    ERROR_CONTROLLER_ADDING,
    ERROR_NO_CONTROLLERS,
    ERROR_CHANGE_PROPERTY,
    ERROR_NO_DEVICES,
    ERROR_VIRTUAL_ALREADY_EXISTS,
    ERROR_OLD_HISTORY
}
