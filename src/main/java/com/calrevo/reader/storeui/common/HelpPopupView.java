/*
 * Shows a help dialog with two switchable panels: an FAQ list built from an XML document, and a
 * mail form that hands a message to an email app. onCreateView places both panels in the base
 * dialog's container. It gets the FAQ stream from getInputStreamForFaqXml (cached file, then a
 * blocking download, then the bundled asset), parses it with loadXMLforFaq and feeds the entries
 * to FaqAdapter. Tapping a grid row collapses any expanded row and expands the tapped one through
 * the static expand and collapse animations, and each row's tag string records its state. onAttach
 * must run before onCreateView, because mContext is used there.
 */
package com.calrevo.reader.storeui.common;

import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrevo.reader.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class HelpPopupView extends ReaderDialogFragment {

	/**
	 * Set in onAttach and cast to ReaderStoreUiMainActivity for the image loader cache, the
	 * analytics collector and the back end, so the host activity must be of that type.
	 */
	private Context mContext;
	private ImageButton mMailBtn;
	private ImageButton mFaqBtn;
	private ImageButton mBackBtn;
	private LinearLayout mContentLayout;
	private View mFaqView;
	private View mMailView;
	/**
	 * True while mFaqView is the child of mContentLayout, false while mMailView is; the tab
	 * handlers return early on it so the same view is never added twice.
	 */
	private boolean mIsFaqVisible = true;
	/**
	 * Mirrors the value last passed to setCancelable; it is false from the start of a mail submit
	 * until it is re-enabled.
	 */
	private boolean mCancelable = true;

	/**
	 * Its tag holds the parsed entry list, which the item click listener reads back from the
	 * parent view.
	 */
	GridView m_gridView;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);

		dialog.getWindow().getAttributes().windowAnimations = R.style.MyAnimation_HelpPopup;

		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The base class's view must contain reader_dialog_container_layout, which receives
		// restView below.
		ViewGroup parentView = (ViewGroup) super.onCreateView(inflater,
				container, savedInstanceState);

		// Inflated without attaching, since it is added explicitly to the container further down.
		View restView = inflater.inflate(R.layout.help_popup_view, parentView,
				false);

		mMailBtn = (ImageButton) restView.findViewById(R.id.help_mail_btn);
		mFaqBtn = (ImageButton) restView.findViewById(R.id.help_faq_btn);
		mBackBtn = (ImageButton) restView.findViewById(R.id.help_back_btn);

		mMailBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onMailBtnClicked(v);
			}
		});

		mFaqBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onFaqBtnClicked(v);
			}
		});

		mBackBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackBtnClicked(v);
			}
		});

		// Keeps the width from the layout XML and replaces only the height with the value from
		// calculateContentViewHeight.
		LinearLayout layout = (LinearLayout) restView
				.findViewById(R.id.help_content_layout);
		layout.setLayoutParams(new LinearLayout.LayoutParams(layout
				.getLayoutParams().width, calculateContentViewHeight()));

		mContentLayout = layout;

		// Both panels are inflated once and then moved in and out of mContentLayout, so text typed
		// into the mail form survives switching tabs.
		mFaqView = inflater.inflate(R.layout.help_faq_view, mContentLayout,
				false);
		mMailView = inflater.inflate(R.layout.help_mail_view, mContentLayout,
				false);

		// The starting state shows the FAQ on the yellow background, which matches mIsFaqVisible
		// being true.
		mContentLayout.setBackgroundResource(R.drawable.help_bg_yellow);
		mContentLayout.addView(mFaqView);
		mIsFaqVisible = true;

		LinearLayout linearLayout = (LinearLayout) parentView
				.findViewById(R.id.reader_dialog_container_layout);

		linearLayout.addView(restView);

		// read xml for faq
		InputStream is = null;
		is = getInputStreamForFaqXml();

		// If the cached or downloaded XML fails to parse, the bundled asset is parsed instead; an
		// IOException or a second parse failure is only logged, and the grid then gets no adapter.
		try {
			List<HelpViewFaqParser.Entry> entries;
			try {
				// loadXMLforFaq closes the stream whether or not parsing succeeds, so the fallback
				// opens a fresh asset stream.
				entries = loadXMLforFaq(is);
			} catch (XmlPullParserException e) {
				// fall back to the bundled copy
				entries = loadXMLforFaq(mContext.getAssets().open("faq.xml"));
			}

			m_gridView = (GridView) mFaqView
					.findViewById(R.id.faq_grid_view);
			FaqAdapter adapter = new FaqAdapter(parentView.getContext(),
					entries);

			m_gridView.setAdapter(adapter);

			m_gridView.setTag(entries);
			m_gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {
					List<HelpViewFaqParser.Entry> entries = (List<HelpViewFaqParser.Entry>) parent
							.getTag();

					// Only the rows currently on screen are scanned, since GridView creates
					// children just for visible positions; child 2 of each row is the answer
					// container built in getView. For example, with row 3 expanded, tapping row 5
					// collapses row 3 and then expands row 5, while tapping row 3 again only
					// collapses it and returns.
					int numVisibleChildren = m_gridView.getChildCount();
					for (int i = 0; i < numVisibleChildren; i++) {
						LinearLayout linearlayout = (LinearLayout) m_gridView
								.getChildAt(i);

						LinearLayout tv = (LinearLayout) linearlayout
								.getChildAt(2);
						if (((String) linearlayout.getTag()).equals("expanded")) {
							collapse(tv);
							linearlayout.setTag("collapsed");

							if (linearlayout == v) {
								return;
							}
						}
					}

					// show the expansion
					LinearLayout tv = (LinearLayout) ((LinearLayout) v)
							.getChildAt(2);
					// The tag is set before the animation starts, so the next click already sees
					// this row as expanded.
					v.setTag("expanded");
					expand(tv);

				}
			});

			Log.d("Success", "Read the faq.xml file with text = " + entries);

		} catch (IOException e) {
			Log.e("Failed", "Couldn't Read the faq.xml file");
		} catch (XmlPullParserException e) {
			Log.e("Failed", "Couldn't Read the faq.xml file");
		}

		Button btn = (Button) mMailView.findViewById(R.id.help_mail_submit_btn);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onMaiSubmitBtnClicked(v);
			}
		});

		return parentView;
	}

	/**
	 * Posts the target fragment's help button toggle 300 ms later on a Handler bound to the
	 * calling thread; the target fragment must be a TopBarFragment.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				((TopBarFragment) getTargetFragment()).toggleHelpButtonVisibility();
			}
		}, 300);

		super.onDismiss(dialog);
	}

	/**
	 * Tries three sources in order: the cached file registered under the URL key, a fresh download
	 * saved to the cache directory, and the bundled faq.xml asset. It returns null only if all
	 * three fail.
	 */
	private InputStream getInputStreamForFaqXml() {
		InputStream is = null;

		// download the FAQ data to the file system
		final String url = "http://www.help-site.example/faq.xml";

		// check if file is cached
		final String key = url;

		File file = null;
		try {
			// Any Throwable here, including a failed cast of mContext, just moves on to the
			// download step.
			file = ((ReaderStoreUiMainActivity) mContext).getImageLoader()
					.getMemoryCache().getFile(key);
			if (file != null)
				is = new FileInputStream(file);

		} catch (Throwable t) {
			t.printStackTrace();
			is = null;
		}

		// cache the file and read it from the input; the download runs on its own thread, since
		// the main thread may not use the network, and the main thread waits for it
		if (is == null) {
			// A one-element array lets the worker thread hand back the saved file, since a local
			// variable captured by the anonymous class must be final.
			final File[] saved = new File[1];
			Thread download = new Thread(new Runnable() {
				@Override
				public void run() {
					InputStream is = null;
					HttpURLConnection conn = null;
					try {
						URL imageUrl = new URL(url);
						conn = (HttpURLConnection) imageUrl
								.openConnection();
						// The response is written to faq.xml in the image loader's cache directory
						// and then registered in the memory cache under the URL, so later opens
						// take the first branch.
						conn.setUseCaches(true);

						is = conn.getInputStream();
						File f = new File(((ReaderStoreUiMainActivity) mContext)
								.getImageLoader().mCacheDirPath + "/faq.xml");
						OutputStream output = new FileOutputStream(f);
						try {
							byte[] buffer = new byte[1024];
							int bytesRead = 0;
							// Copies the response in chunks of up to 1024 bytes until read returns
							// -1 at end of stream.
							while ((bytesRead = is.read(buffer)) != -1) {
								output.write(buffer, 0, bytesRead);
							}

							((ReaderStoreUiMainActivity) mContext).getImageLoader()
									.getMemoryCache().putFile(key, f);

						} finally {
							if (output != null) {
								try {
									output.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
						// Set only after the copy and the cache registration finish; any exception
						// leaves it null, so the caller falls through to the asset.
						saved[0] = f;
					} catch (Throwable t) {
						t.printStackTrace();
					} finally {
						if (is != null) {
							try {
								is.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						if (conn != null)
							conn.disconnect();
					}
				}
			});
			download.start();
			try {
				// Blocks the calling thread with no time limit until the download thread ends,
				// successfully or not.
				download.join();
				// the network stream is used up, read the saved copy instead
				if (saved[0] != null)
					is = new FileInputStream(saved[0]);
			} catch (Throwable t) {
				t.printStackTrace();
				is = null;
			}
		}

		// Last resort: the copy bundled in the app's assets.
		if (is == null) {
			try {
				is = mContext.getAssets().open("faq.xml");
			} catch (Throwable t) {
				t.printStackTrace();
				is = null;
			}
		}

		return is;
	}

	/**
	 * Parses the whole stream into entries and always closes it in the finally block, so a stream
	 * passed here cannot be read again.
	 */
	private List<HelpViewFaqParser.Entry> loadXMLforFaq(InputStream is)
			throws XmlPullParserException, IOException {
		HelpViewFaqParser parser = new HelpViewFaqParser();
		List<HelpViewFaqParser.Entry> entries = null;

		try {
			entries = parser.parse(is);
		} finally {
			if (is != null)
				is.close();
		}
		return entries;
	}

	/**
	 * Returns the screen height minus twice the vertical margin that centres the subscribe button
	 * in the top bar. For example, with a 60 px top bar, a 40 px button and a 1200 px screen, the
	 * margin is 10 and the result is 1180.
	 */
	private int calculateContentViewHeight() {

		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);

		int topbar_height = mContext.getResources().getDimensionPixelSize(
				R.dimen.topbar_h);
		int subscribe_button_height = mContext.getResources()
				.getDimensionPixelSize(R.dimen.subscribe_button_h);

		int top_margin = (topbar_height - subscribe_button_height) / 2;
		int contentViewHeight = metrics.heightPixels - top_margin * 2;

		return contentViewHeight;
	}

	private void onBackBtnClicked(View v) {
		// Dismissing runs onDismiss, which schedules the help button toggle on the target
		// fragment.
		getDialog().dismiss();
	}

	/**
	 * Does nothing while the FAQ is shown; otherwise it logs an analytics event, swaps the mail
	 * panel for the FAQ panel and applies the yellow backgrounds.
	 */
	private void onFaqBtnClicked(View v) {
		if (mIsFaqVisible)
			return;

		((ReaderStoreUiMainActivity) mContext).getAnalyticsCollector()
				.addSettingsSectionEnteredEvent("FAQ");

		mContentLayout.removeView(mMailView);
		mContentLayout.setBackgroundResource(R.drawable.help_bg_yellow);
		mContentLayout.addView(mFaqView);

		mBackBtn.setBackgroundResource(R.drawable.help_back_btn_yellow);
		mMailBtn.setBackgroundResource(R.drawable.help_mail_btn_unselected);
		mFaqBtn.setBackgroundResource(R.drawable.help_faq_btn_selected);

		mIsFaqVisible = true;
	}

	/**
	 * The panel swap and the flag change happen only when the user info callback runs, so
	 * mIsFaqVisible stays true until then.
	 */
	private void onMailBtnClicked(View v) {
		if (!mIsFaqVisible)
			return;

		((ReaderStoreUiMainActivity) mContext).getAnalyticsCollector()
				.addSettingsSectionEnteredEvent("Help");

		((ReaderStoreUiMainActivity) mContext).getReaderStoreUiBackEnd()
				.getUserInfo(new ReaderStoreUiBackEnd.GetUserInfoResultCallback() {
					@Override
					public void call(UnityInteropError err, String userId,
							String userName, String sessionId) {
						mContentLayout.removeView(mFaqView);
						mContentLayout
								.setBackgroundResource(R.drawable.help_bg_green);
						mContentLayout.addView(mMailView);

						// The swap happens even on error; only a successful lookup writes the user
						// ID reference into the message field.
						if (err == null) {
							EditText textMessage = (EditText) mMailView
									.findViewById(R.id.help_mail_product_field);
							textMessage.setText("Ref: User ID " + userId
									+ "\n[ Type Your Email Below ]");
						}

						mBackBtn.setBackgroundResource(R.drawable.help_back_btn_green);
						mMailBtn.setBackgroundResource(R.drawable.help_mail_btn_selected);
						mFaqBtn.setBackgroundResource(R.drawable.help_faq_btn_unselected);
						mIsFaqVisible = false;
					}
				}, true);
	}

	/**
	 * Makes the dialog non-cancelable first; it becomes cancelable again after the chooser is
	 * started, or when OK is pressed in the info dialog.
	 */
	private void onMaiSubmitBtnClicked(View v) {
		disableButton();

		Log.d("Mailbutton", "On mail submit btn clicked...");

		EditText textFrom = (EditText) mMailView
				.findViewById(R.id.help_mail_name_field);
		EditText textSubject = (EditText) mMailView
				.findViewById(R.id.help_mail_subject_field);
		EditText textMessage = (EditText) mMailView
				.findViewById(R.id.help_mail_product_field);

		// The info dialog appears only when both name and subject are empty; if either has text,
		// the mail is sent.
		if (textFrom.getText().toString().equals("")
				&& textSubject.getText().toString().equals("")) {
			showInfoDialog("Name and Subject can not be empty.");
		} else {

			String from = textFrom.getText().toString();
			String subject = textSubject.getText().toString();
			String message = textMessage.getText().toString();

			// Builds a send intent of type message/rfc822 so the chooser lists mail apps; the name
			// is appended after three newlines, so a message "Q" from name "X" becomes
			// "Q\n\n\nName : X".
			Intent email = new Intent(Intent.ACTION_SEND);
			email.putExtra(Intent.EXTRA_EMAIL,
					new String[] { "customerservice@help-site.example" });
			email.putExtra(Intent.EXTRA_SUBJECT, subject);
			email.putExtra(Intent.EXTRA_TEXT, message + "\n\n\n" + "Name : "
					+ from);

			email.setType("message/rfc822");
			startActivity(Intent.createChooser(email, "Choose an Email client :"));

			enableButton();
		}
	}

	private void showInfoDialog(String message) {
		// Skipped when the fragment has no manager; executePendingTransactions shows the dialog at
		// once instead of on a later frame.
		if (getFragmentManager() != null) {
			GeneralInfoDialogFragment dialog = new GeneralInfoDialogFragment();
			dialog.setInfoString(message);
			dialog.setOnDialogButtonClickListener(new OnDialogButtonClickListener() {
				@Override
				public void onDialogButtonClicked(ReaderDialogFragment dialog,
						String buttonName) {
					// Only the "OK" button restores cancelability.
					if (buttonName.equals("OK")) {
						enableButton();
					}
				}
			});
			FragmentTransaction fragmentTransaction = getFragmentManager()
					.beginTransaction();
			fragmentTransaction.add(dialog, "infoDialog");
			fragmentTransaction.commit();
			getFragmentManager().executePendingTransactions();
		}
	}

	/**
	 * Changes the cancelability of this dialog rather than any button's state.
	 */
	private void disableButton() {
		mCancelable = false;
		this.setCancelable(mCancelable);
	}

	private void enableButton() {
		mCancelable = true;
		this.setCancelable(mCancelable);
	}

	/**
	 * FAQ Grid view Adapter
	 */

	public class FaqAdapter extends BaseAdapter {
		/**
		 * Shadows the outer mContext; it is the context used to build every row view.
		 */
		private Context mContext;
		private List<HelpViewFaqParser.Entry> mEntries;

		/**
		 * Each row is a vertical LinearLayout with children in fixed order: title at index 0,
		 * question at index 1 and the answer container at index 2. The click listener, expand and
		 * collapse rely on this layout.
		 */
		public FaqAdapter(Context c, List<HelpViewFaqParser.Entry> entries) {
			mContext = c;
			mEntries = entries;
		}

		public int getCount() {
			// A null list yields zero rows, so the grid shows nothing.
			return (mEntries != null) ? mEntries.size() : 0;
		}

		public Object getItem(int position) {
			// No item or ID lookup is used; the click listener reads entries from the grid's tag
			// instead.
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		// create a view for each FAQ entry referenced by the Adapter
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout linearLayout = null;

			if (convertView == null) {
				// if it's not recycled, initialize some attributes
				linearLayout = new LinearLayout(mContext);
				linearLayout.setOrientation(LinearLayout.VERTICAL);
				// New rows start collapsed, matching the small answer container height set below.
				linearLayout.setTag("collapsed");

				// title
				TextView tv = new TextView(mContext);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext
						.getResources().getDimension(
								R.dimen.help_dialog_faq_view_title_fontsize));
				if (android.os.Build.VERSION.SDK_INT >= 17)
					tv.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
				tv.setTextColor(Color.WHITE);
				tv.setTypeface(null, Typeface.BOLD_ITALIC);
				// A null title gets zero height, so it takes no space above the question.
				if (mEntries.get(position).title != null) {
					tv.setText(mEntries.get(position).title);
					tv.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT));
				} else {
					tv.setText(null);
					tv.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, 0));
				}
				linearLayout.addView(tv, 0);
				// title

				// question
				tv = new TextView(mContext);
				if (position < mEntries.size()) {
					// Questions are numbered from one, so position 0 shows "Q1: " followed by the
					// question text.
					tv.setText("Q" + (position + 1) + ": "
							+ mEntries.get(position).question);
				}
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext
						.getResources()
						.getDimension(
								R.dimen.help_dialog_faq_view_quiestion_fontsize));
				if (android.os.Build.VERSION.SDK_INT >= 17)
					tv.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
				tv.setTextColor(Color.WHITE);
				linearLayout.addView(tv, 1);
				// question

				// answer
				LinearLayout ll = new LinearLayout(mContext);
				ll.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
				ll.setOrientation(LinearLayout.VERTICAL);

				// Each answer entry adds a bold-italic heading and/or a plain content line; a null
				// part is skipped.
				for (int i = 0; i < mEntries.get(position).answerEntries.size(); i++) {
					HelpViewFaqParser.AnswerEntry answerEntry = mEntries.get(position).answerEntries
							.get(i);
					if (answerEntry.answerheading != null) {
						tv = new TextView(mContext);
						tv.setLayoutParams(new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT));
						tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
								mContext.getResources()
										.getDimension(
												R.dimen.help_dialog_faq_view_answer_fontsize));
						if (android.os.Build.VERSION.SDK_INT >= 17)
							tv.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
						tv.setTextColor(Color.WHITE);
						tv.setTypeface(null, Typeface.BOLD_ITALIC);
						tv.setText(answerEntry.answerheading);
						ll.addView(tv);
					}
					if (answerEntry.answercontent != null) {
						tv = new TextView(mContext);
						tv.setLayoutParams(new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT));
						tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
								mContext.getResources()
										.getDimension(
												R.dimen.help_dialog_faq_view_answer_fontsize));
						if (android.os.Build.VERSION.SDK_INT >= 17)
							tv.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
						tv.setTextColor(Color.WHITE);

						tv.setText(answerEntry.answercontent);
						ll.addView(tv);
					}
				}

				// The new answer container starts at a height of 1, so only the title and question
				// show until the row is expanded.
				ll.getLayoutParams().height = 1;
				linearLayout.addView(ll, 2);
				// answer
			} else {
				// For a recycled row, the texts are replaced and the answer container is rebuilt
				// from scratch, so no lines from the previous entry remain.
				linearLayout = (LinearLayout) convertView;
				// title
				TextView tv = (TextView) linearLayout.getChildAt(0);
				if ((position < mEntries.size())
						&& (mEntries.get(position).title != null)) {
					tv.setText(mEntries.get(position).title);
					tv.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT));
				} else {
					tv.setText(null);
					tv.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, 0));
				}
				// title

				// question
				tv = (TextView) linearLayout.getChildAt(1);
				if (position < mEntries.size()) {
					tv.setText("Q" + (position + 1) + ": "
							+ mEntries.get(position).question);
				}

				// answer
				LinearLayout ll = (LinearLayout) linearLayout.getChildAt(2);
				// Clears the previous entry's answer lines before the new ones are added.
				ll.removeAllViews();

				for (int i = 0; i < mEntries.get(position).answerEntries.size(); i++) {
					HelpViewFaqParser.AnswerEntry answerEntry = mEntries.get(position).answerEntries
							.get(i);
					if (answerEntry.answerheading != null) {
						tv = new TextView(mContext);
						tv.setLayoutParams(new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT));
						tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
								mContext.getResources()
										.getDimension(
												R.dimen.help_dialog_faq_view_answer_fontsize));
						if (android.os.Build.VERSION.SDK_INT >= 17)
							tv.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
						tv.setTextColor(Color.WHITE);
						tv.setTypeface(null, Typeface.BOLD_ITALIC);
						tv.setText(answerEntry.answerheading);
						ll.addView(tv);
					}
					if (answerEntry.answercontent != null) {

						tv = new TextView(mContext);
						tv.setLayoutParams(new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT));
						tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
								mContext.getResources()
										.getDimension(
												R.dimen.help_dialog_faq_view_answer_fontsize));
						if (android.os.Build.VERSION.SDK_INT >= 17)
							tv.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
						tv.setTextColor(Color.WHITE);
						tv.setText(answerEntry.answercontent);
						ll.addView(tv);
					}
				}
				// answer

				if (((String) linearLayout.getTag()).equals("expanded")) {
					// collapse this view
					ll.getLayoutParams().height = 0;
					// A recycled row that was expanded is reset to a zero-height collapsed state,
					// so a new entry never appears already open.
					linearLayout.setTag("collapsed");
				}
			}
			return linearLayout;
		}
	}

	/**
	 * The target height is the sum of line count times line height over the children, so every
	 * child must be a TextView. For example, 3 and 2 lines at 40 px give 200 px: 100 px halfway,
	 * and WRAP_CONTENT on the final frame.
	 */
	public static void expand(final View v) {

		int height = 0;

		for (int i = 0; i < ((LinearLayout) v).getChildCount(); i++) {
			TextView tv = (TextView) (((LinearLayout) v).getChildAt(i));
			height += (tv.getLineCount() * tv.getLineHeight());
		}

		final int targtetHeight = height;
		Log.d("Expand", "Expand " + targtetHeight);

		// Resetting to zero before making the view visible keeps it from showing at full height
		// for a frame.
		v.getLayoutParams().height = 0;
		v.setVisibility(View.VISIBLE);
		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime,
					Transformation t) {
				v.getLayoutParams().height = interpolatedTime == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT
						: (int) (targtetHeight * interpolatedTime);
				v.requestLayout();
				Log.d("Expand", "Expand " + v.getLayoutParams().height
						+ " time " + interpolatedTime);
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		a.setDuration(500);
		// Cancels any animation still running on the view, such as a collapse, before starting
		// this one.
		v.clearAnimation();
		v.startAnimation(a);
	}

	/**
	 * Shrinks linearly from the measured height over 500 ms. For example, 200 px gives 100 px at
	 * time 0.5.
	 */
	public static void collapse(final View v) {
		final int initialHeight = v.getMeasuredHeight();

		Log.d("collapse", "collapse " + initialHeight);

		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime,
					Transformation t) {
				if (interpolatedTime == 1) {
					// On the final frame the height is left at the last step's value and the view
					// is hidden instead; expand makes it visible again.
					v.setVisibility(View.INVISIBLE);
				} else {
					v.getLayoutParams().height = initialHeight
							- (int) (initialHeight * interpolatedTime);
					v.requestLayout();
				}
				Log.d("collapse", "collapse " + v.getLayoutParams().height
						+ " time " + interpolatedTime);
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		// Collapse speed of 500ms
		a.setDuration(500);
		v.clearAnimation();
		v.startAnimation(a);
	}
}
