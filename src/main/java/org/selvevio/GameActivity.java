/*
 * Hosts the native game and gives it blocking Android UI services: a modal text prompt, a file
 * picker that imports Lossless.dll, and toasts. readKeyboard is called from a worker thread. It
 * posts dialog setup to the UI thread and waits on a per-call latch until the dialog closes or an
 * early exit releases it, then returns the typed UTF-8 bytes or null. The lifecycle callbacks keep
 * the paused flag and the single open dialog in step, and they dismiss the dialog so a waiting
 * caller is released. Import runs from the picker result to a background thread, then native
 * validation, the file write and native notification.
 */
package org.selvevio;

import android.app.AlertDialog;
import android.app.NativeActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

public class GameActivity extends NativeActivity {
    /**
     * Request code that links the picker launched in importLosslessDll to its result in
     * onActivityResult.
     */
    private static final int REQ_LOSSLESS = 4181;
    /**
     * Per-call handoff between the UI thread and the waiting caller; result stays null unless OK
     * is pressed, and the latch's happens-before edge makes a result written on the UI thread
     * visible to the caller.
     */
    private static final class Request {
        final CountDownLatch done = new CountDownLatch(1);
        byte[] result;
    }
    /**
     * The prompt currently shown, touched only on the UI thread; while it is set, another
     * readKeyboard call returns null at once.
     */
    private AlertDialog dialog;
    /**
     * Starts true so prompts are refused until the first onResume.
     */
    private boolean paused = true;
    private static native void imeMirrorNative(String text);
    /**
     * Null becomes empty, and any Throwable from the native side is swallowed so text-change and
     * dismiss callbacks never fail because of it.
     */
    private static void imeMirror(String text) {
        try {
            imeMirrorNative(text == null ? "" : text);
        } catch (Throwable ignored) {
        }
    }
    /**
     * Decodes bytes from native code as UTF-8, treating null as empty.
     */
    private static String text(byte[] value) {
        return value == null ? "" : new String(value, StandardCharsets.UTF_8);
    }
    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
    }
    @Override
    protected void onPause() {
        // Set before dismissing so a prompt posted after this point is refused rather than shown
        // on a paused activity.
        paused = true;
        // Dismissing fires the dialog's dismiss listener, which releases a blocked readKeyboard
        // caller with a null result.
        dismiss();
        super.onPause();
    }
    @Override
    protected void onDestroy() {
        paused = true;
        dismiss();
        super.onDestroy();
    }
    /**
     * Clears the field before dismissing, and ignores exceptions from dismissing a dialog whose
     * window may already be gone.
     */
    private void dismiss() {
        AlertDialog current = dialog;
        dialog = null;
        if (current != null) {
            try {
                current.dismiss();
            } catch (RuntimeException ignored) {
            }
        }
    }
    // Shows a text input dialog and blocks the calling (non-UI) thread until it is closed.
    public byte[] readKeyboard(byte[] rawTitle, byte[] rawMessage, byte[] rawHint, byte[] rawValue, int minLengthValue, int maxLengthValue) {
        // The dialog is built on the main thread, so blocking it here would deadlock; such calls
        // get null.
        if (Looper.myLooper() == Looper.getMainLooper()) return null;
        // Non-positive or oversized limits become 1000, so 0 or 5000 gives 1000 while 20 stays 20;
        // a negative minimum becomes 0, and a minimum of 30 with a maximum of 20 returns null
        // without a dialog.
        final int maxLength = maxLengthValue > 0 ? Math.min(maxLengthValue, 1000) : 1000;
        final int minLength = Math.max(0, minLengthValue);
        if (minLength > maxLength) return null;
        // A null or empty title falls back to a fixed default title.
        final String title = text(rawTitle).isEmpty() ? "输入文本" : text(rawTitle);
        final String message = text(rawMessage);
        final String hint = text(rawHint);
        final String value = text(rawValue);
        final Request request = new Request();
        runOnUiThread(() -> {
            // Refusing still counts down, so the caller returns null instead of waiting forever.
            if (paused || dialog != null || isFinishing() || isDestroyed()) {
                request.done.countDown();
                return;
            }
            try {
                final EditText field = new EditText(this);
                field.setSingleLine(true);
                field.setInputType(InputType.TYPE_CLASS_TEXT);
                field.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                // LengthFilter limits UTF-16 chars, not the UTF-8 bytes that are returned.
                field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
                field.setHint(hint);
                field.setTextSize(20f);
                field.setPadding(dp(16), dp(12), dp(16), dp(12));
                if (!value.isEmpty()) {
                    field.setText(value);
                    field.setSelection(field.length());
                }
                // Only OK writes result, and any other way of closing leaves it null; every close
                // reaches the dismiss listener, which releases the caller.
                final AlertDialog alert = new AlertDialog.Builder(this)
                        .setTitle(title)
                        .setMessage(message.isEmpty() ? null : message)
                        .setView(field)
                        .setPositiveButton(android.R.string.ok, (dialogInterface, which) -> request.result = field.getText().toString().getBytes(StandardCharsets.UTF_8))
                        .setNegativeButton(android.R.string.cancel, null)
                        .create();
                // The identity check keeps a newer dialog from being cleared, and the native
                // mirror is reset to empty on every close.
                alert.setOnDismissListener(dialogInterface -> {
                    if (dialog == alert) dialog = null;
                    imeMirror("");
                    request.done.countDown();
                });
                // Assigned before show so the dismiss listener and the lifecycle dismiss can find
                // it.
                dialog = alert;
                alert.show();
                // Window changes come after show; they pin the dialog to the top at full width,
                // dim what is behind it and keep the soft keyboard visible.
                Window window = alert.getWindow();
                if (window != null) {
                    window.setGravity(Gravity.TOP);
                    window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                    WindowManager.LayoutParams attributes = window.getAttributes();
                    attributes.dimAmount = 0.35f;
                    attributes.y = dp(12);
                    window.setAttributes(attributes);
                    window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                }
                field.requestFocus();
                // The 120 ms delay gives the dialog window time to take focus before the keyboard
                // is requested.
                field.postDelayed(() -> {
                    InputMethodManager input = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    if (input != null) input.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
                }, 120L);
                if (!value.isEmpty()) {
                    field.setSelection(field.length());
                }
                // Enables OK only once the text reaches minLength, so a minimum of 3 with "ab"
                // keeps it disabled; the null check covers a button that does not exist.
                Runnable check = () -> {
                    if (alert.getButton(AlertDialog.BUTTON_POSITIVE) != null) alert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(field.length() >= minLength);
                };
                check.run();
                field.addTextChangedListener(new TextWatcher() {
                    @Override public void beforeTextChanged(CharSequence sequence, int start, int count, int after) { }
                    @Override public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                        check.run();
                    }
                    @Override public void afterTextChanged(Editable editable) {
                        // Every edit is mirrored to native code as the full current text.
                        imeMirror(editable.toString());
                    }
                });
                // Sends the prefilled value so the native mirror starts in sync with the field.
                imeMirror(field.getText().toString());
                // The keyboard's Done key acts as OK when the text is long enough; otherwise the
                // event is consumed and nothing happens.
                field.setOnEditorActionListener((view, actionId, event) -> {
                    if (actionId != EditorInfo.IME_ACTION_DONE) return false;
                    if (field.length() >= minLength) alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                    return true;
                });
                field.requestFocus();
            } catch (RuntimeException ignored) {
                // Any failure while building drops the dialog and releases the caller, who then
                // gets null.
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }
                request.done.countDown();
            }
        });
        // The wait ignores interrupts until the latch opens, then restores the interrupt flag.
        boolean interrupted = false;
        while (true) {
            try {
                request.done.await();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) Thread.currentThread().interrupt();
        // Null means refused, cancelled or failed; otherwise it is the entered text, which may be
        // empty when minLength is 0.
        return request.result;
    }
    /**
     * Opens the system document picker for any file type; the chosen file comes back through
     * onActivityResult.
     */
    public void importLosslessDll() {
        runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) return;
            try {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                startActivityForResult(intent, REQ_LOSSLESS);
            } catch (RuntimeException ignored) {
                Toast.makeText(this, "无法打开文件选择器", Toast.LENGTH_SHORT).show();
            }
        });
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQ_LOSSLESS) {
            return;
        }
        if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        // Reading and validating a file may be slow, so it runs off the UI thread.
        new Thread(() -> importLosslessFrom(uri), "lossless-import").start();
    }
    /**
     * Files under 64 bytes are rejected before native validation; only a valid file is written
     * over any earlier copy in app-specific external storage, native code is told afterwards, and
     * every outcome is reported by toast.
     */
    private void importLosslessFrom(Uri uri) {
        try {
            byte[] bytes = readAll(uri);
            if (bytes == null || bytes.length < 64) {
                toast("文件读不到或太小");
                return;
            }
            if (!GameFiles.validLossless(bytes)) {
                toast("不是兼容的 Lossless.dll（需含 LSFG 着色器）");
                return;
            }
            File directory = getExternalFilesDir(null);
            if (directory == null) {
                toast("外部存储不可用");
                return;
            }
            File output = new File(directory, "Lossless.dll");
            try (FileOutputStream writer = new FileOutputStream(output)) {
                writer.write(bytes);
            }
            GameFiles.losslessImported();
            toast("Lossless.dll 已导入，帧生成可用");
        } catch (Exception e) {
            toast("导入失败：" + e.getMessage());
        }
    }
    /**
     * Reads the whole stream into memory in 64 KiB chunks, or returns null when the resolver gives
     * no stream.
     */
    private byte[] readAll(Uri uri) throws Exception {
        try (InputStream input = getContentResolver().openInputStream(uri)) {
            if (input == null) return null;
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[65536];
            int count;
            while ((count = input.read(buffer)) > 0) output.write(buffer, 0, count);
            return output.toByteArray();
        }
    }
    /**
     * Posts to the UI thread because it is called from the import thread.
     */
    private void toast(String message) {
        runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_LONG).show());
    }
    /**
     * Callable from any thread; null or empty messages are dropped, and nothing is shown once the
     * activity is finishing.
     */
    public void showHint(String message) {
        if (message == null || message.isEmpty()) return;
        runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) return;
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        });
    }
    /**
     * Converts dp to pixels with rounding, so 12 dp at density 2.75 gives 33 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
