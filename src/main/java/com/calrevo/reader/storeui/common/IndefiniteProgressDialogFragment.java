package com.calrevo.reader.storeui.common;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrevo.reader.R;

/**
 * IndefiniteProgressDialogFragment is the class used to implement an indefinite progress dialog
 * (i.e. a dialog which indefinitely indicates to the user that a potentially
 * long-running operation is progressing but which does so without indicating
 * an estimated percentage completion through the operation) in a minimal way using a
 * {@link ReaderDialogFragment}.  The dialog cannot be cancelled by the user.
 */
public class IndefiniteProgressDialogFragment extends ReaderDialogFragment {

    //-- Begin member variables -------------------------------------------------------------------

    /**
     * The title text of the progress dialog, or null if no title text is currently set.
     */
    private String mTitle = null;

    /**
     * The optional note text of the progress dialog, or null if no optional note text is
     * currently set.
     */
    private String mOptionalNote = null;

    //-- End member variables ---------------------------------------------------------------------

    //-- Begin helper fields ----------------------------------------------------------------------

    /**
     * The TextView displaying the main title text of the progress dialog.  This value is null
     * until the {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)} method is called for
     * the first time.
     */
    private TextView mTitleTextView = null;

    /**
     * The TextView displaying the optional note text of the progress dialog.  This value is null
     * until the {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)} method is called for
     * the first time.
     */
    private TextView mOptionalNoteTextView = null;

    //-- End helper fields ------------------------------------------------------------------------

    /**
     * Default empty constructor for IndefiniteProgressDialogFragment
     */
    public IndefiniteProgressDialogFragment() {
        super();
    }

    /**
     * Requires the parent view from super to contain reader_dialog_container_layout, and the
     * progress layout is appended to it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is rebuilt on every call, so the text views below are replaced each time and
        // the stored texts are reapplied.
        View parentView = super.onCreateView(inflater, container, savedInstanceState);

        // Setup the progress dialog layout
        View indefiniteProgressView = inflater.inflate(R.layout.indefinite_progress_dialog_view,
                container, false);
        mTitleTextView = (TextView)indefiniteProgressView.findViewById(R.id
                .indefinite_progress_dialog_title_text);
        mOptionalNoteTextView = (TextView)indefiniteProgressView.findViewById(R.id
                .indefinite_progress_dialog_optional_note_text);

        // Applies a title or note set before the view existed; setTitle and setOptionalNote only
        // store the value until then.
        updateTextView();

        LinearLayout linearLayout = (LinearLayout)parentView.findViewById(R.id
                .reader_dialog_container_layout);
        linearLayout.addView(indefiniteProgressView);

        // getDialog() may return null, and in that case none of the cancel settings below are
        // applied.
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            // Consume the back key so that it does not dismiss the dialog
            dialog.setOnKeyListener(new Dialog.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Returning true swallows both the down and up events of the back key. All
                    // other keys pass through to the default handling.
                    return keyCode == KeyEvent.KEYCODE_BACK;
                }
            });
        }

        return parentView;
    }

    /**
     * Changes the progress dialog's title text to the specified title text.
     *
     * @param title the new title text to display in the progress dialog.
     */
    public void setTitle(String title) {
        // A null title is stored but leaves the displayed text unchanged.
        mTitle = title;

        updateTextView();
    }

    /**
     * Changes the progress dialog's optional note below the title text to display the specified
     * optional note text.
     * <p>
     * If the specified note is null, the text currently displayed in the optional note view is
     * left unchanged.
     *
     * @param note the new note text to display for the optional note in the progress dialog.
     */
    public void setOptionalNote(String note) {
        mOptionalNote = note;

        updateTextView();
    }

    /**
     * Updates the progress dialog's main title and optional note text views with the current
     * non-null values of the {@link #mTitle} and {@link #mOptionalNote} fields.
     * <p>
     * Does nothing for a text view that has not been created yet (i.e. before
     * {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)} has been called).
     */
    private void updateTextView() {
        // Set new title of progress dialog
        if (mTitleTextView != null) {
            // A null value never clears a view, so text that has been shown stays until it is
            // replaced with non-null text.
            if (mTitle != null) {
                mTitleTextView.setText(mTitle);
            }
        }

        // Set new note of progress dialog
        if (mOptionalNoteTextView != null) {
            if (mOptionalNote != null) {
                mOptionalNoteTextView.setText(mOptionalNote);
            }
        }
    }
}
