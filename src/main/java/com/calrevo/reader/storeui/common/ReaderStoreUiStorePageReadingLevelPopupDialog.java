/*
 * A dialog fragment that shows four toggle buttons, one per reading level, next to a reference
 * view, and sends the chosen set to the back end as the store's reading-level filter. On creation
 * it reads the current filter from the back end to set the toggles, and each click builds the new
 * set from the toggles' states. Writes are serialised: while one is in flight, further changes
 * wait in a single queued slot, where the latest set wins. setRefView must be called before
 * showing, because placement, dismissal and every write go through that view and its context,
 * which must be the store's main activity.
 */
package com.calrevo.reader.storeui.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.calrevo.reader.R;

import java.util.ArrayList;
import java.util.List;

public class ReaderStoreUiStorePageReadingLevelPopupDialog extends ReaderDialogFragment {
    private View mRefView;
    /**
     * Built in onCreateView in level order 1 to 4; the click handlers and the back-end callbacks
     * all iterate this array.
     */
    private ReadingLevelSettingHelperClass[] mReadingLevels;
    /**
     * Holds only the latest set clicked while a write is pending, and is null when nothing is
     * waiting.
     */
    private List<ReaderStoreUiBackEndDataType.ReadingLevel> mQueueReadingLevelFilter = null;
    /**
     * True from the start of a write until its callback finds no queued set.
     */
    private boolean mIsSettingReadingLevelFilter = false;

    public ReaderStoreUiStorePageReadingLevelPopupDialog() {
    }

    public void setRefView(View view) {
        mRefView = view;
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Sets the window's enter and exit animation style.
        dialog.getWindow().getAttributes().windowAnimations = R.style.MyAnimation_WindowFromRight;
        return dialog;
    }

    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parentView = super.onCreateView(inflater, container, savedInstanceState);
        LinearLayout linearLayout = (LinearLayout) parentView.findViewById(R.id.reader_dialog_container_layout);
        // Tapping outside dismisses the dialog, which runs onDismiss and clears the activity's
        // popup flag.
        this.getDialog().setCanceledOnTouchOutside(true);

        View popupView = inflater.inflate(R.layout.store_categories_popup, container, false);
        LinearLayout popup_layout = (LinearLayout) popupView.findViewById(R.id.store_category_popup_layout);
        ReaderStoreUiStorePageVerticalScrollView view = (ReaderStoreUiStorePageVerticalScrollView) popupView.findViewById(R.id.store_category_popup_scrollview);

        ReadingLevelSettingHelperClass readingLevel1 = new ReadingLevelSettingHelperClass();
        readingLevel1.mButton.setTextOn("Reading Level 1");
        readingLevel1.mButton.setTextOff("Reading Level 1");
        readingLevel1.mButton.setBackgroundResource(R.drawable.store_page_pop_button_red);
        readingLevel1.mReadingLevel =  ReaderStoreUiBackEndDataType.ReadingLevel.READING_LEVEL_1;

        ReadingLevelSettingHelperClass readingLevel2 = new ReadingLevelSettingHelperClass();
        readingLevel2.mButton.setTextOn("Reading Level 2");
        readingLevel2.mButton.setTextOff("Reading Level 2");
        readingLevel2.mButton.setBackgroundResource(R.drawable.store_page_pop_button_green);
        readingLevel2.mReadingLevel =  ReaderStoreUiBackEndDataType.ReadingLevel.READING_LEVEL_2;

        ReadingLevelSettingHelperClass readingLevel3 = new ReadingLevelSettingHelperClass();
        readingLevel3.mButton.setTextOn("Reading Level 3");
        readingLevel3.mButton.setTextOff("Reading Level 3");
        readingLevel3.mButton.setBackgroundResource(R.drawable.store_page_pop_button_purple);
        readingLevel3.mReadingLevel =  ReaderStoreUiBackEndDataType.ReadingLevel.READING_LEVEL_3;

        ReadingLevelSettingHelperClass readingLevel4 = new ReadingLevelSettingHelperClass();
        readingLevel4.mButton.setTextOn("Reading Level 4");
        readingLevel4.mButton.setTextOff("Reading Level 4");
        readingLevel4.mButton.setBackgroundResource(R.drawable.store_page_pop_button_yellow);
        readingLevel4.mReadingLevel =  ReaderStoreUiBackEndDataType.ReadingLevel.READING_LEVEL_4;

        this.mReadingLevels = new ReadingLevelSettingHelperClass[] {
            readingLevel1, readingLevel2, readingLevel3, readingLevel4
        };

        // Each handler captures its own helper, so a click passes the toggled level to
        // onToggleReadingLevel.
        for(int i = 0; i < mReadingLevels.length; i++) {
            final ReadingLevelSettingHelperClass readingLevelSettingHelper = mReadingLevels[i];
            readingLevelSettingHelper.mButton.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View v) {
                         ReaderStoreUiStorePageReadingLevelPopupDialog.this.onToggleReadingLevel(readingLevelSettingHelper);
                     }
                 }
            );
            popup_layout.addView(readingLevelSettingHelper.mbuttonView);
        }

        ReaderStoreUiMainActivity activity = (ReaderStoreUiMainActivity)this.getActivity();
        // The callback overwrites both the toggle states and mChecked with the back end's current
        // filter; the toggles stay unchecked until it arrives.
        activity.getReaderStoreUiBackEnd().getReadingLevelFilter(new ReaderStoreUiBackEnd.GetReadingLevelFilterResultCallback() {
            public void call(UnityInteropError error, List<ReaderStoreUiBackEndDataType.ReadingLevel> readingLevelFilter) {
                for (ReadingLevelSettingHelperClass readingLevelSettingHelper : ReaderStoreUiStorePageReadingLevelPopupDialog.this.mReadingLevels) {
                    if(readingLevelFilter.contains(readingLevelSettingHelper.mReadingLevel)) {
                        readingLevelSettingHelper.mButton.setChecked(true);
                        readingLevelSettingHelper.mChecked = true;
                    } else {
                        readingLevelSettingHelper.mButton.setChecked(false);
                        readingLevelSettingHelper.mChecked = false;
                    }
                }

            }
        }, true);
        WindowManager wm = (WindowManager)this.getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics deviceDisplayMetrics = new DisplayMetrics();
        display.getMetrics(deviceDisplayMetrics);
        // Measuring with unspecified sizes gives the popup's natural width, which is used to
        // centre it horizontally on the anchor.
        popupView.measure(0, 0);
        int[] location = new int[2];
        this.mRefView.getLocationOnScreen(location);
        // An anchor sitting above the top bar height plus the header button margin is treated as
        // if it were at that line, so the popup does not open over the top bar.
        int topOffset = this.getActivity().getResources().getDimensionPixelSize(R.dimen.topbar_h)+ this.getActivity().getResources().getDimensionPixelSize(R.dimen.header_bar_btn_marginTop);
        if(location[1] < topOffset) {
            location[1] = topOffset;
        }

        WindowManager.LayoutParams layoutParam = this.getDialog().getWindow().getAttributes();
        // The offsets are measured from the screen centre. For example, with a 1080-pixel-wide
        // screen, an anchor at x 900 and a 400-pixel-wide popup, x = -540 + 900 - 200 = 160. y is
        // built the same way from the anchor's top plus half its height.
        layoutParam.x = -deviceDisplayMetrics.widthPixels / 2 + location[0] - popupView.getMeasuredWidth() / 2;
        layoutParam.y = -deviceDisplayMetrics.heightPixels / 2 + location[1] + this.mRefView.getHeight() / 2;
        this.getDialog().getWindow().setAttributes(layoutParam);
        linearLayout.addView(popupView);
        return parentView;
    }

    /**
     * Clears the activity's popup flag before the fragment's own dismissal handling runs.
     */
    public void onDismiss(DialogInterface dialog) {
        ((ReaderStoreUiMainActivity)this.mRefView.getContext()).setIsPopupEnabled(false);
        super.onDismiss(dialog);
    }

    /**
     * ToggleButton flips its checked state before it calls the click listener, so the loop reads
     * the set as it stands after this click. For example, with levels 1 and 3 on, a click on 3
     * yields [1]. If a write is pending, [1] is queued and replaces any set queued earlier.
     */
    private void onToggleReadingLevel(ReaderStoreUiStorePageReadingLevelPopupDialog.ReadingLevelSettingHelperClass readingLevelSettingHelper) {
        Log.d("ReaderStoreUiStorePageCategoryPopupDialog", "onToggleReadingLevel");
        final List<ReaderStoreUiBackEndDataType.ReadingLevel> readingLevelFilter = new ArrayList<ReaderStoreUiBackEndDataType.ReadingLevel>();

        ReaderStoreUiStorePageReadingLevelPopupDialog.ReadingLevelSettingHelperClass[] readingLevels = this.mReadingLevels;
        int count = readingLevels.length;

        for(int i = 0; i < count; ++i) {
            ReaderStoreUiStorePageReadingLevelPopupDialog.ReadingLevelSettingHelperClass readingLevel = readingLevels[i];
            if(readingLevel.mButton.isChecked()) {
                readingLevelFilter.add(readingLevel.mReadingLevel);
            }
        }

        // At least one level must stay selected.
        if(readingLevelFilter.size() == 0) {
            // Re-checking the clicked button undoes the click that emptied the set, and nothing is
            // sent.
            readingLevelSettingHelper.mButton.setChecked(true);
        } else if(this.mIsSettingReadingLevelFilter) {
            this.mQueueReadingLevelFilter = readingLevelFilter;
        } else {
            // The flag is set before the call, so clicks that arrive before the callback are
            // queued rather than sent in parallel.
            this.mIsSettingReadingLevelFilter = true;
            this.setReadingLevelFilter(readingLevelFilter);
        }
    }

    void setReadingLevelFilter(final List<ReaderStoreUiBackEndDataType.ReadingLevel> readingLevelFilter) {
        ReaderStoreUiMainActivity activity = (ReaderStoreUiMainActivity)this.mRefView.getContext();
        activity.getReaderStoreUiBackEnd().setReadingLevelFilter(readingLevelFilter, new ReaderStoreUiBackEnd.OperationResultCallback() {
            public void call(UnityInteropError error) {
                // On an error the toggles keep the states the user clicked, and they are not
                // synced back.
                if(error != null) {
                    Log.d("ReaderStoreUiStorePageCategoryPopupDialog", "faild to set reading level filter");
                } else {
                    // On success the toggles and mChecked are synced to the set just sent.
                    for (ReadingLevelSettingHelperClass readingLevelSettingHelper : ReaderStoreUiStorePageReadingLevelPopupDialog.this.mReadingLevels) {
                        if(readingLevelFilter.contains(readingLevelSettingHelper.mReadingLevel)) {
                            readingLevelSettingHelper.mButton.setChecked(true);
                            readingLevelSettingHelper.mChecked = true;
                        } else {
                            readingLevelSettingHelper.mButton.setChecked(false);
                            readingLevelSettingHelper.mChecked = false;
                        }
                    }
                }

                // Keeps the busy flag set while a queued filter is sent, and clears it otherwise,
                // so a new click can start or queue another request.
                if(ReaderStoreUiStorePageReadingLevelPopupDialog.this.mQueueReadingLevelFilter != null) {
                    List<ReaderStoreUiBackEndDataType.ReadingLevel> queuedFilter = ReaderStoreUiStorePageReadingLevelPopupDialog.this.mQueueReadingLevelFilter;
                    ReaderStoreUiStorePageReadingLevelPopupDialog.this.mQueueReadingLevelFilter = null;
                    ReaderStoreUiStorePageReadingLevelPopupDialog.this.setReadingLevelFilter(queuedFilter);
                } else {
                    ReaderStoreUiStorePageReadingLevelPopupDialog.this.mIsSettingReadingLevelFilter = false;
                }

            }
        }, true);
    }

    private class ReadingLevelSettingHelperClass {
        public ToggleButton mButton;
        public View mbuttonView;
        public ReaderStoreUiBackEndDataType.ReadingLevel mReadingLevel;
        public boolean mChecked;

        /**
         * Inflates with no parent through the activity, so the fragment must already be attached;
         * mChecked starts false.
         */
        public ReadingLevelSettingHelperClass() {
            this.mbuttonView = LayoutInflater.from(ReaderStoreUiStorePageReadingLevelPopupDialog.this.getActivity()).inflate(R.layout.store_page_popup_button, null);
            this.mButton = (ToggleButton)this.mbuttonView.findViewById(R.id.store_page_popup_button);
            this.mChecked = false;
        }
    }
}
