package org.dorterix.notify;

/**
 * a Message sent form a source
 * 
 */
public class Message {

	// should have a good source
	SourceType source;

	// of an event of specified type, with eventual specific useful data
	public int eventCode;

	/**
	 * base constructor
	 */
	public Message() {
		// nothing to do here
	}

	/**
	 * base constructor
	 * 
	 * @param type
	 *            type of the sending source
	 */
	protected Message(SourceType type) {
		// Only the protected constructor sets the source; Source.send overwrites it with the
		// sending source's type anyway.
		source = type;
	}

	/**
	 * server or engine or runtime or file it's comming from
	 * 
	 * @return SourceType source
	 */
	public SourceType getSourceType() {
		// Null until a constructor or Source.send has set it.
		return source;
	}

	/**
	 * event specific information
	 */
	public Object[] data = new Object[0];
}
