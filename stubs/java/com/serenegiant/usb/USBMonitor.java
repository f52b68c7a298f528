/*
 * Part of the stand-in for the USB (UVC) camera library, which no registry serves, written on
 * Android's UsbManager.
 */
package com.serenegiant.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Watches USB attach and detach, asks for permission to a device and reports the connection of
 * the devices that the filters match.
 */
public final class USBMonitor {

    /** Action of the broadcast that answers a permission request. */
    public static final String ACTION_USB_PERMISSION = "com.serenegiant.usb.USB_PERMISSION";

    public interface OnDeviceConnectListener {
        void onAttach(UsbDevice device);

        void onDettach(UsbDevice device);

        void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);

        void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);

        void onCancel(UsbDevice device);
    }

    /** An open connection to a device. */
    public static final class UsbControlBlock {

        /**
         * Holds only the connection, unlike the library's UsbControlBlock, which also gives the
         * device's vendor and product ids, bus and device numbers and file descriptor.
         */
        private UsbDeviceConnection mConnection;

        UsbControlBlock(UsbManager manager, UsbDevice device) {
            mConnection = manager.openDevice(device);
        }

        void close() {
            if (mConnection != null) {
                mConnection.close();
                mConnection = null;
            }
        }
    }

    private final Context mContext;
    private final UsbManager mUsbManager;
    private final OnDeviceConnectListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<DeviceFilter> mFilters = new ArrayList<>();
    private final Map<String, UsbControlBlock> mCtrlBlocks = new HashMap<>();
    private PendingIntent mPermissionIntent;

    public USBMonitor(Context context, OnDeviceConnectListener listener) {
        mContext = context;
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        mListener = listener;
    }

    public void setDeviceFilter(List<DeviceFilter> filters) {
        mFilters.clear();
        mFilters.addAll(filters);
    }

    /** Listens for attach, detach and permission answers, and reports the devices already attached. */
    public synchronized void register() {
        if (mPermissionIntent != null) {
            return;
        }
        mPermissionIntent = PendingIntent.getBroadcast(mContext, 0,
                new Intent(ACTION_USB_PERMISSION).setPackage(mContext.getPackageName()),
                PendingIntent.FLAG_MUTABLE);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        if (Build.VERSION.SDK_INT >= 33) {
            mContext.registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            mContext.registerReceiver(mReceiver, filter);
        }
        for (final UsbDevice device : getDeviceList()) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onAttach(device);
                }
            });
        }
    }

    public synchronized void unregister() {
        if (mPermissionIntent != null) {
            mContext.unregisterReceiver(mReceiver);
            mPermissionIntent = null;
        }
        mHandler.removeCallbacksAndMessages(null);
    }

    public synchronized void destroy() {
        unregister();
        for (UsbControlBlock ctrlBlock : mCtrlBlocks.values()) {
            ctrlBlock.close();
        }
        mCtrlBlocks.clear();
    }

    public int getDeviceCount() {
        return getDeviceList().size();
    }

    /** The attached devices that a filter matches, in the order of their names. */
    public List<UsbDevice> getDeviceList() {
        List<UsbDevice> devices = new ArrayList<>();
        for (UsbDevice device : mUsbManager.getDeviceList().values()) {
            for (DeviceFilter filter : mFilters) {
                if (filter.matches(device)) {
                    devices.add(device);
                    break;
                }
            }
        }
        Collections.sort(devices, new Comparator<UsbDevice>() {
            @Override
            public int compare(UsbDevice a, UsbDevice b) {
                return a.getDeviceName().compareTo(b.getDeviceName());
            }
        });
        return devices;
    }

    /** Connects the device if permission is already held, otherwise asks the system for it. */
    public synchronized void requestPermission(UsbDevice device) {
        if (mUsbManager.hasPermission(device)) {
            processConnect(device);
        } else if (mPermissionIntent != null) {
            mUsbManager.requestPermission(device, mPermissionIntent);
        }
    }

    public synchronized UsbControlBlock openDevice(UsbDevice device) {
        if (!mUsbManager.hasPermission(device)) {
            throw new SecurityException("No permission for " + device.getDeviceName());
        }
        UsbControlBlock ctrlBlock = mCtrlBlocks.get(device.getDeviceName());
        if (ctrlBlock == null) {
            ctrlBlock = new UsbControlBlock(mUsbManager, device);
            mCtrlBlocks.put(device.getDeviceName(), ctrlBlock);
        }
        return ctrlBlock;
    }

    private void processConnect(final UsbDevice device) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean createNew = !mCtrlBlocks.containsKey(device.getDeviceName());
                mListener.onConnect(device, openDevice(device), createNew);
            }
        });
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device == null) {
                return;
            }
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    processConnect(device);
                } else {
                    mListener.onCancel(device);
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                mListener.onAttach(device);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbControlBlock ctrlBlock;
                synchronized (USBMonitor.this) {
                    ctrlBlock = mCtrlBlocks.remove(device.getDeviceName());
                }
                if (ctrlBlock != null) {
                    mListener.onDisconnect(device, ctrlBlock);
                    ctrlBlock.close();
                }
                mListener.onDettach(device);
            }
        }
    };
}
