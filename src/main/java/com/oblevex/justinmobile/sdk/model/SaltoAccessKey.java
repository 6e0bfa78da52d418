/*
 * Wraps a hex-encoded access key. The constructor decodes the hex to bytes, hands them to
 * SaltoAccessKeyTransformer.parseTlv, and keeps the three resulting hex strings for BLE version,
 * image and authentication. isValid checks those strings, and the getters turn them back into
 * bytes, with the image getter putting a tag first. Equality and hashing use the same three
 * strings.
 */
package com.oblevex.justinmobile.sdk.model;

import com.oblevex.justinmobile.obscured.ByteUtils;
import com.oblevex.justinmobile.obscured.HexUtils;
import com.oblevex.justinmobile.sdk.model.helpers.SaltoAccessKeyTransformer;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Triple;

/**
 * Object that contains the binary information of a Salto Access Key.
 */
public final class SaltoAccessKey {

    /**
     * isValid compares this against the hex string length, not the decoded byte count.
     */
    private static final byte AUTHENTICATION_LENGTH = 32; // expected length of the authentication hex string
    private String authentication;
    final String CODE_CHARACTERISTIC_VERSION = "01";
    private String image;
    /**
     * Only this tag is used in this class: getImage puts it in front of the image bytes.
     */
    final String CODE_CHARACTERISTIC_IDD_AT = "02";
    final String CODE_CHARACTERISTIC_RECEIVED_RANDOM = "03";
    final String CODE_CHARACTERISTIC_ENCRYPTED_RANDOM = "04";
    final String CODE_CHARACTERISTIC_INDICATION_RESULT_STATE = "05";
    private String supportedBLEVersion;

    /**
     * Creates a new instance of SaltoAccessKey. It takes the hex-encoded data of an
     * Access Key as a parameter.
     */
    public SaltoAccessKey(
            final String saltoKey
    ) {
        // Any of the three parts is null here when the key has no matching TLV entry; the
        // constructor does not reject such keys, so call isValid before using the getters.
        Triple<String, String, String> data = SaltoAccessKeyTransformer.parseTlv(HexUtils.hexToBytes(saltoKey));

        this.supportedBLEVersion = data.getLeft();
        this.image = data.getMiddle();
        this.authentication = data.getRight();
    }


    /**
     * A key passes only when all three parts are non-blank hex and the authentication is exactly
     * 32 characters, so a 30-character hex authentication fails; image and version may have any
     * length.
     */
    public boolean isValid() {
        return (
                StringUtils.isNotBlank(this.authentication)
                        && HexUtils.isHex(this.authentication)
                        && this.authentication.length() == AUTHENTICATION_LENGTH
        ) && (StringUtils.isNotBlank(this.image)
                && HexUtils.isHex(this.image)
        ) && (StringUtils.isNotBlank(this.supportedBLEVersion)
                && HexUtils.isHex(this.supportedBLEVersion)
        );
    }

    public byte[] getAuthentication() {
        return HexUtils.hexToBytes(this.authentication);
    }

    public byte[] getImage() {
        // The bytes parsed from tag "02" come first, then the decoded image bytes.
        return ByteUtils.concat(HexUtils.parseHex(CODE_CHARACTERISTIC_IDD_AT), HexUtils.hexToBytes(this.image));
    }

    public String getSupportedBLEVersion() {
        return this.supportedBLEVersion;
    }

    @Override
    public boolean equals(final Object other){
        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;

        SaltoAccessKey that = (SaltoAccessKey) other;

        // Fields are compared null-safely, so two keys parsed from data missing the same TLVs
        // still compare equal.
        if (this.authentication != null ? !this.authentication.equals(that.authentication) : that.authentication != null)
            return false;
        if (this.image != null ? !this.image.equals(that.image) : that.image != null) return false;
        if (this.supportedBLEVersion != null ? !this.supportedBLEVersion.equals(that.supportedBLEVersion) : that.supportedBLEVersion != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same three fields as equals with the usual multiplier of 31, counting null
        // as 0, so equal keys get equal hashes.
        int result = (authentication != null ? this.authentication.hashCode() : 0);
        result = 31 * result + (image != null ? this.image.hashCode() : 0);
        result = 31 * result + (supportedBLEVersion != null ? this.supportedBLEVersion.hashCode() : 0);

        return result;
    }
}
