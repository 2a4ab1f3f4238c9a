/*
 * Drives GameActivity's Lossless.dll import through a picked file, and checks its hint toasts.
 * pick() writes bytes to a temporary file, starts the import, and answers the picker's intent with
 * a result naming that file. Each test then waits for the expected toast and checks two things:
 * whether the bytes landed as Lossless.dll in the external files directory, and whether
 * ShadowGameFiles.frameGeneration was set.
 */
package org.selvevio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.selvevio.stubs.ShadowGameFiles;

@RunWith(RobolectricTestRunner.class)
public class ImportAndHintTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private GameActivity activity;
    private File imported;
    @Before
    public void start() {
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        imported = new File(activity.getExternalFilesDir(null), "Lossless.dll");
        // frameGeneration is static and outlives a single test in the same JVM, so it is cleared
        // before each one.
        ShadowGameFiles.frameGeneration = false;
    }
    /**
     * A 128-byte PE image with the given text at 0x50.
     */
    private static byte[] dll(String shader) {
        // 0x3C holds the little-endian offset of the PE signature, set to 0x40 here. validLossless
        // looks for "PE\0\0" at that offset, so the signature goes at 0x40 and the shader text at
        // 0x50, all within the 128 bytes.
        ByteBuffer dll = ByteBuffer.allocate(128).order(ByteOrder.LITTLE_ENDIAN).putInt(0x3C, 0x40);
        return dll.put(0, "MZ".getBytes()).put(0x40, "PE\0\0".getBytes()).put(0x50, shader.getBytes()).array();
    }
    /**
     * Opens the picker, hands back a file holding the bytes, and returns the picker's intent.
     */
    private Intent pick(int resultCode, byte[] bytes) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), bytes);
        activity.importLosslessDll();
        Intent picker = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(picker, resultCode, new Intent().setData(Uri.fromFile(file)));
        return picker;
    }
    private static void toastShown(int count, String text) throws InterruptedException {
        Host.idleUntil(() -> ShadowToast.shownToastCount() == count);
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }
    @Test
    public void validDllIsWrittenAndTheGameTold() throws Exception {
        byte[] bytes = dll("DXBC");
        Intent picker = pick(Activity.RESULT_OK, bytes);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("*/*", picker.getType());
        toastShown(1, "Lossless.dll 已导入，帧生成可用");
        assertArrayEquals(bytes, Files.readAllBytes(imported.toPath()));
        assertTrue(ShadowGameFiles.frameGeneration);
    }
    @Test
    public void cancelledShortAndIncompatibleFilesImportNothing() throws Exception {
        pick(Activity.RESULT_CANCELED, dll("DXBC"));
        // 63 bytes is one short of 0x40, the smallest image validLossless accepts. The expected
        // toast count of 1 also shows that the cancelled pick before it toasted nothing.
        pick(Activity.RESULT_OK, new byte[63]);
        toastShown(1, "文件读不到或太小");
        // A well-formed MZ/PE image without "DXBC" passes both header checks but fails the shader
        // search.
        pick(Activity.RESULT_OK, dll("none"));
        toastShown(2, "不是兼容的 Lossless.dll（需含 LSFG 着色器）");
        // Neither a refused file nor a cancelled pick may leave a file behind or tell the game
        // that frame generation is available.
        assertFalse(imported.exists());
        assertFalse(ShadowGameFiles.frameGeneration);
    }
    @Test
    public void hintShowsAsToastUnlessEmpty() {
        activity.showHint("hint");
        activity.showHint("");
        // Only the non-empty hint produced a toast.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("hint", ShadowToast.getTextOfLatestToast());
    }
}
