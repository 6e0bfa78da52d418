package com.oblevex.justinmobile.obscured;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Devices heard during a scan with their path loss. Every advertisement is added;
 * notifyDataSetChanged keeps only the latest reading of each device.
 */
public class DeviceList {

    private final List<Pair2<Integer, BluetoothDevice>> devices = new ArrayList<>();

    public void add(int pathLoss, BluetoothDevice device) {
        devices.add(new Pair2<>(pathLoss, device));
    }

    public void notifyDataSetChanged() {
        for (int i = devices.size() - 1; i >= 0; i--) {
            for (int j = i - 1; j >= 0; j--) {
                if (devices.get(j).second.getAddress().equals(devices.get(i).second.getAddress())) {
                    devices.remove(j);
                    i--;
                }
            }
        }
    }

    public void clear() {
        devices.clear();
    }

    public int getCount() {
        return devices.size();
    }

    public int getPathLoss(int position) {
        return devices.get(position).first;
    }

    public BluetoothDevice getDevice(int position) {
        return devices.get(position).second;
    }

    public void sort(Comparator<Pair2<Integer, BluetoothDevice>> comparator) {
        Collections.sort(devices, comparator);
    }
}
