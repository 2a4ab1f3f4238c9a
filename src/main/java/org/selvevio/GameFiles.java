/*
 * Native checks and notifications for importing the Lossless.dll file.
 */
package org.selvevio;

public final class GameFiles {
    private GameFiles() {}
    public static native boolean validLossless(byte[] bytes);
    public static native void losslessImported();
}
