package com.oblevex.justinmobile.obscured;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The locks heard during a scan. Every advertisement is added; notifyDataSetChanged keeps only the
 * latest reading of each device.
 */
public class ScanResultList {

    private final List<ScanResult> results = new ArrayList<>();

    public void add(ScanResult result) {
        results.add(result);
    }

    public void notifyDataSetChanged() {
        for (int i = results.size() - 1; i > 0; i--) {
            for (int j = i - 1; j >= 0; j--) {
                if (results.get(j).getAddress().equals(results.get(i).getAddress())) {
                    results.remove(j);
                    i--;
                }
            }
        }
    }

    public void clear() {
        results.clear();
    }

    public int getCount() {
        return results.size();
    }

    public ScanResult get(int index) {
        return results.get(index);
    }

    /**
     * The entry's path loss, which the scanner compares with its threshold.
     */
    public int getPathLoss(int index) {
        return results.get(index).getPathLoss();
    }

    public void sort(Comparator<ScanResult> comparator) {
        Collections.sort(results, comparator);
    }
}
