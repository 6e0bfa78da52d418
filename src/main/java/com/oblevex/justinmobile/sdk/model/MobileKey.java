package com.oblevex.justinmobile.sdk.model;

import android.support.annotation.Keep;

import com.oblevex.justinmobile.obscured.BaseKey;
import com.oblevex.justinmobile.obscured.KeyTag;
import com.oblevex.justinmobile.obscured.TagId;
import com.oblevex.justinmobile.sdk.exceptions.JustinException;

public final class MobileKey extends BaseKey {
    @Keep
    private byte[] audits;

    public MobileKey(final String hexData) throws JustinException {
        super(hexData);
    }

    @Override
    public String buildHexData() {
        return super.buildHexData();
    }

    /**
     * Merges into this key in place. Mandatory tags always follow the updated key: replaced when
     * present, removed when absent. Optional tags change only when a permission allows it.
     */
    public MobileKey merge(final MobileKey updatedMobileKey) {

        for (final TagId tagId : getTagSet()) {

            final KeyTag keyTag = getKeyTag(tagId);
            final KeyTag updatedKeyTag = updatedMobileKey.getKeyTag(tagId);

            // Overwriting depends on the updated tag's permissions, but removal depends on the
            // current tag's own permissions.
            if (updatedKeyTag != null) {
                // Tag is present in the new key
                if (keyTag.isMandatory()) {
                    // Overwrite the mandatory tag
                    updateKeyTag(updatedKeyTag);
                } else {
                    // Check if the updatedKeyTag marks it as OVERWRITE_IF_PRESENT
                    if (updatedKeyTag.getPermissions().lastIndexOf(KeyTag.TagPermission.OVERWRITE_IF_PRESENT) != -1) {
                        updateKeyTag(updatedKeyTag);
                    }
                }
            } else {
                // Tag is absent in the new key
                if (keyTag.isMandatory()) {
                    // Remove the mandatory tag
                    deleteKeyTag(keyTag);
                } else {
                    // Check keyTag permissions
                    if (keyTag.getPermissions().lastIndexOf(KeyTag.TagPermission.REMOVE_IF_ABSENT) != -1) {
                        // Tag absent and permission to delete
                        deleteKeyTag(keyTag);
                    }
                }
            }
        }

        // Add new tags present in the updated key and absent in the current key
        for (final TagId tagId : updatedMobileKey.getTagSet()) {
            // Tags deleted in the first pass were absent from the updated key, so none is re-added
            // here.
            if (!containsKeyTag(tagId)) {
                updateKeyTag(updatedMobileKey.getKeyTag(tagId));
            }
        }

        // Returns this same instance, not a copy.
        return this;
    }
}
