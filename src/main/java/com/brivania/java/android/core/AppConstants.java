/*
 * String.format patterns: three decimals for ticket prices, nine for currency rates.
 */
package com.brivania.java.android.core;

public class AppConstants {

	public static final String TICKET_PRICE_DECIMAL_PRECISION_FORMAT = "%.3f";
	public static final String CURRENCY_RATE_DECIMAL_PRECISION_FORMAT = "%.9f";

}
