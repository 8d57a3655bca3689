package org.dorterix;

import java.io.FileInputStream;
import java.util.Properties;

/**
 * contains list of persistent parameters relating to the overall operation of the cache 
 */
public class OptionList {
	/**
	 * option values held by this list
	 */
	Properties list;
	/**
	 * create an empty option list
	 */
	public OptionList() {
		list=new Properties();
	}
	/**
	 * get the text of specified option, or default if not available
	 * @param key option name
	 * @param defaultValue value to be returned if option not available
	 * @return option value
	 */
	public String get(String key, String defaultValue) {
		// Returns defaultValue for keys that were never set or loaded.
		return list.getProperty(key, defaultValue);
	}
	/**
	 * set specified option to given value
	 * @param key option name
	 * @param value option text to be set
	 */
	public void set(String key,String value) {
		list.setProperty(key, value);
	}
	/**
	 * loads list of application options from XML file
	 * @param optionList location of XML option file
	 * @return new option list, or null if the file could not be read
	 */
	public static OptionList load(String optionList)  {
		// Starts empty, so keys missing from the file fall back to callers' defaults.
		OptionList result=new OptionList();
		try {
			FileInputStream in;
			in = new FileInputStream(optionList);
			// Expects the Properties XML format; input in any other format lands in the catch
			// below.
			result.list.loadFromXML(in);
		} catch (Exception e) {
			// Any failure, including a missing file or malformed XML, gives null rather than a
			// partial list.
			result=null;
		}
		return result;
	}
}
