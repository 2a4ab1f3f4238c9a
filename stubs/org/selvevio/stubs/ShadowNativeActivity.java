/*
 * Stand-in for NativeActivity's native loading, for the Robolectric host. The real onCreate casts
 * the class loader to dalvik's BaseDexClassLoader and loads the native game library, which a JVM
 * cannot do; this one runs Activity.onCreate alone and loads nothing.
 */
package org.selvevio.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
    @RealObject
    private NativeActivity activity;
    @Implementation
    protected void onCreate(Bundle savedInstanceState) {
        reflector(ActivityOnCreate.class, activity).onCreate(savedInstanceState);
    }
    /**
     * Reaches Activity's own onCreate past NativeActivity's.
     */
    @ForType(Activity.class)
    interface ActivityOnCreate {
        @Direct
        void onCreate(Bundle savedInstanceState);
    }
}
