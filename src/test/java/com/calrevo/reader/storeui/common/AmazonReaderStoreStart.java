package com.calrevo.reader.storeui.common;

import com.calrevo.reader.R;
import com.calrevo.reader.storeui.amazonappstore.ReaderStoreUiMainActivity;
import com.unity3d.player.UnityPlayer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import scene.ReaderStoreScene;

/**
 * The reader store's Amazon Appstore flavour (README): its activity under Robolectric with the
 * Unity scene answering from the sample catalogue, or from the data file -Dreader.scene.data
 * names. It prints the channel and the texts on the screen, then presses Subscribe and prints the
 * screen again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h600dp-land-mdpi")
public class AmazonReaderStoreStart {

    @Test
    public void start() throws Exception {
        UnityPlayer.setScene(new ReaderStoreScene());
        ReaderStoreUiMainActivity activity = Robolectric.buildActivity(ReaderStoreUiMainActivity.class).setup().get();
        ReaderStart.settle();
        System.out.println("Distribution channel: " + activity.getAppDistributionChannel());
        System.out.println(ReaderStart.texts());

        activity.findViewById(R.id.subscribe_button).performClick();
        ReaderStart.settle();
        System.out.println("After Subscribe: " + ReaderStart.texts());
    }
}
