/*
 * Encodes and decodes BER-style tag-length-value items. encode turns each Tlv into identifier
 * octets (class bits, constructed bit, short or base-128 tag number), length octets (short form
 * below 128, else a count octet plus the stripped length bytes) and the raw value, joined in list
 * order. Decoding walks a byte array from an offset, reading identifier, length and value in turn
 * and advancing by what each item used, until the array ends or a limit is reached. Truncated data
 * throws IllegalArgumentException.
 */
package com.oblevex.justinmobile.obscured;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TlvCodec {

	/**
	 * Mask i selects bits 7i to 7i+6 of a four-byte value with the most significant byte first, so
	 * up to 28 bits split into four 7-bit groups.
	 */
	private static List<byte[]> tagMasks = Arrays.asList(
			new byte[]{ 0x00, 0x00, 0x00, 0x7f },
			new byte[]{ 0x00, 0x00, 0x3f, (byte)0x80 },
			new byte[]{ 0x00, 0x1f, (byte)0xc0, 0x00 },
			new byte[]{ 0x0f, (byte)0xe0, 0x00, 0x00 }
	);

	private static byte classBits(TagClass t) {
		return (byte)((t.getBits() << 6) & (byte)0xc0);
	}

	/**
	 * Sets bit 5, which parseContentType reads back as Constructed. The mask drops any other bits.
	 */
	private static byte contentTypeBits(Encoding e) {
		return (byte)((e.getContentType() << 5) & (byte) 0x20);
	}

	/**
	 * Tag numbers up to 30 fit the low five bits of one octet. Larger ones get the 0x1F escape,
	 * then the groups, with the high bit set on every group except the last, e.g. tag 200 gives 1F
	 * 81 48. Tag zero becomes a single 0 octet.
	 */
	private static byte[] encodeTag(byte[] tag) {
		byte[] content = stripLeadingZeros(tag);
		if (content.length == 0) {
			return new byte[]{0};
		} else if (content.length == 1 && content[0] <= 30) {
			return new byte[]{content[0]};
		} else {
			for (int i = 0; i < content.length - 1; i++) {
				content[i] |= 0x80;
			}
			content[content.length - 1] &= 0x7f;
			return ByteUtils.withPrefix((byte)31, content);
		}
	}

	/**
	 * Traced with the masks: 200 is 00 00 00 C8. Group 0 gives 48, and group 1 is the 80 bit
	 * shifted left one to 01 00, so the result is 00 00 01 48.
	 */
	private static byte[] encodeTagNumber(long tagNumber) {
		byte[] bytes = ByteArrays.intToBytes((int)tagNumber);

		byte[] res = zeros(bytes.length);

		// Each pass masks one 7-bit group and ORs it, shifted, into its own byte, so later groups end
		// up earlier in the array.
		for (int i = 0; i < bytes.length; i++) {
			res = ByteArrays.or(
					ByteArrays.shiftLeft(
							ByteArrays.and(bytes, tagMasks.get(i)), i
					), res
			);
		}

		return res;
	}

	/**
	 * The class and constructed bits are ORed in after the tag is built. In the long form the
	 * first octet is 0x1F, so they do not overlap the tag bits.
	 */
	private static byte[] encodeIdentifier(Tlv tlv) {
		byte tagClassBits = classBits(tlv.getTagClass());
		byte encodingBits = contentTypeBits(tlv.getEncoding());
		byte[] encodedTagNumber = encodeTagNumber(tlv.getTagNumber());
		byte[] encodedTag = encodeTag(encodedTagNumber);

		encodedTag[0] |= tagClassBits;
		encodedTag[0] |= encodingBits;

		return encodedTag;
	}

	private static byte[] zeros(int length) {
		byte[] res = new byte[length];
		Arrays.fill(res, (byte)0);
		return res;
	}

	/**
	 * Returns an empty array when every byte is zero or the input is empty.
	 */
	private static byte[] stripLeadingZeros(byte[] tag) {
		int i = 0;
		while (i < tag.length){
			if (tag[i] == 0) {
				i++;
			} else {
				break;
			}
		}
		if (i == tag.length) {
			// all bytes are zero
			i = -1;
		}

		return (i != -1) ? Arrays.copyOfRange(tag, i, tag.length) : new byte[0];
	}

	/**
	 * For example, 1 stays 1 and 3 becomes 4.
	 */
	private int roundUpToPowerOfTwo(int n) {
		return (int)Math.pow(2.0, Math.ceil(Math.log(n)/Math.log(2.0)));
	}

	/**
	 * Example: 300 strips to 01 2C and becomes 82 01 2C. A zero length is one 0 octet.
	 */
	private byte[] encodeLength(byte[] length) {
		byte[] trimmed = stripLeadingZeros(length);
		if (trimmed.length == 0) {
			return new byte[]{0};
		} else if (trimmed.length == 1 && (trimmed[0] & 0xff) < 128) {
			return new byte[]{trimmed[0]};
		} else {
			byte numFollowingOctets = (byte)trimmed.length;
			byte initialOctet = (byte)(numFollowingOctets | 0x80);
			return ByteUtils.concat(new byte[]{initialOctet}, trimmed);
		}
	}

	private byte[] encodeValueLength(Tlv tlv) {
		return encodeLength(intToBytes(getValue(tlv).length));
	}

	private byte[] getValue(Tlv tlv) {
		return tlv.getValue();
	}

	private byte[] intToBytes(int length) {
		return ByteArrays.intToBytes(length);
	}

	private byte[] concat(List<byte[]> data) {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		for (byte[] bytes : data) {
			buffer.write(bytes, 0, bytes.length);
		}
		return buffer.toByteArray();
	}

	private byte[] encodeTlv(Tlv tlv) {
		byte[] id = encodeIdentifier(tlv);
		byte[] length = encodeValueLength(tlv);
		byte[] value = getValue(tlv);

		byte[] res = zeros(id.length + length.length + value.length);

		int offset = 0;
		System.arraycopy(id, 0, res, offset, id.length);
		offset += id.length;
		System.arraycopy(length, 0, res, offset, length.length);
		offset += length.length;
		System.arraycopy(value, 0, res, offset, value.length);

		return res;
	}

	private TagClass parseClass(byte b) {
		// Masking with 3 undoes the sign extension of the shift, so every byte maps to one of the
		// four classes.
		byte bits = (byte)((b >> 6) & 3);
		switch(bits) {
			case 0: return TagClass.Universal;
			case 1: return TagClass.Application;
			case 2: return TagClass.ContextSpecific;
			case 3: return TagClass.Private;
			default:
				throw new IllegalArgumentException("this should never happen.");
		}
	}

	private Encoding parseContentType(byte b) {
		boolean primitive = ((b >> 5) & 1) == 0;
		return primitive ? Encoding.Primitive : Encoding.Constructed;
	}

	/**
	 * Returns the tag-number bytes and the index just past the tag. If the low five bits are not
	 * 0x1F, they are the tag number. If they are 0x1F, base-128 octets follow, each stored with
	 * its continuation bit cleared.
	 */
	private Pair2<byte[], Integer> readTag(byte[] bytes, int start) {
		int i = start;
		byte firstOctet = bytes[i++];
		byte tagNumber = (byte)(firstOctet & 31);
		if (tagNumber != 0x1f) {
			return new Pair2<byte[], Integer>(new byte[]{tagNumber}, i);
		}

		List<Byte> data = new ArrayList<>();
		boolean another;
		do {
			if (i >= bytes.length) {
				throw new IllegalArgumentException("truncated tag");
			}
			byte octet = bytes[i++];
			data.add((byte)(octet & 0x7f));
			another = (((octet >> 7) & 1) == 1);
		} while (another);

		byte[] tag = new byte[data.size()];

		for (int j = 0; j < tag.length; j++) {
			tag[j] = data.get(j);
		}

		return new Pair2<byte[], Integer>(tag, i);
	}

	/**
	 * Reverses the 7-bit grouping. The byte at distance i from the end is shifted right i bits
	 * across the array and ORed in, so groups 01 48 give 00 C8, which is 200. The result is then
	 * left-padded to a power-of-two length.
	 */
	private long bytesToTagNumber(byte[] tagBytes) {
		byte[] identifierDigits = new byte[tagBytes.length];
		byte[] bytes = new byte[tagBytes.length];
		int j = tagBytes.length - 1;
		for (int i = 0; i < tagBytes.length; i++) {
			bytes = new byte[bytes.length];
			bytes[j] = tagBytes[j];
			identifierDigits = ByteArrays.or(ByteArrays.shiftRight(bytes, i), identifierDigits);
			j--;
		}
		int paddedLength = roundUpToPowerOfTwo(identifierDigits.length);
		int leadingZeros = paddedLength - identifierDigits.length;
		if (leadingZeros > 0) {
			byte[] orig = identifierDigits;
			identifierDigits = new byte[orig.length + leadingZeros];
			System.arraycopy(orig, 0, identifierDigits, leadingZeros, orig.length);
		}
		return ByteArrays.toLong(identifierDigits);
	}

	/**
	 * Returns the length bytes and the next index. With bit 7 clear, the low seven bits are the
	 * length itself. With bit 7 set, they count the length bytes that follow, and all of those
	 * must be present.
	 */
	private Pair2<byte[], Integer> readLength(byte[] bytes, int start) {
		int i = start;
		if (i >= bytes.length) {
			throw new IllegalArgumentException("truncated length");
		}
		byte firstOctet = bytes[i++];
		boolean definite = ((firstOctet & 0x80) >> 7) == 0;
		byte lengthCount = (byte)(firstOctet & 0x7f);
		if (definite) {
			return new Pair2<byte[], Integer>(new byte[]{lengthCount}, i);
		}
		if (lengthCount > bytes.length - i) {
			throw new IllegalArgumentException("truncated length");
		}
		byte[] value = new byte[lengthCount];
		for (int k = 0; k < lengthCount; k++) {
			value[k] = bytes[i++];
		}
		return new Pair2<byte[], Integer>(value, i);
	}

	/**
	 * Pads with leading zeros to a power-of-two byte count before ByteArrays.toLong, e.g. three
	 * length bytes become four.
	 */
	private long bytesToLength(byte[] lengthOctets) {
		int paddedLength = roundUpToPowerOfTwo(lengthOctets.length);
		int leadingZeros = paddedLength - lengthOctets.length;
		if (leadingZeros > 0) {
			byte[] orig = lengthOctets;
			lengthOctets = new byte[orig.length + leadingZeros];
			System.arraycopy(orig, 0, lengthOctets, leadingZeros, orig.length);
		}
		return ByteArrays.toLong(lengthOctets);
	}

	private Pair2<byte[], Integer> readValue(byte[] bytes, long length, int start) {
		int i = start;
		// Comparing against the remaining byte count keeps i + length from overflowing and makes
		// the int cast lossless.
		if (length < 0 || i > bytes.length || length > bytes.length - i) {
			throw new IllegalArgumentException("value length exceeds available data");
		}
		byte[] value = Arrays.copyOfRange(bytes, i, i + (int) length);
		i += length;
		return new Pair2<byte[], Integer>(value, i);
	}

	/**
	 * Unlike the read helpers, this returns the number of bytes the item used rather than the next
	 * index.
	 */
	private Pair2<Tlv, Integer> readTlv(byte[] bytes, int start) {
		int i = start;

		TagClass tagClass = parseClass(bytes[i]);
		Encoding encoding = parseContentType(bytes[i]);

		Pair2<byte[], Integer> tagBytes = readTag(bytes, i);
		i = tagBytes.getSecond();
		long tag = bytesToTagNumber(tagBytes.getFirst());

		Pair2<byte[], Integer> lengthBytes = readLength(bytes, i);
		i = lengthBytes.getSecond();
		long length = bytesToLength(lengthBytes.getFirst());

		Pair2<byte[], Integer> valueBytes = readValue(bytes, length, i);
		i = valueBytes.getSecond();
		byte[] value = valueBytes.getFirst();

		Tlv tlv = new Tlv(tagClass, encoding, tag, value);

		int consumed = i - start;

		return new Pair2<Tlv, Integer>(tlv, consumed);
	}

	/**
	 * A false first element marks the end of input, and the null item with zero count is not used.
	 */
	private Pair2<Boolean, Pair2<Tlv, Integer>> readTlvOrEnd(byte[] bytes, int start) {
		if (start >= bytes.length) {
			return new Pair2<Boolean, Pair2<Tlv, Integer>>(false, new Pair2<Tlv, Integer>(null, 0));
		}

		return new Pair2<Boolean, Pair2<Tlv, Integer>>(true, readTlv(bytes, start));
	}

	public byte[] encode(List<Tlv> tlvs) {
		List<byte[]> result = new ArrayList<byte[]>();
		for (int i = 0; i < tlvs.size(); i++) {
			result.add(encodeTlv(tlvs.get(i)));
		}
		return concat(result);
	}

	public List<Tlv> decode(byte[] blob) {
		return decodeTlvs(blob, 0, -1);
	}

	public List<Tlv> decodeFrom(byte[] blob, int i) {
		return decodeTlvs(blob, i, -1);
	}

	/**
	 * A limit of zero or less reads to the end of blob. A positive limit is checked before each
	 * read, so nothing past the last wanted item is parsed.
	 */
	public List<Tlv> decodeTlvs(byte[] blob, int i, int limit) {
		List<Tlv> tlvs = new ArrayList<Tlv>();
		Pair2<Boolean, Pair2<Tlv, Integer>> result;
		while (((limit <= 0) || limit != tlvs.size()) && (result = readTlvOrEnd(blob, i)).getFirst()) {
			int consumed = result.getSecond().getSecond();
			Tlv tlv = result.getSecond().getFirst();
			i += consumed;

			tlvs.add(tlv);
		}
		return tlvs;
	}
}
