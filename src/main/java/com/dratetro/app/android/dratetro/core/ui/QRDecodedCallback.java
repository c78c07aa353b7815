/*
 * Callback that receives the text decoded from a QR code.
 */
package com.dratetro.app.android.dratetro.core.ui;

public interface QRDecodedCallback {
    void onQrDecoded(String qrCode);
}
