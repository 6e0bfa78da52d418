package com.oblevex.justinmobile.obscured;

import java.util.ArrayList;
import java.util.List;

/**
 * One tag of a mobile key: a {@link CardFile} whose access flags are read as
 * {@link TagPermission}s. A fixed tag (A, B, C) is mandatory and read-only.
 */
public class KeyTag extends CardFile {

    /**
     * The access flags of {@link CardFile.AccessFlag}, in the same order and with the same masks.
     */
    public enum TagPermission {
        WRITE_WITHOUT_SECURITY, READ_WITHOUT_SECURITY, WRITABLE, READABLE, REMOVE_IF_ABSENT, OVERWRITE_IF_PRESENT;
        public final byte mask = AccessFlag.values()[ordinal()].value;
    }

    private final boolean fixed;

    public KeyTag(TagId id, byte[] value, List<TagPermission> permissions, boolean fixed) {
        super(id, value, new ArrayList<AccessFlag>(), false);
        for (TagPermission permission : permissions) {
            getFlags().add(AccessFlag.values()[permission.ordinal()]);
        }
        this.fixed = fixed;
    }

    public TagId getTagId() {
        return (TagId) getIdentifier();
    }

    public byte[] getValue() {
        return getData();
    }

    public byte[] getBytes() {
        return getData();
    }

    public void setValue(byte[] value) {
        setData(value);
    }

    public List<TagPermission> getPermissions() {
        List<TagPermission> permissions = new ArrayList<>();
        for (AccessFlag flag : getFlags()) {
            permissions.add(TagPermission.values()[flag.ordinal()]);
        }
        return permissions;
    }

    public boolean isFixed() {
        return fixed;
    }

    public boolean isMandatory() {
        return fixed;
    }

    public boolean isReadOnly() {
        return fixed;
    }

    public String describe() {
        return toString();
    }
}
