/*
 * One-shot callback that receives an activity's result code and data intent.
 */
package com.calrevo.bookengine;

import android.content.Intent;

public interface OnActivityResultListener {
    void onActivityResult(int resultCode, Intent data);
}
