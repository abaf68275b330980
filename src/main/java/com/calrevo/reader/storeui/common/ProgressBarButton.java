/*
 * Builds a clickable button from a ProgressBar with a TextView on top of it. Both children fill
 * the frame and are centred, and both are built from the same attributes and style as the frame.
 * An optional font asset path named in the layout's ProgressBarButton attributes is applied to the
 * text, and callers reach either child through the getters.
 */
package com.calrevo.reader.storeui.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calrevo.reader.R;

public class ProgressBarButton extends FrameLayout
{
  private ProgressBar mProgressBar = null;

  private TextView mTextView = null;

  public ProgressBarButton(Context context)
  {
    super(context);
    init(null, 0);
  }

  public ProgressBarButton(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    init(attrs, 0);
  }

  public ProgressBarButton(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    init(attrs, defStyle);
  }

  private void init(AttributeSet attrs, int defStyle)
  {
    // The progress bar is added first, so the text view added next is drawn above it.
    mProgressBar = new ProgressBar(getContext(), attrs, defStyle);
    // Children copy the frame's drawable state, so a pressed or disabled button shows on both of
    // them.
    mProgressBar.setDuplicateParentStateEnabled(true);
    addView(mProgressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));

    // Receives the same attrs and defStyle as the progress bar, so text attributes from the layout
    // apply here.
    mTextView = new TextView(getContext(), attrs, defStyle);
    mTextView.setDuplicateParentStateEnabled(true);
    addView(mTextView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));

    // Load font from xml layout
    TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ProgressBarButton, defStyle, 0);
    // Index 0 is the first attribute declared in the ProgressBarButton styleable, read as an asset
    // path. When it is absent, getString returns null and the default typeface stays.
    String fontFamily = a.getString(0);
    a.recycle();

    // /Create the font for TextView
    if (fontFamily != null)
    {
      Typeface tf = Typeface.createFromAsset(getContext().getAssets(), fontFamily);
      mTextView.setTypeface(tf);
    }

    // Without this the frame would get no pressed state or click events, because neither child
    // handles clicks for it.
    setClickable(true);
  }

  public ProgressBar getProgressBar()
  {
    return mProgressBar;
  }

  public TextView getTextView()
  {
    return mTextView;
  }

  public CharSequence getText()
  {
    return mTextView.getText();
  }

  public void setText(CharSequence text)
  {
    mTextView.setText(text);
  }

  public void setText(int resid)
  {
    mTextView.setText(resid);
  }
}
