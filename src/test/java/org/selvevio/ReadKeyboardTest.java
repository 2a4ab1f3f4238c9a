/*
 * Exercises GameActivity.readKeyboard the way the native game calls it: from a worker thread via
 * Host, while the test plays the UI thread by idling the main looper. The tests cover the dialog's
 * texts, an OK button that is enabled only from minLength, mirroring of each edit to
 * imeMirrorNative, and UTF-8 bytes returned on OK or the Done key. They also cover null results
 * for bad arguments, for a second prompt opened while one is showing, and for cancel and pause.
 */
package org.selvevio;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import java.util.concurrent.FutureTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.selvevio.stubs.ShadowGameActivity;

@RunWith(RobolectricTestRunner.class)
public class ReadKeyboardTest {
    private ActivityController<GameActivity> controller;
    private GameActivity activity;
    @Before
    public void start() {
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        activity = controller.get();
    }
    private static AlertDialog shown() throws InterruptedException {
        Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }
    private static byte[] result(FutureTask<byte[]> call) throws Exception {
        Host.idleUntil(call::isDone);
        return call.get();
    }
    @Test
    public void promptShowsItsTextsMirrorsEditsAndReturnsUtf8OnOk() throws Exception {
        // The initial text "ab" has two characters, below minLength 3, so OK starts disabled;
        // appending one character reaches 3 and enables it.
        FutureTask<byte[]> call = Host.readKeyboard(activity, "Name", "ab", 3, 10);
        AlertDialog dialog = shown();
        assertEquals("Name", shadowOf(dialog).getTitle().toString());
        assertEquals("message", shadowOf(dialog).getMessage().toString());
        EditText field = (EditText) shadowOf(dialog).getView();
        assertEquals("hint", field.getHint().toString());
        assertEquals("ab", field.getText().toString());
        Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        assertFalse(ok.isEnabled());
        assertEquals("ab", ShadowGameActivity.mirrored);
        field.append("é");
        assertTrue(ok.isEnabled());
        assertEquals("abé", ShadowGameActivity.mirrored);
        ok.performClick();
        // "é" takes two bytes in UTF-8, so the result is four bytes rather than three. After OK,
        // the mirror is reset to the empty string.
        assertArrayEquals("abé".getBytes(UTF_8), result(call));
        assertEquals("", ShadowGameActivity.mirrored);
    }
    @Test
    public void refusalsAndCancelReturnNull() throws Exception {
        // Null texts are refused at once on the calling thread, with no wait for the UI.
        assertNull(activity.readKeyboard(null, null, null, null, 0, 10));
        // minLength 30 above maxLength 20 is refused before any dialog is built.
        assertNull(result(Host.readKeyboard(activity, "Name", "", 30, 20)));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        FutureTask<byte[]> first = Host.readKeyboard(activity, "Name", "", 0, 10);
        AlertDialog dialog = shown();
        // While one prompt is open, a second call returns null and leaves the first dialog
        // showing.
        assertNull(result(Host.readKeyboard(activity, "Other", "", 0, 10)));
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertNull(result(first));
    }
    @Test
    public void onPauseReleasesAnOpenPromptWithNull() throws Exception {
        FutureTask<byte[]> call = Host.readKeyboard(activity, "Name", "abc", 0, 10);
        shown();
        // Pausing the activity answers the pending call with null, even though its dialog was
        // never dismissed by the user.
        controller.pause();
        assertNull(result(call));
    }
    @Test
    public void doneKeyActsAsOkFromMinLengthAndEmptyTitleGetsDefault() throws Exception {
        FutureTask<byte[]> call = Host.readKeyboard(activity, "", "ab", 3, 10);
        AlertDialog dialog = shown();
        // An empty title is replaced by a default title.
        assertEquals("输入文本", shadowOf(dialog).getTitle().toString());
        EditText field = (EditText) shadowOf(dialog).getView();
        // Done with 2 of the 3 required characters is ignored: after idling, the dialog still
        // shows and the call is still pending.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());
        assertFalse(call.isDone());
        // With "abc" the length reaches 3, so Done now completes the call the same way OK does.
        field.append("c");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertArrayEquals("abc".getBytes(UTF_8), result(call));
    }
}
