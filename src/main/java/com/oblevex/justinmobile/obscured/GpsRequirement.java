package com.oblevex.justinmobile.obscured;

/**
 * Location services must be on for BLE scans when LocationPermissionChecker.isRequired holds.
 */
public class GpsRequirement extends LocationPermissionChecker {
}
