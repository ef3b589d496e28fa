/*
 * Entity with no fields of its own; its session id setter stores the value in the AppSettings
 * singleton instead of on the instance.
 */
package com.brivania.rwjsdk;

import com.brivania.java.android.core.AppSettings;

import org.xmlpull.v1.XmlPullParser;

public class Auth extends Entity {
	
	@Override
	protected void initExternalHandlers() {
	}
	
	@Override
	protected void initEntities() {
	}
	
	public Auth(XmlPullParser xpp, OAParser parser) {
		super(xpp, parser);
	}
	public void setSession_id(String session_id) {
		AppSettings.getInstance().set_oaSessionId(session_id);
	}
}
