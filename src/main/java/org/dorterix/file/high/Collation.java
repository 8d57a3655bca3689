package org.dorterix.file.high;

import java.text.Collator;
import java.util.Locale;

import org.dorterix.Debug;

/**
 * A class that wraps the mechanisms to set up the appropriate
 * collation of keys for a given index.
 *
 */
public class Collation {

	Collator current;
	String name;
	int mode;
	
	/**
	 * Base letters only.
	 */
	public static final int PRIMARY_MATCH = 1;
	/**
	 * Base letters and accents.
	 */
	public static final int SECONDARY_MATCH = 2;
	/**
	 * Full check, including case.
	 */
	public static final int TERTIARY_MATCH = 3;
	
	/**
	 * To specify default culture.
	 */
	public static final String DEFAULT_CULTURE = "(default)";
	
	/**
	 * Retrieves a specific strength on a specific culture.
	 * @param culture culture to query, or Collation.DEFAULT_CULTURE.
	 * @param matchLevel relative strength of the match
	 */
	public Collation(final String culture, final int matchLevel) 
	throws CollationNotAvailableException
	{
		final Locale[] all = Locale.getAvailableLocales();
		Locale selected = null;
		
		if(!culture.equals(Collation.DEFAULT_CULTURE)) {
			for(int i = 0; i < all.length; i++) {
				// Locales are matched by display name, and the last match wins.
				if(all[i].getDisplayName().equals(culture))selected = all[i];
			}
		} else {
			Debug.getInstance().println("Collation.<init>: getting default culture");
			selected = Locale.getDefault();
		}
		if(selected == null) {
			Debug.getInstance().println(new StringBuilder("Collation.<init> : collation not found :").append(culture).toString());
			throw new CollationNotAvailableException("locale", new Object[] { culture });
		}
		Collator c = Collator.getInstance(selected);
		if(c == null) {
			Debug.getInstance().println(new StringBuilder("Collation<init> : no collator for culture ").append(selected).toString());
			throw new CollationNotAvailableException("collation", new Object[] { culture });
		}
		// Reset to default now
		c.setStrength(Collation.SECONDARY_MATCH);
		if(matchLevel == Collation.PRIMARY_MATCH)c.setStrength(Collator.PRIMARY);
		if(matchLevel == Collation.SECONDARY_MATCH)c.setStrength(Collator.SECONDARY);
		if(matchLevel == Collation.TERTIARY_MATCH)c.setStrength(Collator.TERTIARY);
		this.current = c;
		this.name = culture;
		this.mode = matchLevel;
	}

	/**
	 * Retrieves the default collation at some specific level.
	 */
	public Collation(final int matchLevel) throws CollationNotAvailableException {
		Collator c = Collator.getInstance();
		if(c == null)throw new CollationNotAvailableException("collation", new Object[] { "*" });
		c.setStrength(Collation.SECONDARY_MATCH);
		if(matchLevel == Collation.PRIMARY_MATCH)c.setStrength(Collator.PRIMARY);
		if(matchLevel == Collation.SECONDARY_MATCH)c.setStrength(Collator.SECONDARY);
		if(matchLevel == Collation.TERTIARY_MATCH)c.setStrength(Collator.TERTIARY);
		this.current = c;
		this.name = Collation.DEFAULT_CULTURE;
		this.mode = matchLevel;
	}
	
	/**
	 * Return name of collation.
	 */
	public String getName() { return this.name; }

	/**
	 * Returns level.
	 */
	public int getLevel() { return this.mode; }

	/**
	 * Extracts collation key from passed string.
	 */
	public byte[] generate(final String s) {
		// The bytes follow this collator's ordering, so they can be compared as index keys.
		return this.current.getCollationKey(s).toByteArray();
	}
	
}
