/*
 * Pairs a device type with a QR code string as an immutable, Serializable request body.
 */
package org.cyberix.android.iotapi.entity.device;

import java.io.Serializable;

/**
 * QR Code Body
 *
 */
public class QrCodeBody implements Serializable {

    public final String deviceType;
    public final String qrCode;

    public QrCodeBody(String deviceType, String qrCode) {
        this.deviceType = deviceType;
        this.qrCode = qrCode;
    }
}
