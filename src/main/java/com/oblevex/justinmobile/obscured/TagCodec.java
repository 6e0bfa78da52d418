/*
 * Converts mobile-key tags between TLV bytes and a map of TagId to KeyTag. parseTags decodes
 * records through AuditEncoder: tags A, B and C are stored as fixed tags, and each D record
 * carries a permission mask byte plus one nested record that becomes a general-purpose tag. Tags
 * E, F and G are hidden and skipped on input. encodeTags reverses this, wrapping every non-fixed
 * tag back into a D record. removeHiddenTags and addReadableTag then adjust a MobileKey's tags,
 * the latter adding tag G from a control status.
 */
package com.oblevex.justinmobile.obscured;

import com.oblevex.justinmobile.obscured.KeyTag.TagPermission;
import com.oblevex.justinmobile.sdk.exceptions.JustinErrorCodes;
import com.oblevex.justinmobile.sdk.exceptions.JustinException;
import com.oblevex.justinmobile.sdk.model.MobileKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class TagCodec {
    private static Logger log = LoggerFactory.getLogger(TagCodec.class);
    /**
     * These ids are compared byte by byte against tag ids with leading zeros stripped. Matching
     * tags are skipped when parsing and never encoded.
     */
    private static List<byte[]> hiddenTagIds = Arrays.asList(
            TagId.TAG_E, TagId.TAG_F, TagId.TAG_G
    );

    /**
     * Parse the tag bytes and return to component tags in mobile key format.
     * @param tlvBytes the encoded tag information.
     * @return a map of TagId vs KeyTags that holds the value and properties of a given tag.
     * @throws JustinException if the bytes cannot be decoded or the mandatory tags (A,B,C) are missing.
     */
    public static Map<TagId, KeyTag> parseTags(byte[] tlvBytes) throws JustinException {
        Map<TagId, KeyTag> tags = new ConcurrentHashMap<>();
        List<AuditRecord> records;
        AuditEncoder enc = new AuditEncoder();

        try {
            //Generate the AuditRecord objects from the TLV records in plain bytes
            records = enc.decode(tlvBytes);
        } catch (Exception e) {
            // Any decode failure is reported as incorrect key data.
            throw new JustinException(JustinErrorCodes.INCORRECT_MOBILE_KEY_DATA_ERROR);
        }

        List<TagPermission> permissions = new ArrayList<>();
        permissions.add(TagPermission.WRITABLE);
        permissions.add(TagPermission.WRITE_WITHOUT_SECURITY);
        // E and F are always present as empty, writable, non-fixed entries, whatever the input
        // holds, because hidden tags in the input are skipped below; encodeTags never writes them
        // out.
        TagId tagF = new TagId(TagId.TAG_F);
        tags.put(tagF, new KeyTag(tagF, new byte[0], permissions, false));

        permissions = new ArrayList<>();
        permissions.add(TagPermission.WRITABLE);
        permissions.add(TagPermission.WRITE_WITHOUT_SECURITY);
        TagId tagE = new TagId(TagId.TAG_E);
        tags.put(tagE, new KeyTag(tagE, new byte[0], permissions, false));

        //Decode the AuditRecord data to TagId and KeyTag
        for (int i=0; i<records.size(); i++) {
            //Get the tag and value
            AuditRecord record = records.get(i);
            // A fresh permission list per record; fixed tags keep it empty.
            permissions = new ArrayList<>();
            // Tag numbers are compared as minimal byte strings. For example, bytes 00 00 01 2A
            // become 01 2A before matching against the TagId constants.
            byte[] originTagId = stripLeadingZeros(ByteUtils.toBytes(record.getTag()));

            if (isHiddenTag(originTagId)) {
                //skip reserved tags
                continue;
            }

            //Fixed tags
            if (Arrays.equals(originTagId, TagId.TAG_A)) {
                // A, B and C are stored as fixed, so encodeTags writes them back as plain
                // top-level records. A repeated tag replaces the earlier value.
                TagId tag = new TagId(TagId.TAG_A);
                tags.put(tag, new KeyTag(tag, record.getValue(), permissions, true));
            } else if (Arrays.equals(originTagId, TagId.TAG_B)) {
                TagId tag = new TagId(TagId.TAG_B);
                tags.put(tag, new KeyTag(tag, record.getValue(), permissions, true));
            } else if (Arrays.equals(originTagId, TagId.TAG_C)) {
                TagId tag = new TagId(TagId.TAG_C);
                tags.put(tag, new KeyTag(tag, record.getValue(), permissions, true));
            } else if (Arrays.equals(originTagId, TagId.TAG_D)) {
                byte[] tagValueBytes = record.getValue();

                //Top level tag, extract the mask and value
                try {
                    // The first byte of a D value is a permission mask, and each TagPermission
                    // whose mask bits are all set is added. An empty value throws here and, like
                    // any failure in this block, is only logged, so that record is skipped.
                    byte mask = tagValueBytes[0];
                    if ((mask & TagPermission.WRITE_WITHOUT_SECURITY.mask) == TagPermission.WRITE_WITHOUT_SECURITY.mask) {
                        permissions.add(TagPermission.WRITE_WITHOUT_SECURITY);
                    }

                    if ((mask & TagPermission.READ_WITHOUT_SECURITY.mask) == TagPermission.READ_WITHOUT_SECURITY.mask) {
                        permissions.add(TagPermission.READ_WITHOUT_SECURITY);
                    }

                    if ((mask & TagPermission.WRITABLE.mask) == TagPermission.WRITABLE.mask) {
                        permissions.add(TagPermission.WRITABLE);
                    }

                    if ((mask & TagPermission.READABLE.mask) == TagPermission.READABLE.mask) {
                        permissions.add(TagPermission.READABLE);
                    }

                    if ((mask & TagPermission.REMOVE_IF_ABSENT.mask) == TagPermission.REMOVE_IF_ABSENT.mask) {
                        permissions.add(TagPermission.REMOVE_IF_ABSENT);
                    }

                    if ((mask & TagPermission.OVERWRITE_IF_PRESENT.mask) == TagPermission.OVERWRITE_IF_PRESENT.mask) {
                        permissions.add(TagPermission.OVERWRITE_IF_PRESENT);
                    }

                    List<AuditRecord> generalPurposeTag;
                    // Decodes the nested TLV starting at index 1, past the mask byte.
                    try {
                        //Decode the value into another AuditRecord object
                        generalPurposeTag = enc.decode(tagValueBytes, 1);
                    } catch (Exception e) {
                        // This JustinException is also caught by the outer handler below, so a bad
                        // nested record is logged and skipped instead of failing the parse.
                        throw new JustinException(JustinErrorCodes.INCORRECT_MOBILE_KEY_DATA_ERROR);
                    }

                    //If the lower level is parsed, split its content and add them
                    if (generalPurposeTag.size() == 1) {
                        // Only a D value holding exactly one nested record adds a tag; zero or
                        // several are ignored.
                        AuditRecord lowerLevelRecord = generalPurposeTag.get(0);
                        byte[] originTagValueId = stripLeadingZeros(ByteUtils.toBytes(lowerLevelRecord.getTag()));
                        boolean duplicate = false;
                        TagId generalPurposeId = new TagId(originTagValueId);

                        // The continue moves on to the next top-level record.
                        if (isHiddenTag(originTagValueId))
                            //skip reserved tags
                            continue;

                        //Avoid duplication with A, B and C
                        for (TagId id : tags.keySet()) {
                            if (id.equals(generalPurposeId)) {
                                duplicate = true;
                                break;
                            }
                        }

                        // A general-purpose tag is added only if its id is not A, B or C and not
                        // already in the map, so the first D record with a given id wins over
                        // later ones.
                        if (!Arrays.equals(generalPurposeId.bytes, TagId.TAG_A) &&
                                !Arrays.equals(generalPurposeId.bytes, TagId.TAG_B) &&
                                !Arrays.equals(generalPurposeId.bytes, TagId.TAG_C) &&
                                !duplicate) {
                            tags.put(generalPurposeId, new KeyTag(generalPurposeId, lowerLevelRecord.getValue(), permissions, false));
                        }
                    }
                } catch (Exception e) {
                    log.error("Error adding general purpose tags", e);
                }
            }
        }

        // A, B and C must all be present after decoding, or the whole key is rejected.
        if (!tags.containsKey(new TagId(TagId.TAG_A)) ||
                !tags.containsKey(new TagId(TagId.TAG_B)) ||
                !tags.containsKey(new TagId(TagId.TAG_C))) {
            throw new JustinException(JustinErrorCodes.INCORRECT_MOBILE_KEY_DATA_ERROR);
        }

        return tags;
    }

    /**
     * Get the Map of TagIds and KeyTags and return their encoded version in hex format.
     * @param tags the tags in TagId:KeyTag format (see {@link MobileKey})
     * @return a string with the encoded tags.
     */
    public static String encodeTags(Map<TagId, KeyTag> tags) {
        List<AuditRecord> records = new ArrayList<>();
        AuditEncoder enc = new AuditEncoder();
        Set<TagId> keys = tags.keySet();
        List<TagId> sortedKeys = new ArrayList<>(keys);
        // Sorting by TagId gives a fixed record order that does not depend on map iteration.
        Collections.sort(sortedKeys);

        for (TagId tagId : sortedKeys) {
            KeyTag tag = tags.get(tagId);

            // Hidden tags, including the seeded E and F and a G added by addReadableTag, are never
            // encoded.
            if (isHiddenTag(tag.getTagId().bytes))
                continue;

            if (tag.isFixed()) {
                // Fixed tags are written as top-level records under their own tag number.
                records.add(new AuditRecord(ByteUtils.toLong(tag.getTagId().bytes), tag.getValue()));
            } else {
                //Value encoded
                AuditRecord lowRecord = new AuditRecord(ByteUtils.toLong(tag.getTagId().bytes), tag.getValue());
                List<AuditRecord> temp = new ArrayList<>();
                temp.add(lowRecord);
                // A non-fixed tag becomes a one-record TLV, later prefixed with the mask byte and
                // stored under D, which is the layout parseTags reads back.
                byte[] value = enc.encode(temp);

                //Encode the property
                byte property = 0x00;
                List<TagPermission> tagPermissions = tag.getPermissions();
                for (TagPermission permission : tagPermissions) {
                    // The mask is the OR of each permission's bits; an empty list gives 0x00.
                    property |= permission.mask;
                }

                //Add on top level key
                value = ByteUtils.concat(property, value);
                records.add(new AuditRecord(ByteUtils.toLong(TagId.TAG_D), value));
            }
        }
        // The result is the hex form of the encoded records.
        return ByteUtils.toHex(enc.encode(records));
    }

    /**
     * Get the tag bytes and remove the leading zeroes.
     * @param bytes the tag ids to remove the leading zeros.
     * @return the tag id without leading zeroes.
     */
    private static byte[] stripLeadingZeros(byte[] bytes) {
        // An all-zero input returns a single 0x00 byte rather than an empty array. For example,
        // {0x00, 0x1F} gives {0x1F}.
        int leadingAt = -1;
        for (int i=0; i<bytes.length; i++) {
            if (bytes[i] != 0x00) {
                leadingAt = i;
                break;
            }
        }

        if (leadingAt == -1) {
            return new byte[]{0x00};
        } else {
            byte[] noLeadZeros = new byte[bytes.length - leadingAt];
            System.arraycopy(bytes, leadingAt, noLeadZeros, 0, noLeadZeros.length);
            return noLeadZeros;
        }
    }

    /**
     * Check if the tagId should be taken into account.
     * @param tagId the tag to be analyzed.
     * @return true if the tag value is reserved and should be omitted.
     */
    private static boolean isHiddenTag(byte[] tagId) {
        boolean isHidden = false;
        // The loop stops at the first match.
        for (int i=0; i<hiddenTagIds.size() && !isHidden; i++) {
            byte[] reserved = hiddenTagIds.get(i);
            if (Arrays.equals(reserved, tagId))
                isHidden = true;
        }
        return isHidden;
    }

    /**
     * Remove the tags reserved for internal usage
     * @param key the mobile key with its tags for filtering out
     */
    public static void removeHiddenTags(MobileKey key) {
        Set<TagId> tagIds = key.getTagSet();
        for (TagId tagId : tagIds) {
            for (int i=0; i<hiddenTagIds.size(); i++) {
                byte[] reserved = hiddenTagIds.get(i);
                // Each tag id is compared byte by byte with E, F and G. The inner loop stops after
                // a match, since an id can equal only one of them.
                if (Arrays.equals(reserved, tagId.bytes)) {
                    tagIds.remove(tagId);
                    break;
                }
            }
        }
    }

    /**
     * Only a status equal to ControlResponse.VALUE_ONE adds anything: tag G with the one-byte
     * value {status}, READABLE permission and not fixed. Because G is hidden, encodeTags skips it
     * and removeHiddenTags removes it.
     */
    public static void addReadableTag(MobileKey key, int status) {
        if (status != ControlResponse.VALUE_ONE)
            return;

        List<TagPermission> permissions = new ArrayList<>();
        permissions.add(TagPermission.READABLE);
        TagId tagId = new TagId(TagId.TAG_G);
        key.updateKeyTag(new KeyTag(tagId, new byte[]{(byte) status}, permissions, false));
    }
}
