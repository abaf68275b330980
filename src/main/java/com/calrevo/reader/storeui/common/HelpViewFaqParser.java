package com.calrevo.reader.storeui.common;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the FAQ of the help popup (assets/faq.xml, or its downloaded copy):
 *
 * <faq>
 *   <entry>
 *     <title>optional section title</title>
 *     <question>...</question>
 *     <answer><answerheading>optional</answerheading><answercontent>...</answercontent></answer>
 *     ...
 *   </entry>
 *   ...
 * </faq>
 */
public class HelpViewFaqParser {

	public static class Entry {
		public String title;
		public String question;
		/** Never null; empty when the entry has no answer. */
		public List<AnswerEntry> answerEntries = new ArrayList<AnswerEntry>();
	}

	public static class AnswerEntry {
		public String answerheading;
		public String answercontent;
	}

	/**
	 * Entries in file order. A missing stream (no cached copy, download or asset) is an
	 * IOException, which the popup reports like an unreadable file.
	 */
	public List<Entry> parse(InputStream in) throws XmlPullParserException,
			IOException {
		if (in == null)
			throw new IOException("No FAQ stream");

		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(in, null);

		List<Entry> entries = new ArrayList<Entry>();
		Entry entry = null;
		AnswerEntry answerEntry = null;

		for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser
				.next()) {
			if (type != XmlPullParser.START_TAG)
				continue;

			String name = parser.getName();
			if (name.equals("entry")) {
				entry = new Entry();
				entries.add(entry);
				answerEntry = null;
			} else if (entry == null) {
				continue;
			} else if (name.equals("title")) {
				entry.title = parser.nextText().trim();
			} else if (name.equals("question")) {
				entry.question = parser.nextText().trim();
			} else if (name.equals("answer")) {
				answerEntry = new AnswerEntry();
				entry.answerEntries.add(answerEntry);
			} else if (answerEntry == null) {
				continue;
			} else if (name.equals("answerheading")) {
				answerEntry.answerheading = parser.nextText().trim();
			} else if (name.equals("answercontent")) {
				answerEntry.answercontent = parser.nextText().trim();
			}
		}
		return entries;
	}
}
