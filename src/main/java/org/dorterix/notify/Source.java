package org.dorterix.notify;

import java.util.HashMap;

/**
 * A repository master object that sends events
 * 
 */
public class Source {

	// each source needs to be able to send information
	// on what it dispatches
	HashMap<Integer, MessageQueueTable> dispatch;

	// static repository that give access to any sources at any time
	static Source[] repository = null;
	// its name
	SourceType type;

	/**
	 * base constructor
	 */
	protected Source() {
		super();
		// Maps each event code to the queues subscribed to it; a code nobody subscribed to has no
		// entry.
		dispatch = new HashMap<Integer, MessageQueueTable>();
	}

	/**
	 * Method getSourceType.
	 * 
	 * @return SourceType resource topic
	 */
	public SourceType getSourceType() {
		return type;
	}

	/**
	 * Method register. register a source of data for clients
	 * 
	 * @param type
	 *            resource topic
	 * @return Source resource repository
	 */
	static public Source register(SourceType type) {
		Source result;

		// create source
		result = new Source();
		// The repository is created lazily with one slot per SourceType, so each type holds at
		// most one source.
		if (repository == null) {
			// repository actually contains all the types of sources
			repository = new Source[SourceType.values().length];
		}
		// attach resource topic to source
		result.type = type;

		// register source
		repository[type.ordinal()] = result;

		// return source
		return result;
	}

	/**
	 * Method getByType.
	 * 
	 * @param type
	 *            resource topic
	 * @return Source resource repository
	 */
	static Source getByType(SourceType type) {
		if (repository == null) {
			// repository actually contains all the types of sources
			repository = new Source[SourceType.values().length];
		}
		// return source
		return repository[type.ordinal()];
	}

	/**
	 * Method send. send the given message to all subscribed clients
	 * 
	 * @param msg
	 *            given message
	 */
	public void send(Message msg) {
		// Stamps the message with this source's type, overriding whatever the sender set.
		msg.source = type;
		MessageQueueTable table = dispatch.get(msg.eventCode);
		// An event code with no subscribers is dropped silently.
		if (table != null) {
			table.send(msg);
		}
	}

	/**
	 * Method unregister. unregister the resource repository
	 */
	public void unregister() {
		// Clears the slot even if a later register call has since replaced this source.
		repository[type.ordinal()] = null;
	}
}
