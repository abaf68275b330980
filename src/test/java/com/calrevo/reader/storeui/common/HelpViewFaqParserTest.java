/*
 * Reads the FAQ asset shipped with the app through HelpViewFaqParser and checks the shape of the
 * result. The first entry carries the section title "Books" and the second has none. Answers are
 * split into parts that may carry a heading. A null stream must end in an IOException rather than
 * an empty list.
 */
package com.calrevo.reader.storeui.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpViewFaqParserTest {

    @Test
    public void shippedFaqIsReadIntoEntriesWithTheirAnswers() throws Exception {
        InputStream in = RuntimeEnvironment.getApplication().getAssets().open("faq.xml");
        List<HelpViewFaqParser.Entry> entries = new HelpViewFaqParser().parse(in);
        in.close();

        // The shipped asset holds five entries; editing faq.xml changes these counts and texts.
        assertEquals(5, entries.size());
        assertEquals("Books", entries.get(0).title);
        assertEquals("How do I download a book?", entries.get(0).question);
        assertNull(entries.get(1).title);
        HelpViewFaqParser.Entry deleting = entries.get(2);
        // The third entry's answer has two parts: a first part without a heading and a headed
        // follow-up.
        assertEquals(2, deleting.answerEntries.size());
        assertNull(deleting.answerEntries.get(0).answerheading);
        assertTrue(deleting.answerEntries.get(0).answercontent.startsWith("Tap the book in the Library"));
        assertEquals("Can I get it back?", deleting.answerEntries.get(1).answerheading);
        // Every entry needs a non-empty question and at least one answer part.
        for (HelpViewFaqParser.Entry entry : entries) {
            assertFalse(entry.question.isEmpty());
            assertFalse(entry.answerEntries.isEmpty());
        }
    }

    @Test(expected = IOException.class)
    public void aMissingStreamIsAnIOException() throws Exception {
        // Passing null must raise IOException; any other exception fails the test.
        new HelpViewFaqParser().parse(null);
    }
}
