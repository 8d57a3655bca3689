/*
 * Reads and grows a file in fixed 8192-byte pages through memory mapping. mapFile opens the file
 * read-write and must run before newPage or mapPage, since both otherwise throw
 * ClosedChannelException. newPage appends a zeroed page at the file's end and maps it, mapPage
 * maps the page holding an existing address, and sync forces a mapped buffer back to the file.
 */
package org.dorterix.cache;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;

class MappedIo {
	private final int PAGE_SIZE = 8192;
	/**
	 * Masking with the complement of this value rounds an address down to its page start, e.g.
	 * 20000 becomes 16384.
	 */
	private final int PAGE_SIZE_MASK = 8191;
	private RandomAccessFile source;

	public void mapFile(String path) throws IOException {
		source = new RandomAccessFile(path, "rw");		
	}
	
	public Object newPage(Long newAddr) throws IOException {
		if (newAddr == null)
			throw new NullPointerException();
		if (source == null)
			throw new ClosedChannelException();
		byte[] emptyBuffer = new byte[PAGE_SIZE];
		source.seek(source.length());
		newAddr = source.getFilePointer();
		source.write(emptyBuffer);
		// map the page that starts at the new address
		return source.getChannel().map(FileChannel.MapMode.READ_WRITE, newAddr & ~PAGE_SIZE_MASK, PAGE_SIZE);
	}

	public Object mapPage(long addr) throws IOException {
		if (source == null)
			throw new ClosedChannelException();
		// An address at or past the file length is refused with EOFException rather than mapped.
		if (addr < source.length())
			return source.getChannel().map(FileChannel.MapMode.READ_WRITE, addr & ~PAGE_SIZE_MASK, PAGE_SIZE);
		else
			throw new EOFException();
	}

	public void sync(Object buffer, long addr) {
		if (buffer != null)
			if (buffer instanceof MappedByteBuffer)
				((MappedByteBuffer) buffer).force();
			else
				throw new ClassCastException();
		else
			throw new NullPointerException();
	}

	@Override
	protected void finalize() {
		try {
			if (source != null)
				source.close();
		} catch (Exception e) {
		}
	}

}
