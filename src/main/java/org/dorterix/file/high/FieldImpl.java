package org.dorterix.file.high;

import java.nio.ByteBuffer;
import java.util.HashMap;

import org.dorterix.cache.BufferReaderWriter;
import org.dorterix.cache.CachingException;
import org.dorterix.file.Field;

/**
 * A field of a tuple, kept as a chunk inside the tuple's chunk.
 */
class FieldImpl implements Field {

	protected Chunk content;

	protected int length;

	protected int signature;

	protected PopulationImpl container;

	protected String name;

	public String getName() {
		return this.name;
	}

	public int getSize() {
		return this.length;
	}

	public byte[] getData() {
		// The position is the number of bytes written, not the buffer's capacity.
		final byte[] result = new byte[this.content.content.position()];
		System.arraycopy(this.content.content.array(), 0, result, 0, result.length);
		return result;
	}

	/**
	 * Sets the value of the field, which is stored with its tuple.
	 */
	public void setData(final byte[] data) {
		// A new buffer of exactly the data's length, with a new reader/writer on it, since the old
		// one wraps the old buffer.
		this.content.content = ByteBuffer.allocate(data.length);
		this.content.wr = new BufferReaderWriter(this.content.content);
		// After put the position equals data.length, which getData copies back.
		this.content.content.put(data);
		this.length = data.length;
		this.container.changed = true;
	}

	/**
	 * Reads the field chunks of a tuple.
	 * @param source the data of the tuple
	 * @param currentPos offset of the tuple in its page
	 * @param owner population of the tuple
	 * @return the fields by name
	 */
	static HashMap<String, FieldImpl> loadFields(final BufferReaderWriter source, final int currentPos,
			final PopulationImpl owner) {
		final HashMap<String, FieldImpl> result = new HashMap<String, FieldImpl>();
		// Fields are read from the start of the tuple data, whatever the reader's position was.
		source.setPosition(0);
		Chunk c = Chunk.load(source, currentPos);
		// Chunk.load gives null after the last field chunk.
		while (c != null) {
			final FieldImpl f = new FieldImpl();
			f.content = c;
			f.length = c.length;
			f.signature = c.signature;
			f.container = owner;
			f.name = c.name;
			// Keyed by name: a later chunk with the same name replaces an earlier one.
			result.put(f.name, f);
			c = Chunk.load(source, currentPos);
		}
		return result;
	}

	/**
	 * Writes the fields into the chunk of their tuple.
	 * @return false if they do not fit
	 */
	static boolean save(final Chunk target, final HashMap<String, FieldImpl> fields) throws CachingException {
		// HashMap order, so fields are stored in no fixed order; loadFields finds them again by
		// name.
		for (final FieldImpl f : fields.values()) {
			f.content.signature = f.signature;
			f.content.name = f.name;
			// Stops at the first field that does not fit; fields already written stay in target.
			if (!f.content.store(target.wr))
				return false;
		}
		// Keeps the buffer position in step with the bytes written through wr.
		target.content.position(target.wr.getPosition());
		return true;
	}

}
