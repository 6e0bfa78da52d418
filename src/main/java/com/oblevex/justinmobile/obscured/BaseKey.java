package com.oblevex.justinmobile.obscured;

import com.oblevex.justinmobile.sdk.exceptions.JustinErrorCodes;
import com.oblevex.justinmobile.sdk.exceptions.JustinException;

import java.util.Map;
import java.util.Set;

/**
 * A mobile key as its tags, parsed from and encoded to hex by {@link TagCodec}.
 */
public abstract class BaseKey {

    private final Map<TagId, KeyTag> tags;

    /**
     * @throws JustinException 402 when the text is not hex, the TLV cannot be read or a mandatory
     *         tag is missing.
     */
    protected BaseKey(String hexData) throws JustinException {
        byte[] bytes;
        try {
            bytes = HexUtils.hexToBytes(hexData);
        } catch (IllegalArgumentException e) {
            throw new JustinException(JustinErrorCodes.INCORRECT_MOBILE_KEY_DATA_ERROR);
        }
        tags = TagCodec.parseTags(bytes);
    }

    public String buildHexData() {
        return TagCodec.encodeTags(tags);
    }

    /**
     * The live key set: removing from it removes the tag.
     */
    public Set<TagId> getTagSet() {
        return tags.keySet();
    }

    /**
     * Null when absent.
     */
    public KeyTag getKeyTag(TagIdentifier tagId) {
        return tags.get(tagId);
    }

    public void updateKeyTag(KeyTag keyTag) {
        tags.put(keyTag.getTagId(), keyTag);
    }

    public void deleteKeyTag(KeyTag keyTag) {
        tags.remove(keyTag.getTagId());
    }

    public boolean containsKeyTag(TagIdentifier tagId) {
        return tags.containsKey(tagId);
    }

    /**
     * Valid when the mandatory tags A, B and C hold values.
     */
    public boolean isValid() {
        for (byte[] id : new byte[][]{TagId.TAG_A, TagId.TAG_B, TagId.TAG_C}) {
            KeyTag tag = getKeyTag(new TagId(id));
            if (tag == null || tag.getValue() == null || tag.getValue().length == 0) {
                return false;
            }
        }
        return true;
    }
}
