package com.brivania.rwjsdk;

import org.xmlpull.v1.XmlPullParser;

/**
 * The application version the server offers (answer to <Version type='RW Android'>).
 */
public class Version extends Entity {

	private String number;

	@Override
	protected void initExternalHandlers() {
	}

	public Version(XmlPullParser xpp, OAParser parser) {
		super(xpp, parser);
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	/**
	 * Compares a version string with this one, part by part.
	 * @return negative if version is older than this one, 0 if equal, positive if newer
	 */
	public int compareWith(String version) {
		String[] mine = number.split("\\.");
		String[] other = version.split("\\.");
		for (int i = 0; i < Math.max(mine.length, other.length); i++) {
			int a = i < other.length ? part(other[i]) : 0;
			int b = i < mine.length ? part(mine[i]) : 0;
			if (a != b)
				return a < b ? -1 : 1;
		}
		return 0;
	}

	private static int part(String s) {
		int n = 0;
		for (int i = 0; i < s.length() && Character.isDigit(s.charAt(i)); i++)
			n = n * 10 + (s.charAt(i) - '0');
		return n;
	}
}
