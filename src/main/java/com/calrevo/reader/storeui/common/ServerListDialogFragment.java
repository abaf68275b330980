/*
 * Lets the user pick a server from a radio list and switch the back end to it. Opening the view
 * starts an asynchronous fetch of the server list. Its callback stores the items and the current
 * index, then builds one radio button per server. OK logs an analytics event when the pick differs
 * from the server the list opened with, shows a progress bar and sets the new host, dismissing
 * when that call returns; Cancel dismisses at once. Dismissal clears the activity's popup flag.
 */
package com.calrevo.reader.storeui.common;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.calrevo.reader.R;

import java.util.List;

public class ServerListDialogFragment extends ReaderDialogFragment {

    private String mTitle;
    private RadioGroup mRadioGroup;
    /**
     * Null until updateView builds the buttons, which is how onDialogButtonClicked tells that the
     * list has not loaded yet.
     */
    private RadioButton[] mRadioButtons = null;

    private TextView mDialogTextView;
    private ProgressBar mProgressBar;
    private Button mOkButton;
    private Button mCancelButton;

    // 表示するRadioButtonのリスト
    private List<ReaderStoreUiBackEndDataType.RDServerDetail> mItems = null;

    // チェックされたRadioButtonのインデックス
    private int mCheckedIdx = 0;

    // 現在設定されたチェックボタンインデックス
    private int mCurrentIdx = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View parentView = super.onCreateView(inflater, container, savedInstanceState);
        View serverDialogView = inflater.inflate(R.layout.server_list_dialog_view, container, false);

        mDialogTextView = (TextView) serverDialogView.findViewById(R.id.server_list_dialog_text);
        mProgressBar = (ProgressBar) serverDialogView.findViewById(R.id.server_list_dialog_progress_bar);
        mRadioGroup = (RadioGroup) serverDialogView.findViewById(R.id.server_list_dialog_radio_group);
        mOkButton  = (Button) serverDialogView.findViewById(R.id.server_list_dialog_ok_button);
        mCancelButton  = (Button) serverDialogView.findViewById(R.id.server_list_dialog_cancel_button);

        mOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ServerListDialogFragment.this.onDialogButtonClicked(v);
            }
        });

        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ServerListDialogFragment.this.onDialogButtonClicked(v);
            }
        });

        this.getDialog().setCanceledOnTouchOutside(false);

        LinearLayout linearLayout = (LinearLayout) parentView.findViewById(R.id.reader_dialog_container_layout);
        linearLayout.addView(serverDialogView);

        // The list is built later, in the fetch callback, not here.
        getServerList();
        return parentView;
    }

    /**
     * タイトルを設定する。（呼び出したタイミングでViewをリフレッシュする）
     * @param title 設定した文字列
     */
    public void setTitleString(String title) {
        mTitle = title;
        if (mDialogTextView != null) {
            mDialogTextView.setText(mTitle);
        }
    }

    /**
     * RadioButton用アイテムのリストを設定する (Viewのリフレッシュと連動ない)
     * @param items サーバーの情報
     */
    public void setRadioItems(List<ReaderStoreUiBackEndDataType.RDServerDetail> items)
    {
        mItems = items;
    }

    /**
     * リストボタンを選択済みの状態に設定する。（呼び出したタイミングでViewをリフレッシュする）
     * @param idx 選択済みインデックス
     */
    public void setCheckedIndex(int idx)
    {
        // Both indices take the same value. mCurrentIdx keeps the server selected when the dialog
        // opened, and mCheckedIdx is later overwritten by the user's pick.
        mCheckedIdx = idx;
        mCurrentIdx = idx;
        if (mRadioGroup != null && mRadioButtons != null ) {
            // An index at or past the button count only updates the fields. updateView resets such
            // an index to 0 when it builds the list.
            if (mRadioButtons.length > idx){
                mRadioGroup.check(mRadioButtons[idx].getId());
            }
        }
    }

    /**
     * 選択済みのリストボタンのインデックスを取得する。
     * @return idx 選択済みインデックス
     */
    public int getCheckedIndex()
    {
        //選択されているRadioButtonのIDを取得
        int id = mRadioGroup.getCheckedRadioButtonId();
        //選択されているRadioButtonのIDを元にRadioButtonを取得
        RadioButton radioButton = (RadioButton)mRadioGroup.findViewById(id);
        // updateView adds the buttons in item order, and this position is used directly as an
        // index into mItems.
        return mRadioGroup.indexOfChild(radioButton);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        ((ReaderStoreUiMainActivity) getActivity()).setIsPopupEnabled(false);
        super.onDismiss(dialog);
    }

    @Override
    protected void onDialogButtonClicked( View v) {

        // Before the list has loaded, OK does nothing here besides the base handling.
        if( v == mOkButton && mRadioButtons != null ) {

            // All controls are locked so the choice cannot change while the host is being set.
            // They are not re-enabled, because the dialog closes when the call returns.
            mOkButton.setClickable(false);
            mCancelButton.setClickable(false);
            for (int idx = 0; idx < mRadioButtons.length; ++idx ) {
                mRadioButtons[idx].setClickable(false);
            }

            if( getActivity() != null ) {

                mCheckedIdx = getCheckedIndex();

                // With servers at indices 0 and 2, opening on 0 and picking 2 logs both names and
                // "Y"; picking 0 again logs nothing.
                if (mCurrentIdx != mCheckedIdx) {
                    ((ReaderStoreUiMainActivity) getActivity()).getAnalyticsCollector().addFactoryResetRequestedEvent(
                            mItems.get(mCurrentIdx).name,
                            mItems.get(mCheckedIdx).name,
                            "Y"
                    );
                }

                mProgressBar.setVisibility(View.VISIBLE);

                ((ReaderStoreUiMainActivity) getActivity()).getReaderStoreUiBackEnd().setServerHost(mItems.get(mCheckedIdx).serverHost, new ReaderStoreUiBackEnd.OperationResultCallback() {
                    @Override
                    public void call(UnityInteropError error) {
                        // Dismisses whether or not an error came back.
                        getDialog().dismiss();
                    }
                }, true);

            }

        } else if( v == mCancelButton ) {
            mOkButton.setClickable(false);
            mCancelButton.setClickable(false);
            getDialog().dismiss();
        }

        super.onDialogButtonClicked(v);
    }

    /**
     * Viewをアップデートする。
     */
    private void updateView()
    {
        if (mDialogTextView != null) {
            mDialogTextView.setText(mTitle);
        }

        if (mRadioGroup != null && getActivity() != null && mItems != null) {

            // An index from the back end past the end of the list, for example 5 with three
            // servers, falls back to the first server.
            if (mCheckedIdx >= mItems.size()) {
                mCheckedIdx = 0;
                mCurrentIdx = 0;
            }

            // RadioButtonを生成する。
            mRadioButtons = new RadioButton[mItems.size()];
            for (int idx = 0; idx < mItems.size();++idx) {
                LayoutInflater layoutInflater = getActivity().getLayoutInflater();
                CustomFontRadioButton radioButton = (CustomFontRadioButton)layoutInflater.inflate(R.layout.server_list_radio_button, mRadioGroup, false);
                // The id equals the item index, for example 0 for the first server;
                // getCheckedIndex finds the checked button by this id.
                radioButton.setId(idx);
                radioButton.setText(mItems.get(idx).displayName);
                mRadioGroup.addView(radioButton);

                if (idx == mCheckedIdx) {
                    mRadioGroup.check(radioButton.getId());
                }
                mRadioButtons[idx] = radioButton;
            }

        }
    }

    //サーバーリストを取得する。
    private void getServerList() {
        if( getActivity() != null ) {
            ((ReaderStoreUiMainActivity) getActivity())
                .getReaderStoreUiBackEnd()
                .getServerDetailList(new ReaderStoreUiBackEnd.GetServerDetailListResultCallback() {
                    @Override
                    public void call(UnityInteropError error, List<ReaderStoreUiBackEndDataType.RDServerDetail> serverDetailList, int currentServerHost) {
                        // Order matters: items and index are stored before updateView builds the
                        // buttons from them. At this point setCheckedIndex only stores the index,
                        // because no buttons exist yet on the first load.
                        setRadioItems(serverDetailList);
                        setCheckedIndex(currentServerHost);
                        updateView();
                    }
            }, true);
        }

    }
}
