/*
 * Reads 16-bit samples in the device's native byte order; getInstance returns one shared,
 * stateless instance.
 */
package com.welvitor.homecare.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Byte-order helpers for 16-bit PCM samples.
 */
public class BytesTransUtil {
    private static final BytesTransUtil instance = new BytesTransUtil();

    public static BytesTransUtil getInstance() {
        return instance;
    }

    /** True on a big-endian CPU: samples are then packed high byte first. */
    public boolean testCPU() {
        return ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN;
    }

    /** The sample held in two bytes, in the CPU's byte order. */
    public short getShort(byte[] twoBytes) {
        // Only the first two bytes are read, and fewer than two throws; e.g. {0x01, 0x02} gives
        // 513 (0x0201) on a little-endian CPU and 258 (0x0102) on a big-endian one.
        return ByteBuffer.wrap(twoBytes, 0, 2).order(ByteOrder.nativeOrder()).getShort();
    }
}
