package com.brivania.java.android.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Locale;

/** Numbers as typed in the number dialog, in the decimal and grouping marks of the device's language. */
public class UtilTest {
	@Test
	public void aTypedNumberKeepsItsFractionInEachLanguage() {
		// In German the dot groups digits and the comma marks the decimal; in US English it is the
		// reverse.
		assertEquals(1234.5, Util.formatDoubleStringLocale("1.234,5", Locale.GERMANY), 0.001);
		assertEquals(1234.5, Util.formatDoubleStringLocale("1,234.5", Locale.US), 0.001);
	}
}
