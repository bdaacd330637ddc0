/*
 * Feeds okio Buffers to OkHttpExtKt.probablyUtf8 and checks which ones it takes for text.
 * Printable UTF-8 with Chinese characters, tabs and line breaks passes, and so does an empty
 * buffer, while a NUL, other control bytes or a cut-off code point fail.
 */
package cn.com.talletia.framework.data.extension;

import org.junit.Test;

import okio.Buffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Telling a text body from a binary one by its first code points. */
public class OkHttpExtTest {
    @Test
    public void textIsUtf8ControlBytesAndCutCodePointsAreNot() {
        Buffer text = new Buffer().writeUtf8("{\"area\":\"重庆\"}\r\n\t");
        assertTrue(OkHttpExtKt.probablyUtf8(text));
        // The check leaves the buffer unread, so the body can still be read out whole afterwards.
        assertEquals("{\"area\":\"重庆\"}\r\n\t", text.readUtf8());
        assertTrue(OkHttpExtKt.probablyUtf8(new Buffer()));
        assertFalse(OkHttpExtKt.probablyUtf8(new Buffer().write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'})));
        assertFalse(OkHttpExtKt.probablyUtf8(new Buffer().writeUtf8("ab").writeByte(0x00)));
        assertFalse(OkHttpExtKt.probablyUtf8(new Buffer().write(new byte[] {'a', (byte) 0xe9, (byte) 0x87})));
        // only the first 16 code points count
        assertTrue(OkHttpExtKt.probablyUtf8(new Buffer().writeUtf8("0123456789abcdef").writeByte(0x01)));
    }
}
