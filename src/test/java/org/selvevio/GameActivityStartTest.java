/*
 * Checks that the package's launcher intent resolves to GameActivity, and that a keyboard prompt
 * requested after create and start but before the first resume comes back null instead of
 * blocking. Host makes the call from a worker thread, and the activity is resumed only after that
 * call has finished.
 */
package org.selvevio;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GameActivityStartTest {
    @Test
    public void launcherEntryStartsGameActivityAndPromptsWaitForFirstResume() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("org.selvevio");
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).create().start();
        FutureTask<byte[]> early = Host.readKeyboard((GameActivity) controller.get(), "title", "", 0, 10);
        // Idling the main looper lets any posted work run; the future has to complete with no
        // input given to any dialog.
        Host.idleUntil(early::isDone);
        assertNull(early.get());
        Activity activity = controller.resume().get();
        assertTrue(activity instanceof GameActivity);
        assertTrue(activity.isResumed());
    }
}
