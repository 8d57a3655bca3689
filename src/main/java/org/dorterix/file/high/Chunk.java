package org.dorterix.file.high;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

import org.dorterix.cache.BufferReaderWriter;
import org.dorterix.cache.CachingException;

/**
 * A named, typed block of data stored in a buffer.
 * 
 * CHUNK structure :
 * 			: signature			Int32
 * 			: name				length prefixed UTF-8
 * 			: length			Int32
 * 			: ... DATA ...		length B
 */
class Chunk extends DataReaderWriterImpl {
	
	/**
	 * identifies which the type of the chunk
	 */
	protected int signature = 0;
	/**
	 * Default name 
	 */
	protected String name = null;
	/**
	 * This gives the offset in the mapped file
	 * where the chunk starts.
	 */
	protected int startOffset = 0;
	/**
	 * This gives the starting offset relatively
	 * to the buffer the chunk was read from.
	 */
	protected int relativeStartOffset = 0;
	/**
	 * The header contains the length of this
	 * chunk.
	 */
	protected int length = 0;
	
	/**
	 * Basic constructor.
	 * @param signature code defining chunk nature.
	 */
	public Chunk(int signature) {
		super();
		this.signature = signature;
	}
	
	/**
	 * Full constructor.
	 * @param signature type of the chunk
	 * @param size size of the stream
	 */
	public Chunk(int signature, int size) {
		super(size);
		this.signature = signature;
	}
	
	/**
	 * Outputs the chunk to appropriate target.
	 */
	public boolean store(BufferReaderWriter target) throws CachingException {
		final byte[] rawName;
		try {
			rawName = this.name.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			return false;
		}
		// The 12 bytes are the three Int32 fields (signature, name length, data length); the space
		// test also leaves one extra byte.
		if(target.remaining() > this.content.position() + rawName.length + 12 + 1) {
			target.writeInt32(this.signature);
			target.writeInt32(rawName.length);
			target.writeBytes(rawName, rawName.length);
			// The stored data length is the buffer position; the data follows at the target's
			// position.
			target.writeInt32(this.content.position());
			target.writeBytes(this.content.array(), this.content.position());
			return true;
		}
		return false;
	}
	
	/**
	 * Loads target chunk from storage.
	 * @param source array to read chunk from.
	 * @return null if we didn't find it
	 */
	public static Chunk load(final BufferReaderWriter source, final int currentPos) 
	{
		// currentPos may be 0.
		final int start = source.getPosition();
		// Fewer than 9 bytes cannot hold a signature and a name length, so no chunk is read.
		if(source.remaining() <= 8)return null;
		final int signature = source.readInt32();
		final int length = source.readInt32();
		Chunk result = new Chunk(signature);
		// The name and data lengths are checked against the remaining bytes, so a damaged header
		// gives null and not an oversized read.
		if(length + 4 <= source.remaining() && length >= 0) {
			final byte[] rawName = source.readBytes(length);
			try {
				result.name = new String(rawName, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				return null;
			}
			final int size = source.readInt32();
			if(size <= source.remaining() && size >= 0) {
			result.relativeStartOffset = start;
			// For example, a chunk at buffer offset 40 in a buffer mapped at 4096 has a
			// startOffset of 4136.
			result.startOffset = start + currentPos;
			result.length = size;
			// The data is copied into a new buffer, whose position is then its length, and the
			// source is left after the chunk.
			result.content = ByteBuffer.allocate(result.length);
			result.wr = new BufferReaderWriter(result.content);
			result.wr.copyFrom(source, source.getPosition(), result.length);
			result.content.position(result.length);
			source.setPosition(source.getPosition() + result.length);
			return result;
			} 
			return null;
		} else {
			return null;
		}
	}
	
}
