/*
 * Part of the stand-in for the USB (UVC) camera library, which no registry serves, written on
 * Android's UsbManager.
 */
package com.serenegiant.usb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.usb.UsbDevice;

import java.util.List;

/** A chooser of the USB monitor's devices; choosing one asks for its permission. */
public final class CameraDialog {

    public interface CameraDialogParent {
        USBMonitor getUSBMonitor();

        void onDialogResult(boolean canceled);
    }

    private CameraDialog() {
    }

    /**
     * Returns nothing and shows a plain list dialog, unlike the library, whose showDialog returns
     * the CameraDialog fragment it shows.
     */
    public static void showDialog(Activity parent) {
        final CameraDialogParent dialogParent = (CameraDialogParent) parent;
        final USBMonitor monitor = dialogParent.getUSBMonitor();
        final List<UsbDevice> devices = monitor.getDeviceList();
        String[] names = new String[devices.size()];
        for (int i = 0; i < names.length; i++) {
            UsbDevice device = devices.get(i);
            names[i] = device.getProductName() != null ? device.getProductName() : device.getDeviceName();
        }
        new AlertDialog.Builder(parent)
                .setTitle("USB")
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        monitor.requestPermission(devices.get(which));
                        dialogParent.onDialogResult(false);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialogParent.onDialogResult(true);
                    }
                })
                .show();
    }
}
