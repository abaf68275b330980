/*
 * Checks, for the abc and born book activities, that a result started through ActivityStarter
 * reaches its listener exactly once and that an unknown request code never reaches it. One
 * activity is built per class and a pick is started with a listener that records result codes.
 * Three results are then fed back: a foreign code, the right code with OK, and the right code
 * again with CANCELED.
 */
package com.calrevo.bookengine;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import com.calrevo.bookengine.abc.AurBkEngAbcActivity;
import com.calrevo.bookengine.born.AurBkEngBornActivity;
import com.calrevo.reader.R;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The book activities' ActivityStarter: abc keeps its own request-code map, born uses ActivityStarterImpl. */
@RunWith(RobolectricTestRunner.class)
public class ActivityStarterImplTest {

    @Test
    public void resultReachesItsListenerOnceAndOtherCodesGoToTheBaseClass() {
        for (Class<? extends Activity> book : Arrays.asList(AurBkEngAbcActivity.class, AurBkEngBornActivity.class)) {
            Activity activity = Robolectric.buildActivity(book).setup().get();
            // The book activities run with the reader app's resources.
            assertEquals("Calrevo Reader", activity.getString(R.string.app_name));
            final List<Integer> results = new ArrayList<Integer>();
            ((ActivityStarter) activity).startActivityForResult(new Intent(Intent.ACTION_PICK), new OnActivityResultListener() {
                public void onActivityResult(int resultCode, Intent data) {
                    results.add(resultCode);
                }
            });

            ShadowActivity shadow = shadowOf(activity);
            ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_PICK, started.intent.getAction());
            // A code 500 above the started one belongs to no listener, so it must not be recorded.
            shadow.callOnActivityResult(started.requestCode + 500, Activity.RESULT_OK, null);
            shadow.callOnActivityResult(started.requestCode, Activity.RESULT_OK, null);
            // A second answer on the same code is dropped because the first answer used up the
            // listener, so only the OK is recorded.
            shadow.callOnActivityResult(started.requestCode, Activity.RESULT_CANCELED, null);
            assertEquals(Arrays.asList(Activity.RESULT_OK), results);
        }
    }
}
