/*
 * A non-cancelable progress dialog whose single line of text cycles through four growing-dot
 * strings once per second. onCreateView adds a TextSwitcher to the container layout of the
 * ReaderDialogFragment view, shows the last string and posts a Runnable on a Handler. The Runnable
 * advances the index and reposts itself, and onDismiss removes it so the loop stops with the
 * dialog.
 */
package com.calrevo.reader.storeui.common;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.ViewSwitcher;

import com.calrevo.reader.R;

public class DownloadingCatalogPopupView extends ReaderDialogFragment {
    private View mParentView;
    private TextSwitcher mTextSwitcher;

    /**
     * All four strings have the same length; the index below cycles through 0 to 3.
     */
    String[] mTextToShow = {"Downloading Catalog   ", "Downloading Catalog.  ", "Downloading Catalog.. ", "Downloading Catalog..."};
    private int mTextCount = mTextToShow.length;
    /**
     * Starts at -1 so that the first update shows index 0.
     */
    private int  mCurrentIndex= -1;

    /**
     * A Handler built with no arguments is bound to the Looper of the thread that constructs the
     * fragment, so the Runnable runs on that thread.
     */
    private Handler mHandler = new Handler();

    // Cycles the text once per second.
    Runnable r = new Runnable() {
        @Override
        public void run() {
            try {
                updateTextSwitcherText();
            } finally {
                // Reposting in finally keeps the cycle going even if an update throws; the loop
                // stops only through removeCallbacks in onDismiss.
                mHandler.postDelayed(this, 1000L);
            }
        }
    };

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mParentView = super.onCreateView(inflater, container, savedInstanceState);

        LinearLayout linearLayout = (LinearLayout)mParentView.findViewById(R.id.reader_dialog_container_layout);
        linearLayout.setBackgroundResource(R.drawable.popup_right_purple);

        mTextSwitcher = new TextSwitcher(mParentView.getContext());
        int padding = getActivity().getResources().getDimensionPixelSize(R.dimen.downloading_catalog_dialog_padding);
        mTextSwitcher.setPadding(padding, padding, padding, padding);

        // The switcher calls this factory to create its two TextViews and alternates between them
        // on each setText.
        mTextSwitcher.setFactory(new ViewSwitcher.ViewFactory() {

            public View makeView() {
                // Create a new TextView
                View  view =  inflater.inflate(R.layout.downloading_catalog_text_view, mTextSwitcher, false);
                return view;
            }
        });

        // Shows the full "..." string first; one second later the index moves from -1 to 0, giving
        // the sequence 3, 0, 1, 2, 3, 0 and so on.
        mTextSwitcher.setText(mTextToShow[3]);
		mHandler.postDelayed(r, 1000L);

        linearLayout.addView(mTextSwitcher);

        // Set the popup to not be cancelable - i.e. prevent the user from accidentally hitting the back button and hiding it.
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                    // Disable the back button press for this dialog.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        // Returning true consumes the back key, so the dialog's default handling
                        // never sees it.
                        return true;
                    }
                    return false;
                }
            });
        }

        return mParentView;
	}

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (mHandler != null) {
            // Stops the repeating Runnable, which would otherwise keep reposting itself after the
            // dialog is gone.
            mHandler.removeCallbacks(r);
        }
        super.onDismiss(dialog);
    }

    private void updateTextSwitcherText() {
        mCurrentIndex++;
        // Example: from index 3 the increment gives 4, which equals mTextCount, so the index wraps
        // to 0.
        if(mCurrentIndex == mTextCount) {
            mCurrentIndex = 0;
        }
        mTextSwitcher.setText(mTextToShow[mCurrentIndex]);
    }
}
