/*
 * Computes a reflected, table-driven 16-bit CRC over a whole byte array and returns it as two
 * bytes, low byte first.
 */
package com.oblevex.justinmobile.obscured;

import java.nio.ByteBuffer;

public class Crc16 {
  private static int polynomial = 0x8408;

  private static int seed = 0x0000;

  public static byte[] crc16(byte[] data) {
    int[] table = createTable(polynomial);
    return compute(table, seed, data, 0, data.length);
  }

  /**
   * Each entry is its index shifted right eight times, XORing in the polynomial whenever a 1 bit
   * drops out.
   */
  private static int[] createTable(int polynomial) {
    int[] table = new int[256];
    for (int i = 0; i < 256; i++) {
      int value = i;
      for (int j = 0; j < 8; j++) {
        if ((value & 1) == 1) {
          value = ((value >>> 1 & 0xffff) ^ (polynomial & 0xFFFF)) & 0xffff;
        } else {
          value = (((value & 0xffff) >>> 1) & 0xffff);
        }
      }
      table[i] = value;
    }
    return table;
  }

  private static byte[] compute(int[] table, int seed, byte[] buffer, int start, int length) {
    // Seed 0 starts the register at 0xFFFF; after the closing XOR, a register value of 0x1234 is
    // output as {0x34, 0x12}.
    int crc = ~ seed & 0xffff;
    for (byte b : buffer) {
      crc = ((crc & 0xffff) >>> 8 & 0xffff ^ (table[(crc & 0xff ^ (b & 0xff))] & 0xffff)) & 0xffff;
    }
    ByteBuffer crc16 = ByteBuffer.allocate(2);
    crc = crc ^ 0xFFFF;
    crc16.put((byte)((crc) & 0xff));
    crc16.put((byte)((crc >>> 8) & 0xff));
    return crc16.array();
  }
}
