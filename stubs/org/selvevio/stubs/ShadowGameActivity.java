/*
 * Stand-in for the native game library's side of GameActivity (the engine itself is not rebuilt):
 * imeMirrorNative keeps the text last mirrored to it.
 */
package org.selvevio.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.selvevio.GameActivity;

@Implements(GameActivity.class)
public class ShadowGameActivity extends ShadowNativeActivity {
    /**
     * The text last mirrored from the prompt; null until the first mirror.
     */
    public static String mirrored;
    @Implementation
    protected static void imeMirrorNative(String text) {
        mirrored = text;
    }
}
