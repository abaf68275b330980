/*
 * Shows a full-screen splash image as a dialog that the user cannot dismiss. It reuses the view
 * built by the parent dialog fragment, sizes that view's container layout to the display, fills it
 * with the image, and blocks outside touches, cancel and the back key.
 */
package com.calrevo.reader.storeui.common;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.calrevo.reader.R;

public class SplashDialogFragment extends ReaderDialogFragment {

	private View mParentView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		mParentView = super.onCreateView(inflater, container, savedInstanceState);

		LinearLayout linearLayout = (LinearLayout) mParentView.findViewById(R.id.reader_dialog_container_layout);
		Point size = new Point();
		// The display size in pixels becomes the container's width and height so the image covers
		// the screen.
		getActivity().getWindowManager().getDefaultDisplay().getSize(size);

		linearLayout.setLayoutParams(new LinearLayout.LayoutParams(size.x, size.y));
		ImageView img_view = new ImageView(mParentView.getContext());

		img_view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// CENTER_CROP keeps the aspect ratio and scales until both sides fill the view, cropping
		// whatever overflows.
		img_view.setScaleType(ImageView.ScaleType.CENTER_CROP);
		img_view.setImageResource(R.drawable.splashscreen);
		linearLayout.addView(img_view);

		Dialog dialog = getDialog();
		// getDialog is null when the fragment is not shown as a dialog, so only the image is set
		// up then.
		if(dialog != null) {
			dialog.setCanceledOnTouchOutside(false);

			dialog.setCancelable(false);

			// Swallow the back key so the splash cannot be dismissed
			dialog.setOnKeyListener(new Dialog.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						return true;
					}

					// Other keys return false so their normal handling still runs.
					return false;
				}
			});
		}
		
		return mParentView;
	}
}
