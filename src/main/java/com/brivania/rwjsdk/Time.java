package com.brivania.rwjsdk;

import android.util.Log;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds one date read from a Time element or passed in directly.
 */
public class Time extends Entity {

	private DateEntity date;

	public Time(DateEntity lastUpdated) {
		init();
		setDate(lastUpdated);
	}

	@SuppressWarnings("rawtypes")
	public Time(XmlPullParser xpp, OAParser parser) {
		init();
		Class[] paramTypes = new Class[1];
		try 
		{
			int eventType = xpp.getEventType();
			
			String tag = "";
			String value = "";
			Entity ent = null;
		
			// Reads until the closing Time tag or the end of the document. The opening Time tag
			// itself is skipped.
			while (eventType!=XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.END_TAG && xpp.getName().equals("Time")) {
					break;
				}
				else if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("Time")) {
					eventType = xpp.next();
					continue;
				}
				else if (eventType == XmlPullParser.START_TAG) {
					tag = xpp.getName();

					Log.d(getLogTAG(), tag);
					
					// Every child element is built as a DateEntity, whatever its name. The
					// externalHandlers map is not consulted here.
					String compType = "DateEntity";
					
					if (compType != null) {

						// Moves past the start tag so that the DateEntity constructor begins
						// inside the element.
						xpp.next();

						try {
							Class c = Class.forName("com.brivania.rwjsdk."+compType);
							Constructor constructor = c.getDeclaredConstructor(new Class[] {XmlPullParser.class, OAParser.class});
							constructor.setAccessible(true);
							ent = (Entity)constructor.newInstance(xpp, parser);

							Log.d(getLogTAG(), ent.toString());

							// set method
							paramTypes[0] = ent.getClass();
							
							// The setter name is "set" plus the capitalised tag, so starts calls
							// setStarts. last_updated is mapped to setDate instead.
							String type = tag.substring(0, 1).toUpperCase() + tag.substring(1);
							if (tag.equals("last_updated")) {
								type = "Date";
							}
							java.lang.reflect.Method method = this.getClass().getMethod("set"+ type,paramTypes);
							Object[] arglist = {ent};
							method.invoke(this, arglist);	

							ent = null;
						}  
						catch (NoSuchMethodException ex) {
							// A reflection failure is logged and the element is skipped. Parsing
							// then continues with the next event.
							Log.d(getLogTAG(), "Method either doesn't exist or is not public: "+ ex.toString());
						}
						catch (InvocationTargetException ex) {
							Log.d(getLogTAG(), "Method could not be executed: "+ ex.toString());
						}
						catch (IllegalAccessException ex) {
							Log.d(getLogTAG(), "Access exception: "+ ex.toString());
						}
						catch (ClassNotFoundException e) {
						} 
						catch (InstantiationException e) {
						}
						
						// Clearing tag stops this element's own end tag from also triggering a
						// String setter.
						value = "";
						tag = value;
					}							
				}
				else if (eventType == XmlPullParser.TEXT) {
					value = xpp.getText();
					Log.d(getLogTAG(), value);
				}
				else if (eventType == XmlPullParser.END_TAG && xpp.getName().equals(tag) && ent == null) {
					try {
						// set method
						String type = tag.substring(0, 1).toUpperCase() + tag.substring(1);
						paramTypes[0] = String.class;
						java.lang.reflect.Method method = this.getClass().getMethod("set"+ type,paramTypes);
						Object[] arglist = {value};
						method.invoke(this, arglist);
					}
					catch (NoSuchMethodException ex) {
						Log.d(getLogTAG(), "Method either doesn't exist or is not public: "+ ex.toString());
					}
					catch (InvocationTargetException ex) {
						Log.d(getLogTAG(), "Method could not be executed: "+ ex.toString());
					}
					catch (IllegalAccessException ex) {
						Log.d(getLogTAG(), "Access exception: "+ ex.toString());
					}

					value = "";
					tag = value;
				}
				
				eventType = xpp.next();
			}
			
		} catch (XmlPullParserException e) {
			Log.d(getLogTAG(), e.getMessage());
		} catch (IOException e) {
		}
	}
	
	protected void initExternalHandlers() {
		externalHandlers.put("last_updated", "DateEntity");
	}

	public DateEntity getDate() {
		return date;
	}

	public void setDate(DateEntity last_updated) {
		this.date = last_updated;
	}

}
