package com.calrevo.bookengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import com.calrevo.reader.R;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityStarterImplTest {

    @Test
    public void resultReachesItsListenerOnceAndUnknownCodesAreNotProcessed() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals("Calrevo Reader", activity.getString(R.string.app_name));
        ActivityStarterImpl starter = new ActivityStarterImpl(activity);
        final List<Integer> results = new ArrayList<Integer>();
        Intent intent = new Intent(Intent.ACTION_PICK);

        starter.startActivityForResult(intent, new OnActivityResultListener() {
            public void onActivityResult(int resultCode, Intent data) {
                results.add(resultCode);
            }
        });

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, started.intent.getAction());
        assertTrue(starter.onActivityResult(started.requestCode, Activity.RESULT_OK, null));
        assertFalse(starter.onActivityResult(started.requestCode, Activity.RESULT_OK, null));
        assertFalse(starter.onActivityResult(started.requestCode + 1, Activity.RESULT_OK, null));
        assertEquals(1, results.size());
        assertEquals(Activity.RESULT_OK, (int) results.get(0));
    }
}
