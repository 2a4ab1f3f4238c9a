/*
 * Stand-in for the native game library's Lossless.dll checks (the engine itself is not rebuilt):
 * validLossless checks the bytes for a Windows PE image that holds a DirectX shader container, and
 * losslessImported records that frame generation is now available.
 */
package org.selvevio.stubs;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.selvevio.GameFiles;

@Implements(GameFiles.class)
public class ShadowGameFiles {
    /**
     * Set once the game has been told of an imported Lossless.dll.
     */
    public static boolean frameGeneration;
    /**
     * "MZ" at 0, "PE\0\0" at the offset held little-endian at 0x3C, and the bytes "DXBC" anywhere.
     */
    @Implementation
    protected static boolean validLossless(byte[] bytes) {
        if (bytes == null || bytes.length < 0x40 || bytes[0] != 'M' || bytes[1] != 'Z') return false;
        int header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt(0x3C);
        if (header < 0 || header > bytes.length - 4 || !"PE\0\0".equals(new String(bytes, header, 4, StandardCharsets.ISO_8859_1))) return false;
        return new String(bytes, StandardCharsets.ISO_8859_1).contains("DXBC");
    }
    @Implementation
    protected static void losslessImported() {
        frameGeneration = true;
    }
}
