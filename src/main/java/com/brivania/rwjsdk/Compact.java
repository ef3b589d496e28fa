package com.brivania.rwjsdk;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Unlike the other entities, the constructor does not call the superclass parser. It reads the XML
 * itself.
 */
public class Compact extends Entity {
	
	@Override
	protected void initExternalHandlers() {
		
	}
	
	private List<String> _compact_response_list = new ArrayList<String>();
	
	/**
	 * <p>Takes the response string (comma delimited compact format) and turn it into a list.</p>
	 * 
	 * 
	 * @param xpp  XMLPullParser Object used to read the XML document
	 * @param parser The parser object is not used in this class
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	public Compact(XmlPullParser xpp, OAParser parser) throws XmlPullParserException, IOException
	{
		// Parsing starts at the parser's current event and stops at the first END_TAG. If the
		// element has no text, the list stays empty. If there are several text events, the last
		// one wins.
		int eventType = xpp.getEventType();	
		
		while (eventType!=XmlPullParser.END_TAG) {
			
			switch (eventType) {
				case XmlPullParser.START_TAG:
					break;
				case XmlPullParser.END_TAG:
					break;
				case XmlPullParser.TEXT:
					
					// Arrays.asList returns a fixed-size list, so adding to or removing from
					// getResponseList() throws. Items are not trimmed, and trailing empty items
					// are dropped: "1,2," gives [1, 2].
					_compact_response_list = Arrays.asList(xpp.getText().split(","));
					
					break;
			}
			eventType = xpp.next();
		}	
	}
	/**
	 * <p>Returns the response list as a String.</p><br>
	 * 
	 * Example:
	 * <pre>
	 * 
	 * Response<br>
	 * get compact employee count
	 * </pre>
	 * 
	 * Usage
	 * <pre>
	 * for (int x=0;x&lt;comp.getCount();x++) {
	 * 	     
	 *	     String item = comp.getItem(x);
	 * 	     
	 * }
	 *  
	 *  </pre>
	 *         
	 * @return  List<String> Simply a standard Java List of results particular to the request
	 *
	 */
	public List<String> getResponseList() {
		// Returns the internal list itself, not a copy.
		return _compact_response_list;
	}
	/**
	 * <p>Returns the response list as an Integer.</p><br>
	 * 
	 * Example:
	 * <pre>
	 * 
	 * Response<br>
	 * get compact employee id
	 * </pre>
	 * 
	 * Usage
	 * <pre>
	 * List&lt;Integer&gt; ids = comp.getResponseListAsIntegers();
	 * for (int x=0;x&lt;ids.size();x++) {
	 * 	     
	 *	     int item = ids.get(x);
	 * 	     
	 * }
	 *  
	 *  </pre>
	 *         
	 * @return  List<Integer> Simply a standard Java List of results particular to the request
	 *
	 */
	public List<Integer> getResponseListAsIntegers() {
		List<Integer> integer_list = new ArrayList<Integer>();
		for (String s : _compact_response_list)
		{
			// Any item that is not a plain integer, including one with surrounding spaces, throws
			// NumberFormatException.
			integer_list.add(Integer.valueOf(s));
		}
		return integer_list;
	}
	/**
	 * <p>Returns the compact data item at the provided integer index position.</p><br>
	 * 
	 * Example:
	 * <pre>
	 * 
	 * Response<br>
	 * get compact employee count
	 * </pre>
	 * 
	 * Usage
	 * <pre>
	 * for (int x=0;x&lt;comp.getCount();x++) {
	 * 	     
	 *	     String item = comp.getItem(x);
	 * 	     
	 * }
	 *  
	 *  </pre>
	 *         
	 * @param index position of the item
	 * @return  String The comma delimited item at the given position
	 *
	 */  
	public String getItem(int index)
	{
		return _compact_response_list.get(index);
	}
	/**
	 * <p> Returns the total number of compact data value found.</p><br>
	 * 
	 * Example:
	 * <pre>
	 * 
	 * Response<br>
	 * get compact employee count
	 * </pre>
	 * 
	 * Usage
	 * <pre>
	 * for (int x=0;x&lt;comp.getCount();x++) {
	 * 	     
	 *	     String item = comp.getItem(x);
	 * 	     
	 * }
	 *  
	 *  </pre>
	 *         
	 * @return  int Number of comma separated items in the compact response. 
	 *
	 */ 
	public int getCount()
	{
		return _compact_response_list.size();
	}
}
