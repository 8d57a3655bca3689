package org.dorterix;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Manage language-specific error messages
 */
abstract public class LanguageNeutralException extends Exception {
    private static final long serialVersionUID = 1L;
	/**
	 * message table, error code and SQL error code identifying this error
	 */
	public String errorTable,errorCode,sqlErrorCode;
	/**
	 * Replacement values for placeholders {0}, {1}... in the message text; index j fills
	 * placeholder j.
	 */
	public Object[] parameters;
	/**
	 * constructor to initialise the exception path
	 * @param source an exception from which this exception was caused
	 * @param code error code to be looked up in the message table
	 */
	public LanguageNeutralException(LanguageNeutralException source,String code) {
		super(source);
		errorCode=code;
		// An empty array rather than null, so the substitution loop in getLocalizedMessage runs
		// zero times.
		parameters=new Object[0];
	}
	/**
	 * constructor to initialise the exception path
	 * @param causedBy the exception that, by being thrown, prompts the throwing of the meta-exception.
	 * @param code the error code, to be looked up in the message table
	 */
	public LanguageNeutralException(Exception causedBy,String code) {
		super(causedBy);
		errorCode=code;
		parameters=new Object[0];
	}
	/**
	 * constructor to hold exception error code easily
	 * @param code error code to be looked up in the message table
	 */
	public LanguageNeutralException(String code) {
		errorCode=code;
		parameters=new Object[0];
	}
	/**
	 * constructor to hold exception error code easily
	 * @param code error code to be looked up in the message table
	 * @param params as used with string subistitution
	 */
	public LanguageNeutralException(String code,Object[] params) {
		errorCode=code;
		// The array is kept as given; a null here makes getLocalizedMessage throw once a message
		// is found.
		parameters=params;
	}
	/**
	 * get localised text for given error code, without parameter 
	 * substitution
	 * @param tableId table in which error code should be present
	 * @param errorCode error code to be exposed
	 * @param languageCode  2-letter language code
	 * @return localised message, or null if message unavailable
	 */
	protected String getTextResource(String tableId,String errorCode,String languageCode) {
	    String[] table=null;
		String result=null;
		try {
			// When the bundle or the key is absent, table stays null and the method returns null.
			ResourceBundle res=ResourceBundle.getBundle("org.dorterix.resource.MessageTable",new Locale(languageCode));
			table=res.getStringArray(tableId);
		}
		catch (MissingResourceException noMessagesForLanguage) {
			;
		}
		if (table != null) {
			int i;
			// The table is a flat list of code and text pairs, e.g. {"E1","text1","E2","text2"}. A
			// trailing odd entry is ignored, and the last matching code wins.
			for (i=0;i<table.length-1;i+=2) {
				if (table[i].equals(errorCode)) {
					result=table[i+1];
				}
			}
		}
		// An empty message counts as missing, so the caller falls back to its generic text.
		if ((result != null) && (result.length() == 0)) {
			result=null;
		}
		return result;
	}
	/**
	 * @return the English message text
	 */
	@Override
	public String getMessage() {
		return getLocalizedMessage("en");
	}
	/**
	 * provide default implementation of localised message retrieval
	 * @param languageCode 2-letter language code
	 * @return message
	 */
	public String getLocalizedMessage(String languageCode) {
		String retrievedMsg=getTextResource(this.errorTable,this.errorCode,languageCode);
		if (retrievedMsg != null) {
			for (int j=0;j<parameters.length;j++) {
				// The form {j#T} means parameter j is itself a code to look up in table T, e.g.
				// {0#Units} with parameter "kg" looks up "kg" in table "Units".
				Pattern p=Pattern.compile("\\{"+Integer.toString(j)+"#[a-zA-Z]+}");
				Matcher m=p.matcher(retrievedMsg);
			   if (m.find()) {
				   // Strips the braces, turning "{0#U}" into "0#U"; the next step keeps only the
				   // table name after '#'.
				   String tag=retrievedMsg.substring(m.start()+1,m.end()-1);
				   if (tag.indexOf("#") >= 0) {
					   tag=tag.substring(tag.indexOf("#")+1);						   
				   }

				   // The nested text is used as a regex replacement without quoting, so '$' or '\'
				   // in it is interpreted. If the nested lookup returns null, this throws.
				   retrievedMsg=retrievedMsg.replaceFirst("\\{"+Integer.toString(j)+"#[a-zA-Z]+}",getTextResource(tag,parameters[j].toString(),languageCode));
				}
				else if (retrievedMsg.contains("{"+Integer.toString(j)+"}")) {
					// quoteReplacement keeps '$' and '\' in parameter text literal.
					retrievedMsg=retrievedMsg.replaceFirst("\\{"+Integer.toString(j)+"\\}",Matcher.quoteReplacement(parameters[j].toString()));
				}
			}
			return retrievedMsg;
		}
		else {
			// Used when no localised text exists, so the caller always gets a non-null message.
			retrievedMsg="error type "+this.errorTable+"."+this.errorCode+" occurred. no message available for this error";
			return retrievedMsg;
		}
	}
}
