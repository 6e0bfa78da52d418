/*
 * Holds a wallet entry's name in one public field, with no accessors.
 */
package com.ixdarex.android.apps.mobile_key;

/**
 * One wallet entry shown to the app; it carries a name and no key data.
 */
public class MobileWalletKey {
    public String name;
}
