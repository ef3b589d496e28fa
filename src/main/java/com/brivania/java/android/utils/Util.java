package com.brivania.java.android.utils;

import com.brivania.java.android.ui.list.ListRecord;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

public class Util {

	/**
	 *  @param listToSort ListRecord list
	 */
	public static void sortList(List<ListRecord> listToSort) {
		// Sorts the caller's list in place; Collections.sort is stable, so records with equal
		// values keep their order.
		Collections.sort(listToSort, new ListRecordComparator());
	}
	/**
	 * Orders records by the natural order of getRecordValue().
	 */
	static public class ListRecordComparator implements Comparator<ListRecord> {
		@Override
		public int compare(ListRecord rec1, ListRecord rec2) {
			return (rec1.getRecordValue().compareTo(rec2.getRecordValue()));
		}
	}
	/**
	 *  @param val String value
	 *  @return int value, 0 if the value cannot be parsed
	 */
	public static int parseInt(String val){
		int retVal = 0;
		// Null, empty, whitespace-padded or out-of-int-range input all throw NumberFormatException
		// here and yield 0.
		try {
			retVal = Integer.parseInt(val);
		}
		catch (NumberFormatException ex) {
			retVal = 0;
		}
		return retVal;
	}
	
	/**
	 *  @param val String value
	 *  @return double value
	 */
	public static double parseDouble(String val){
		char decimal, groupSeparator;
		
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();;
		decimal = symbols.getDecimalSeparator();
		// In a locale whose decimal separator is a comma, dots become commas so "1.5" still parses
		// as one and a half.
		if (decimal == ',') {
			val = val.replace(".", ",");
		}
		groupSeparator = symbols.getGroupingSeparator();
		// In a locale that groups with commas, commas are dropped first, e.g. "1,234.5" becomes
		// "1234.5" under the US locale.
		if (groupSeparator == ',') {
			val = val.replace(",", "");
		}
		
		double retVal = 0;
		NumberFormat format;
		
		try {
			format = NumberFormat.getInstance();
			Number number;
			// NumberFormat.parse reads the longest valid prefix, so "12abc" gives 12. Input with
			// no leading number throws ParseException and the method returns 0.
			number = format.parse(val);
			retVal = number.doubleValue();
		}
		catch (NumberFormatException ex) {		
			retVal = 0;
		}
		catch (ParseException e) {
			e.printStackTrace();
		}

		return retVal;
	}
	
	/**
	 *  @param total double value
	 *  @param currency ISO 4217 currency code, may be null or empty
	 *  @param decimal_precision number of the fraction digits
	 *  @return formatted price string
	 */
	public static CharSequence formatPrice(double total, String currency, int decimal_precision) {
		NumberFormat nf = NumberFormat.getCurrencyInstance();
		// With a precision of 2, 3.5 formats as "$3.50" under the US locale.
		nf.setMaximumFractionDigits(decimal_precision);
		nf.setMinimumFractionDigits(decimal_precision);
		if(currency != null && currency.length()>0){
			Currency cur = null;
			try{
				cur = Currency.getInstance(currency);
			}
			catch(IllegalArgumentException ex){
				// nothing wrong - incorrect or not found currency
			}
			// An unknown or malformed code keeps the default locale's currency.
			if(cur != null){
				nf.setCurrency(cur);
			}
		}
		return nf.format(total);		
	}
	
	public static CharSequence formatDouble(double total, int decimal_precision) {
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(decimal_precision);
		nf.setMinimumFractionDigits(decimal_precision);
		return nf.format(total);
	}
	
	public static double formatDoubleStringLocale(String doubleValueString, Locale locale) {
		NumberFormat nf = NumberFormat.getInstance(locale);
		nf.setMaximumFractionDigits(2);
		nf.setMinimumFractionDigits(2);
		Double doubleValue = 0.0;
		try {
			if (nf instanceof DecimalFormat) {
				DecimalFormatSymbols sym = ((DecimalFormat) nf).getDecimalFormatSymbols();
				String decSeparator = String.valueOf(sym.getDecimalSeparator());
				String groupSeparator = String.valueOf(sym.getGroupingSeparator());
				
				// Grouping separators are removed, and both dots and the locale separator end up
				// as the locale separator, e.g. German "1.234,5" becomes "1234,5".
				doubleValue = nf.parse(doubleValueString.replace(String.valueOf(groupSeparator), "")
						.replace(String.valueOf(decSeparator), ".").replace(".", String.valueOf(decSeparator)))
						.doubleValue();
				// Formatting and parsing again rounds to two fraction digits, e.g. 3.14159 becomes
				// 3.14. A NumberFormat that is not a DecimalFormat leaves 0.0.
				doubleValue = nf.parse(nf.format(doubleValue)).doubleValue();
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return doubleValue;
	}
	
	/**
	 *  @param stringArray string value with numbers separated by the delimiter
	 *  @param delimiter regular expression used to split the string
	 *  @return List<Integer> integers list, null if the string is null or empty
	 */
	public static List<Integer> stringsToIntegers(String stringArray, String delimiter){
		List<Integer> result = null;
		if (null != stringArray && stringArray.length() > 0) {
			result = new ArrayList<Integer>();
			// Empty tokens become 0 through parseInt, and split drops trailing empty tokens:
			// "1,,3," gives [1, 0, 3].
			String[] strNumbers = stringArray.split(delimiter);
			for (String strNumber : strNumbers) {
				result.add(parseInt(strNumber));
			}
		}

		return result;
	}
	
    /**
     * @throws NullPointerException 
     * @param data Accepts array of characters, converts that array 
     *                to hexadecimal string representation  
     */
    public static String asciiToHexString(char[] data) {
    	StringBuffer hex = new StringBuffer();
    	for (char c:data) {
    		// Digits are not zero-padded: 'A' gives "41" but '\n' gives "a".
    		hex.append(Integer.toHexString(c));      
    	}
    	return hex.toString();
    }	    
    
    /**
     * Reads the stream content to the String then encodes it to Base64 format
     * @param inStream
     * @return encoded to Base64 String
     */
	public static String streamToBase64(InputStream inStream) {
		if (inStream == null) {
			throw new IllegalArgumentException("The input stream is null"); 
		}
		
		// The stream is decoded with the platform default charset.
		InputStreamReader inReader = new InputStreamReader(inStream);
		BufferedReader buffReader = new BufferedReader(inReader);
		StringBuffer content = new StringBuffer();
		String textBase64 = "";
		String line;   // line breaks are written as the character references &#13;&#10;
		
		try{
			line = buffReader.readLine();
			while (line != null) {
				content.append(line);
				// Every line, including the last, ends with the reference pair, so the original
				// line terminators are not kept.
				content.append("&#13;&#10;");
				line = buffReader.readLine();
			}
			// The XML declaration is prepended before encoding. On an IOException the method
			// returns an empty string.
			textBase64 = Base64.encodeBytes(("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" + content.toString()).getBytes("UTF-8"), 8);
		}
		catch (IOException ex) {
			ex.printStackTrace();
		}

		return textBase64;
	}
}
