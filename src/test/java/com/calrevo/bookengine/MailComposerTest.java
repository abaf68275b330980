/*
 * Runs each of the five books' mail composers through the calls Unity makes, and checks the send
 * intent each one wraps in a chooser. For each pair the test builds the book's activity, fills a
 * composer by reflection, shows it, and inspects the chooser's inner intent. It then answers OK,
 * and a single UnityScript gathers the answers from all five books.
 */
package com.calrevo.bookengine;

import static com.calrevo.bookengine.UnityScript.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import com.calrevo.bookengine.abc.AurBkEngAbcActivity;
import com.calrevo.bookengine.abc.AurBkEngAbcMailComposer;
import com.calrevo.bookengine.born.AurBkEngBornActivity;
import com.calrevo.bookengine.born.AurBkEngBornMailComposer;
import com.calrevo.bookengine.crazyhairday.AurBkEngCrazyHairDayActivity;
import com.calrevo.bookengine.crazyhairday.AurBkEngCrazyHairDayMailComposer;
import com.calrevo.bookengine.head2toes.AurBkEngHead2ToesActivity;
import com.calrevo.bookengine.head2toes.AurBkEngHead2ToesMailComposer;
import com.calrevo.bookengine.littlemermaid.AurBkEngLittleMermaidActivity;
import com.calrevo.bookengine.littlemermaid.AurBkEngLittleMermaidMailComposer;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MailComposerTest {

    @Test
    public void eachBooksComposerSendsTheGivenMailAndAnswersUnity() throws Exception {
        // Each row pairs a book's activity with that book's composer, which is then set on that
        // activity.
        Class<?>[][] books = {
            {AurBkEngAbcActivity.class, AurBkEngAbcMailComposer.class},
            {AurBkEngBornActivity.class, AurBkEngBornMailComposer.class},
            {AurBkEngCrazyHairDayActivity.class, AurBkEngCrazyHairDayMailComposer.class},
            {AurBkEngHead2ToesActivity.class, AurBkEngHead2ToesMailComposer.class},
            {AurBkEngLittleMermaidActivity.class, AurBkEngLittleMermaidMailComposer.class}};
        UnityScript unity = new UnityScript();
        for (Class<?>[] book : books) {
            Activity activity = Robolectric.buildActivity(book[0].asSubclass(Activity.class)).setup().get();
            Object composer = book[1].getConstructor().newInstance();
            call(composer, "setActivity", activity);
            call(composer, "setListener", "MailButton");
            // One recipient goes in and must come out as a one-element EXTRA_EMAIL array.
            call(composer, "setRecipient", "parent@example.com");
            call(composer, "setSubject", "My book");
            // The body carries HTML markup, and the sent text is checked with the tags gone:
            // "<b>Look</b> at my page" becomes "Look at my page".
            call(composer, "setBody", "<b>Look</b> at my page");
            call(composer, "attachImage", "/data/page.png");
            call(composer, "showMailComposer");

            Intent chooser = shadowOf(activity).getNextStartedActivity();
            Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, mail.getAction());
            assertEquals("image/png", mail.getType());
            assertArrayEquals(new String[] {"parent@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
            assertEquals("My book", mail.getStringExtra(Intent.EXTRA_SUBJECT));
            assertEquals("Look at my page", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
            assertEquals(Uri.parse("file:///data/page.png"), mail.getParcelableExtra(Intent.EXTRA_STREAM));
            // The result is delivered for the chooser, since that is the intent the activity
            // started.
            shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        }
        // An OK answer is reported as Sent, once per book, which makes five.
        assertEquals(Collections.nCopies(5, "MailButton.OnMailComposerFinished(Sent)"), unity.messages);
    }
}
