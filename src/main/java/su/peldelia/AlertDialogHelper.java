/*
 * Builds and shows a non-cancelable AlertDialog from entries in the Bundle given at construction:
 * title, message, list items, an optional text field and OK/Cancel buttons. show reads the Bundle
 * once and wires each item or button click to a private handler. Each handler reports through the
 * single ResultListener with the stored request code, a result code and, for OK, any typed text. A
 * button appears only when its code in the Bundle is zero or more.
 */
package su.peldelia;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

public class AlertDialogHelper {
    /**
     * Receives the request code from the Bundle, the code chosen by the click, and either the
     * typed text or an empty string.
     */
    public interface ResultListener {
        void onResult(int requestCode, int output, String message);
    }
    private static final String TITLE = "AlertDialogHelper.Title";
    private static final String MESSAGE = "AlertDialogHelper.Message";
    private static final String REQUEST_CODE = "AlertDialogHelper.RequestCode";
    private static final String ITEMS = "AlertDialogHelper.ITEMS";
    private static final String ITEMS_CODE = "AlertDialogHelper.ITEMS_CODE";
    private static final String ARG_TEXT_INPUT = "AlertDialogHelper.ARG_TEXT_INPUT ";
    private static final String ARG_OK_CODE = "AlertDialogHelper.ARG_OK_CODE    ";
    private static final String ARG_CANCEL_CODE = "AlertDialogHelper.ARG_CANCEL_CODE";
    private final ResultListener listener;
    private final Bundle arguments;
    AlertDialogHelper(ResultListener listener, Bundle arguments) {
        this.listener = listener;
        this.arguments = arguments;
    }
    /**
     * Maps the clicked list position to a result code through the parallel int array, so
     * ITEMS_CODE needs an entry for every position of ITEMS; with codes {10, 20}, tapping the
     * second item reports 20.
     */
    private void onItemSelected(int requestCode, DialogInterface dialog, int which) {
        int[] items = arguments.getIntArray(ITEMS_CODE);
        listener.onResult(requestCode, items[which], "");
    }
    private void onConfirmClicked(EditText txtInput, int requestCode, int okCode, DialogInterface dialog, int which) {
        String txt = txtInput == null ? "" : txtInput.getText().toString();
        listener.onResult(requestCode, okCode, txt);
    }
    private void onCancelClicked(int requestCode, int cancelCode, DialogInterface dialog, int which) {
        listener.onResult(requestCode, cancelCode, "");
    }

    public void show(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        String title = arguments.getString(AlertDialogHelper.TITLE);
        if(title != null) {
            builder.setTitle(title);
        }
        String message = arguments.getString(AlertDialogHelper.MESSAGE);
        if(message != null) {
            builder.setMessage(message);
        }
        int requestCode = arguments.getInt(REQUEST_CODE);

        CharSequence[] items = arguments.getCharSequenceArray(ITEMS);
        if(items != null) {
            builder.setItems(items, (dialog, which) -> onItemSelected(requestCode, dialog, which));
        }
        // Back presses and outside touches do not dismiss the dialog, so the listener is reached
        // only through an item or a button.
        builder.setCancelable(false);

        EditText txtInput = null;
        boolean textInput = arguments.getBoolean(ARG_TEXT_INPUT, false);
        if(textInput) {
            txtInput = new EditText(context);
            builder.setView(txtInput);
        }

        // An absent key gives -1, and any negative code leaves the button out.
        int okCode = arguments.getInt(ARG_OK_CODE, -1);
        if(okCode >= 0) {
            // The lambda needs an effectively final variable, and txtInput is reassigned above, so
            // it is copied here.
            final EditText finalTxtInput = txtInput;
            builder.setPositiveButton("OK", (dialog, which) -> onConfirmClicked(finalTxtInput, requestCode, okCode, dialog, which));
        }

        int cancelCode = arguments.getInt(ARG_CANCEL_CODE, -1);
        if(cancelCode >= 0) {
            builder.setNegativeButton("Cancel", (dialog, which) -> onCancelClicked(requestCode, cancelCode, dialog, which));
        }
        builder.show();
    }
}
