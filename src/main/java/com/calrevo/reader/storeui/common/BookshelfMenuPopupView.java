/*
 * Builds the bookshelf's collection menu as a dialog. It adds one button per collection ID,
 * colored in turn from four backgrounds and labeled with the name at the same index, then places
 * the window next to the reference button. The setters must run before show, since onCreateView
 * reads the lists, the reference view and the handler. Choosing a button releases the handler's
 * library list registrations, registers the chosen list and dismisses the dialog; dismissal clears
 * the activity's popup flag.
 */
package com.calrevo.reader.storeui.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.calrevo.reader.R;

import java.util.List;

public class BookshelfMenuPopupView extends ReaderDialogFragment {
    private View mRefView;
    /**
     * Collection IDs, one button each; replaced by the handler's list in setBackEndDataHandler.
     */
    private List<String> mCategoriesList;
    /**
     * Names matched to IDs by index; this list must hold at least as many entries as
     * mCategoriesList when the view is created.
     */
    private List<String> mCategoriesNames;
    private BookshelfBackEndDataHandler mDataHandler;

    /**
     * Four backgrounds, cycled by button index.
     */
    private int[] m_category_popup_button_bgs = {
            R.drawable.popup_red_button,
            R.drawable.popup_green_button,
            R.drawable.popup_purple_button,
            R.drawable.popup_yellow_button
    };

    public void setRefView(View view) {
        mRefView = view;
    }

    public void setCategories(List<String> list, List<String> listOfNames) {
        mCategoriesList = list;
        mCategoriesNames = listOfNames;
    }

    public void setBackEndDataHandler( BookshelfBackEndDataHandler handler ) {
        mDataHandler = handler;
        // Overwrites the ID list from setCategories, so when this runs after it, as in
        // BookshelfFragment, the buttons follow the handler's IDs.
        mCategoriesList = mDataHandler.mDisplayCollectionIDs;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The window animation is set on the dialog before its view is built.
        dialog.getWindow().getAttributes().windowAnimations = R.style.MyAnimation_Window;
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Use the base dialog layout for backgrounds
        View parentView = super.onCreateView(inflater, container, savedInstanceState);
        LinearLayout linearLayout = (LinearLayout)parentView.findViewById(R.id.reader_dialog_container_layout);

        // Tapping outside dismisses the dialog, which runs onDismiss and clears the popup flag.
        getDialog().setCanceledOnTouchOutside(true);
        View popupView = inflater.inflate(R.layout.store_categories_popup, container,
                false);
        LinearLayout popupLayout = (LinearLayout)popupView.findViewById(R.id.store_category_popup_layout);

        ReaderStoreUiStorePageVerticalScrollView view = (ReaderStoreUiStorePageVerticalScrollView) popupView.findViewById(R.id.store_category_popup_scrollview);
        int size = mCategoriesList.size();

        for(int i=0; i<size; ++i) {
            View buttonView = LayoutInflater.from(getActivity()).inflate(R.layout.store_categories_popup_button, null);
            Button onePopupButton = (Button)buttonView.findViewById(R.id.store_category_popup_button);
            // The collection ID rides on the button's tag and is read back on click.
            onePopupButton.setTag(mCategoriesList.get(i));

            onePopupButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick( View v)
                {
                    onButtonClick((String)v.getTag());
                }
            });
            // i % 4 picks the color, so the fifth button is red again.
            onePopupButton.setBackgroundResource(m_category_popup_button_bgs[i % m_category_popup_button_bgs.length]);
            onePopupButton.setText(mCategoriesNames.get(i));
            popupLayout.addView(buttonView);
        }



        /// Set Window Location
        Display display = ((WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics displayMetrics= new DisplayMetrics();
        display.getMetrics(displayMetrics);
        // Measured with an unspecified size so its natural width is known before it is attached.
        popupView.measure(View.MeasureSpec.UNSPECIFIED,View.MeasureSpec.UNSPECIFIED);

        int[] location = new int[2];
        mRefView.getLocationOnScreen(location);
        WindowManager.LayoutParams layoutParam = getDialog().getWindow().getAttributes();
        // The offsets count from the screen center: with a 1080-pixel-wide screen, the button at x
        // 900 and 100 wide, and a 400-wide popup, x = -540 + 900 + 200 + 100 = 660.
        layoutParam.x = -displayMetrics.widthPixels/2 +location[0] + popupView.getMeasuredWidth()/2 + mRefView.getWidth();
        // Vertically the popup is centered on the button: a 1920-pixel-high screen with the button
        // at y 100 and 80 high gives -960 + 100 + 40 = -820.
        layoutParam.y = -displayMetrics.heightPixels/2 + location[1] + mRefView.getHeight()/2;
        getDialog().getWindow().setAttributes(layoutParam);
        linearLayout.addView(popupView);

        return parentView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        ((ReaderStoreUiMainActivity)mRefView.getContext()).setIsPopupEnabled(false);
        // mRefView's context must be the main activity; the flag is cleared before the base
        // dismissal runs.
        super.onDismiss(dialog);
    }



    /**
     * Unregistering first releases every library list's registration. The chosen collection is
     * registered afterwards.
     */
    private void onButtonClick(String category) {
        // Order matters: the register call skips IDs still in the handle map, so clearing it first
        // makes the chosen collection register and deliver its list again.
        mDataHandler.UnregisterNotificationHandle();
        mDataHandler.RegisterAndGetLibraryListById(category);
        dismiss();
    }


}
