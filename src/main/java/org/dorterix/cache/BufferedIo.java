package org.dorterix.cache;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ClosedChannelException;

import org.dorterix.Debug;

/**
 * performs actual movement of data from cache to backing store,
 * create page sets from underlying file if necessary.
 *
 */
class BufferedIo {
	/**
	 * number of bytes per cache page.
	 */
	protected int PAGE_SIZE=8192;
	/**
	 * selection mask for truncating offset address to nearest actual page boundary.
	 * with the default page size the lower 13 bits are cleared, as any valid
	 * page address is a multiple of 8192
	 */
	protected long PAGE_SIZE_MASK=-8192;
	/**
	 * number of new pages to add when the file needs to be extended.
	 */
	protected int PAGE_INCREMENT=16;
	/**
	 * the data file being used as a source
	 */
	private RandomAccessFile source;
	/**
	 * file path for error reporting purposes
	 */
	private String path;
	/**
	 * open the given file for reading and writing pages.
	 * @param path the source file used as a data source
	 */
	
	public void mapFile(String path) throws IOException {
		// Opens with "rw", which creates the file if it does not exist.
		source=new RandomAccessFile(path,"rw");
		this.path=path;
	}
	
	/**
	 * expand file by the current increment of pages at its end.
	 * @return page at the previous end of file, holding the last allocated buffer
	 */
	public synchronized Page newPage() throws IOException,FileAllocationException {
		int i;
		ByteBuffer newBuf=null;
		long pos=0;
		Page p;
		if (source == null) {
			throw new java.nio.channels.ClosedChannelException();
		}
		// Writes go through the channel, which shares its position with the file, so seeking here
		// makes the pages append at the end.
		source.seek(source.length());
		pos=source.length();
		for (i=0;i<PAGE_INCREMENT;i++) {
			newBuf=ByteBuffer.allocate(PAGE_SIZE);
			newBuf.order(ByteOrder.nativeOrder());
			// The fresh buffer has position 0 and limit PAGE_SIZE, so each write appends a full
			// zero-filled page.
			newBuf.mark();
			try {
				source.getChannel().write(newBuf);
			} catch (IOException e) {
				e.printStackTrace(System.out);
				// The file path becomes parameter {0} of the message.
				throw new FileAllocationException("allocation",new Object[] {path});
			}
		}
		p=new Page();
		p.buffer=newBuf;
		// pos is the old file length, so the returned page is the first of the new pages, even
		// though it holds the last allocated buffer.
		p.id=pos;
		return p;
	}
	
	
	/**
	 * make one page from the given page offset available by allocating a buffer and reading from disk.
	 * @param addr the position of the page within the file. However, the offset need not
	 * lie on a page boundary; it is truncated to the page boundary.
	 * @return newly initialised page buffer
	 * @exception EOFException if given page address lies outside file boundary
	 */
	public synchronized Object mapPage(long addr) throws IOException {
		ByteBuffer result=null;
		if (source == null) {
			throw new ClosedChannelException();
		}
		// Any address below the length is accepted; a final page shorter than PAGE_SIZE reads
		// short, and the remaining bytes stay zero.
		if (addr < source.length()) {
			result=ByteBuffer.allocate(PAGE_SIZE);
			result.order(ByteOrder.nativeOrder());
			result.mark();
			// The mask rounds down, e.g. with 8192-byte pages address 10000 reads from 8192.
			int count=source.getChannel().read(result,(addr & PAGE_SIZE_MASK));
			if (count != PAGE_SIZE) {
				Debug.getInstance().println("BufferedIo","mapPage()","read "+Integer.toString(count));
			}
			return result;
		}
		else {
			throw new EOFException();
		}
	}
	
	/**
	 * writing cache page out to file, after fxing write position at start 
	 * @param buffer the page buffer to be written
	 * @param addr the position in the channel to write out to
	 */
	public synchronized void sync(Object buffer,long addr) throws IOException {
		if (buffer == null) {
			throw new NullPointerException();
		}
		if (!(buffer instanceof ByteBuffer)) {
			throw new ClassCastException();
		}
		ByteBuffer toWrite=((ByteBuffer)buffer).duplicate();
		// rewind writes the whole page from byte 0 up to its limit, without changing the caller's
		// position.
		toWrite.rewind();
		source.getChannel().write(toWrite,addr);
	}
	/**
	 * force written data out to the file
	 */
	protected synchronized void flush() throws java.io.IOException {
		source.getChannel().force(false);
	}
	/**
	 * close the file, once its pages are written
	 */
	protected synchronized void close() throws java.io.IOException {
		source.close();
	}
	/**
	 * close file before finalising object
	 */
	protected void finalize() {
		try {
			if (source != null) {
				source.close();
			}
		}
		catch(Exception e) {}
	}
	/**
	 * set the size of subsequently allocated cache pages, and the
	 * matching page boundary mask.
	 * @param newSize number of bytes per page
	 */
	public synchronized void setPageSize(int newSize) {
		PAGE_SIZE=newSize;
		// This equals -newSize, a valid boundary mask only when newSize is a power of two, e.g.
		// 4096 gives ...F000.
		PAGE_SIZE_MASK=-1-(newSize-1);
	}
	/**
	 * get the size of pages as set during creating or by {@link BufferedIo#setPageSize(int)} .
	 * @return number of bytes per page
	 */
	public int getPageSize() {
		return PAGE_SIZE;
	}
	/**
	 * set increment by which file will accumulate new pages.
	 * @param newIncrement number of pages to add when file needs extending
	 */
	public void setIncrement(int newIncrement) {
		PAGE_INCREMENT=newIncrement;
	}
	/**
	 * return the number of pages to add as current file increment
	 * @return number of pages added when file needs extending.
	 */
	public int getIncrement() {
		return PAGE_INCREMENT;
	}
}
