package c3;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import caldaza.app.R;

public class ImagePicker {
    public interface ImagePickerListener {
        void onPickerChoice(int choiceCode);
    }

    // album 100, camera 200, cancel 300
    public static void show(final Activity activity, final ImagePickerListener listener, final String title) {
        // Built on the UI thread so callers on other threads can use it. Back press or an outside
        // touch cancels, giving 300 like the Cancel button, so the listener hears one code.
        activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                .setTitle(title)
                .setItems(new String[]{activity.getString(R.string.picker_album), activity.getString(R.string.picker_camera)},
                        (dialog, which) -> listener.onPickerChoice(which == 0 ? 100 : 200))
                .setNegativeButton(R.string.picker_cancel, (dialog, which) -> listener.onPickerChoice(300))
                .setOnCancelListener(dialog -> listener.onPickerChoice(300))
                .show());
    }
}
