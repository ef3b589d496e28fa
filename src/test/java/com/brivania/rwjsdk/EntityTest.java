/*
 * Checks, under Robolectric so Android's pull parser runs in the JVM, how a parsed Version ranks
 * other version strings.
 */
package com.brivania.rwjsdk;

import static org.junit.Assert.assertEquals;

import android.util.Xml;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

@RunWith(RobolectricTestRunner.class)
public class EntityTest {
	@Test
	public void theAppVersionIsComparedWithTheServersPartByPartAsNumbers() throws Exception {
		XmlPullParser xpp = Xml.newPullParser();
		xpp.setInput(new StringReader("<Version><number>2.10.1</number></Version>"));
		Version offered = new Version(xpp, null);
		// Sign of the argument against 2.10.1: part 9 is below 10, so -1; a missing part counts as
		// 0.
		assertEquals(-1, offered.compareWith("2.9.7"));
		assertEquals(0, offered.compareWith("2.10.1.0"));
		assertEquals(1, offered.compareWith("2.11"));
		assertEquals(1, offered.compareWith("3.0-beta"));
	}
}
