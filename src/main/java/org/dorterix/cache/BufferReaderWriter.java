package org.dorterix.cache;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.dorterix.Debug;

/**
 * read/write data from/to a buffer, associating it with array
 */
public class BufferReaderWriter {
	/**
	 * flag set true if storage of cache page is marked 'write-protected'. 
	 * Write methods throw ReadOnlyBufferException while it is set.
	 */
	protected boolean readOnly=false;
	/**
	 * current point in buffer with which data will be read/written
	 */
	protected ByteBuffer buffer;
	/**
	 * encode object to interpret strings in virtual file
	 */
	protected Charset unicodeEncoder;
	/** 
	 * create a reader/writer on a duplicate of the given buffer
	 * @param buf buffer to be used as primary storage for page contents
	 */
	public BufferReaderWriter(Object buf) {
		if (buf == null) {
			throw new NullPointerException();
		}
		if (!(buf instanceof ByteBuffer)) {
			throw new ClassCastException();
		}
		// The duplicate shares content with the caller's buffer but has its own position, limit
		// and mark. Byte order is not copied and starts big-endian.
		buffer=((ByteBuffer)buf).duplicate();
		// UTF-16 encode writes a byte order mark, and decode honours one, so stored strings carry
		// two extra leading bytes.
		unicodeEncoder=Charset.forName("utf-16");
	}
	/**
	 * is this page read-only? and so unsuitable for modification.
	 * @return true if read only
	 */
	public boolean isReadonly() {
		return readOnly;
	}
	/**
	 * is the native platform little-endian.
	 * @return true if system is little endian, false otherwise
	 */
	public static boolean isNativeLittleEndian(){
		//hopefully the VM will be smart enough to know it doesn't have
		//to check the byte order every time this is called
		if (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN) {
			return true;
		} 
		else {
			return false;
		}
	}
	/**
	 * is this buffer little-endian.
	 * @return true if buffer is little-endian, false otherwise
	 */
	public boolean isLittleEndian(){
		if (buffer.order() == ByteOrder.LITTLE_ENDIAN) {
			return true;
		} 
		else {
			return false;
		}
	}
	/**
	 * set endian-mode expressed through associated buffer.
	 * @param value true for little endian, big endian otherwise 
	 */
	public void setLittleEndian(boolean value){
		if (value) {
			buffer.order(ByteOrder.LITTLE_ENDIAN);
		}
		else {
			buffer.order(ByteOrder.BIG_ENDIAN);
		}
	}
		
	/**
	 * get the point in this page that will next be read/written to.
	 * @return the position within the current data structure from which data will be read
	 */
	public int getPosition() {
		return buffer.position();
	}
	/**
	 * assign the point in this page at which the next read/write will occur
	 * @param offset the position to be moved to
	 */
	public void setPosition(int offset) {
		// rewind also discards the mark. A negative offset or one past the limit throws
		// IllegalArgumentException from position().
		buffer.rewind();
		if (offset != 0) {
			buffer.position(offset);
		}
	}

	/**
	 * determine maximum number of bytes that can be written to this cache page
	 * before exceeding its capacity
	 * @return number of bytes reading or writing without modifying buffer size
	 */
	public int remaining(){
		Debug.getInstance().println("BufferReaderWriter", "remaining()", "limit is "+Integer.toString(buffer.limit()));
		Debug.getInstance().println("BufferReaderWriter", "remaining()", "remaining is "+Integer.toString(buffer.remaining()));
		return buffer.remaining();
	}

	/**
	 * read a value from buffer.
	 * @return integer value stored at current offset within cache page.
	 */
	public byte readInt8(){
		return buffer.get();
	}

	/**
	 * read a value from buffer.
	 * @return integer value stored at current offset within cache page.
	 */
	public short readInt16(){
		return buffer.getShort();
	}
	/**
	 * read a value from buffer.
	 * @return integer value stored at current offset within cache page.
	 */
	public int readInt32(){
		return buffer.getInt();
	}

	/**
	 * read a signature that is stored as four single bytes, most significant first
	 * @return signature from buffer
	 */
	public int readSignature(){
		byte raw[]=new byte[4];
		raw[0]=buffer.get();
		raw[1]=buffer.get();
		raw[2]=buffer.get();
		raw[3]=buffer.get();
		// Each byte is taken unsigned, so any value written by writeSignature reads back.
		return ((raw[0]&0xFF)*16777216+(raw[1]&0xFF)*65536+(raw[2]&0xFF)*256+(raw[3]&0xFF));
	}
	/**
	 * read a value from buffer.
	 * @return integer value stored at current offset within cache page.
	 */
	public long readInt64(){
		return buffer.getLong();
	}
	/**
	 * read a value from buffer.
	 * @return floating point value stored at current offset within cache page.
	 */
	public float readFloat32(){
		return buffer.getFloat();
	}
	/**
	 * read a value from buffer.
	 * @return floating point value stored at current offset within cache page.
	 */
	public double readFloat64(){
		return buffer.getDouble();
	}
	/**
	 * read a value from buffer.
	 * @return date stored as milliseconds at current offset within cache page.
	 */
	public Date readDate32(){
		// Despite the name this reads 8 bytes holding epoch milliseconds, matching writeDate32.
		long v=buffer.getLong();
		return new Date(v);
	}
	/**
	 * read a BCD-encoded date value from buffer
	 * @return calendar value stored at current offset within cache page.
	 */
	public Calendar readDate64(){
		final byte HIGH_NIBBLE=(byte)0xf0;
		final byte LOW_NIBBLE=(byte)0x0f;
		final byte NIBBLE_FACTOR=16;
		final int OFFSET_FACTOR=15*60*1000;
		byte[] digits=new byte[8];
		buffer.get(digits,0,8);
		// Each byte holds two decimal digits, high nibble first, e.g. 0x20 0x24 decodes to year
		// 2024. The &0xff stops sign extension before the divide by 16.
		int year=((digits[0]&HIGH_NIBBLE&0xff)/NIBBLE_FACTOR)*1000+(digits[0]&LOW_NIBBLE)*100;
		year+=((digits[1]&HIGH_NIBBLE&0xff)/NIBBLE_FACTOR)*10+(digits[1]&LOW_NIBBLE);
		int month=((digits[2]&HIGH_NIBBLE&0xff)/NIBBLE_FACTOR)*10+(digits[2]&LOW_NIBBLE);
		int day=((digits[3]&HIGH_NIBBLE&0xff)/NIBBLE_FACTOR)*10+(digits[3]&LOW_NIBBLE);
		int hour=((digits[4]&HIGH_NIBBLE&0xff)/NIBBLE_FACTOR)*10+(digits[4]&LOW_NIBBLE);
		int minute=((digits[5]&HIGH_NIBBLE&0xff)/NIBBLE_FACTOR)*10+(digits[5]&LOW_NIBBLE);
		int second=((digits[6]&HIGH_NIBBLE&0xff)/NIBBLE_FACTOR)*10+(digits[6]&LOW_NIBBLE);
		// Byte 7 is a signed count of 15-minute units, e.g. 4 means +60 minutes.
		int zone=digits[7];
		// month goes in as stored, the 0-based Calendar.MONTH that writeDate64 wrote.
		Calendar c = new GregorianCalendar(year,month,day,hour,minute,second);
		c.set(Calendar.ZONE_OFFSET,zone*OFFSET_FACTOR);
		return c;
	}
	/**
	 * read a fully parameterized string value from the buffer.
	 * @return a string value constructed from the buffer.
	 * @param octetSize size in bytes of the string.
	 */
	public String readString(int octetSize){
		byte rawstring[]=new byte[octetSize];
		// octetSize must be the stored byte length, as given by getByteSize, and not the character
		// count.
		this.buffer.get(rawstring,0,octetSize);
		ByteBuffer stringBuf=ByteBuffer.wrap(rawstring);
		
		return unicodeEncoder.decode(stringBuf).toString();
	}
	/**
	 * read a value from buffer.
	 * @return boolean value stored at current offset within cache page.
	 */
	public boolean readBoolean(){
		byte buf=buffer.get();
		if (buf != 0 ) {
			return true;
		} 
		else {
			return false;
		}
	}
	/**
	 * read a value from buffer.
	 * @param count number of bytes to be read.
	 * @return bytes stored at current offset within cache page.
	 */
	public byte[] readBytes(int count){
		byte result[]=new byte[count];
		buffer.get(result,0,count);
		return result;
	}
	/**
	 * write a value to the buffer at its current position.
	 * @param value value to be written at the current position of the page.
	 * @exception ReadOnlyBufferException if page is read-only
	 */
	public void writeInt8(byte value) throws ReadOnlyBufferException {
		if (readOnly) {
			throw new ReadOnlyBufferException("writeInt");
		} else {
			// Relative puts advance the position; writing past the limit throws
			// BufferOverflowException.
			this.buffer=this.buffer.put(value);
		}
	}
	/**
	 * write a value to the buffer at its current position.
	 * @param value value to be written at the current position of the page.
	 * @exception ReadOnlyBufferException if page is read-only
	 */
	public void writeInt16(short value) throws ReadOnlyBufferException {
		if (readOnly) {
			throw new ReadOnlyBufferException("writeInt");
		} else {
			this.buffer=this.buffer.putShort(value);
		}
	}
	
	/**
	 * write a value to the buffer at its current position.
	 * @param value value to be written at the current position of the page.
	 * @exception ReadOnlyBufferException if page is read-only
	 */
	public void writeInt32(int value) throws ReadOnlyBufferException {
		if (readOnly) {
			throw new ReadOnlyBufferException("writeInt");
		} else {
			this.buffer=this.buffer.putInt(value);
		}
	}
	
	/**
	 * write a signature value to the buffer at its current position.
	 * @param value value to be written at the current position of the page.
	 * @exception ReadOnlyBufferException if page is read-only
	 */
	public void writeSignature(int value) throws ReadOnlyBufferException {
		if (readOnly) {
			throw new ReadOnlyBufferException("writeInt");
		} else {
			this.buffer=this.buffer.put((byte)(value>>>24));
			this.buffer=this.buffer.put((byte)(value>>>16));
			this.buffer=this.buffer.put((byte)(value>>>8));
			this.buffer=this.buffer.put((byte)value);
		}
	}
		
	
	/**
	 * write a value to the buffer at its current position.
	 * @param value value to be written at the current position of the page.
	 * @exception ReadOnlyBufferException if page is read-only
	 */
	public void writeInt64(long value) throws ReadOnlyBufferException {
		if (readOnly) {
			throw new ReadOnlyBufferException("writeInt");
		} else {
			this.buffer=this.buffer.putLong(value);
		}
	}
	
	/**
	 * write a value to the buffer at its current position.
	 * @param value value to be written at the current position of the page.
	 * @exception ReadOnlyBufferException if page is read-only
	 */
	public void writeFloat32(float value) throws ReadOnlyBufferException {
		if (readOnly) {
			throw new ReadOnlyBufferException("writeFloat");
		} else {
			this.buffer=this.buffer.putFloat(value);
		}
	}
	
	/**
	 * write a value to the buffer at its current position.
	 * @param value value to be written at the current position of the page.
	 * @exception ReadOnlyBufferException if page is read-only
	 */
	public void writeFloat64(double value) throws ReadOnlyBufferException {
		if (readOnly) {
			throw new ReadOnlyBufferException("writeFloat");
		} else {
			this.buffer=this.buffer.putDouble(value);
		}
	}
	
	/**
	 * write a value to the buffer at its current position.
	 * @param value value to be written at the current position of the page.
	 * @exception ReadOnlyBufferException if page is read-only
	 */
	public void writeDate32(Date value) throws ReadOnlyBufferException {
		if (readOnly) {
			throw new ReadOnlyBufferException("writeDate");
		} else {
			this.buffer=this.buffer.putLong(value.getTime());
		}
	}
	
	/**
	 * write a BCD-encoded date value to the buffer at its current position.
	 * @param value value to be written at the current position of the page.
	 * @exception ReadOnlyBufferException if page is read-only
	 */
	public void writeDate64(Calendar value) throws ReadOnlyBufferException {
		final byte NIBBLE_FACTOR=16;
		final int OFFSET_FACTOR=15*60*1000;
		if (readOnly) {
			throw new ReadOnlyBufferException("writeDate");
		} else {
			byte[] digits=new byte[8];
			int year=value.get(Calendar.YEAR);
			// Only the four low decimal digits of the year are kept, e.g. 12024 is stored as 2024.
			digits[1]=(byte)(year%10);
			year=year/10;
			digits[1]=(byte)((year%10)*NIBBLE_FACTOR+digits[1]);
			year =year/10;
			digits[0]=(byte)(year%10);
			year=year/10;
			digits[0]=(byte)((year%10)*NIBBLE_FACTOR+digits[0]);
			
			// Calendar.MONTH is 0-based (January is 0) and is stored without adjustment.
			int v=value.get(Calendar.MONTH);
			digits[2]=(byte)((v/10)*NIBBLE_FACTOR+v%10);
			v=value.get(Calendar.DAY_OF_MONTH);
			digits[3]=(byte)((v/10)*NIBBLE_FACTOR+v%10);
			v=value.get(Calendar.HOUR_OF_DAY);
			digits[4]=(byte)((v/10)*NIBBLE_FACTOR+v%10);
			v=value.get(Calendar.MINUTE);
			digits[5]=(byte)((v/10)*NIBBLE_FACTOR+v%10);
			v=value.get(Calendar.SECOND);
			digits[6]=(byte)((v/10)*NIBBLE_FACTOR+v%10);
			v=value.get(Calendar.ZONE_OFFSET);
			// The zone is truncated to 15-minute units; a DST offset is not stored.
			digits[7]=(byte)((v/OFFSET_FACTOR));
		
			
			this.buffer=this.buffer.put(digits);
		}
	}
	
	/**
	 * write a string value to the buffer at its current position.
	 * @param value value to be written at the current position of the page.
	 * @exception ReadOnlyBufferException if page is read-only
	 */
	public void writeString(String value) throws ReadOnlyBufferException {
		if (readOnly) {
			throw new ReadOnlyBufferException("writeString");
		} else {
			// The encoded bytes include the UTF-16 byte order mark, as getByteSize counts.
			ByteBuffer buf=unicodeEncoder.encode(value);
			// Unlike the other writers, the returned buffer is not reassigned here; put returns
			// the same buffer.
			this.buffer.put(buf);
		}
	}
	
	/**
	 * determine the number of bytes required to store the given string
	 * @param s string value to be measured
	 * @return absolute number of bytes required to store string contents
	 */
	public int getByteSize(String s) {
		ByteBuffer buf=unicodeEncoder.encode(s);
		// Counts the byte order mark too, e.g. "ab" gives 2 + 4 = 6 bytes.
		return buf.limit();
	}
	
	/**
	 * write a boolean value to the buffer at its current position.
	 * @param value value to be written at the current position of the page.
	 * @exception ReadOnlyBufferException if page is read-only
	 */
	public void writeBoolean(boolean value) throws ReadOnlyBufferException {
		if (readOnly) {
			throw new ReadOnlyBufferException("writeBoolean");
		} 
		else {
			if (value) {
				this.buffer=this.buffer.put((byte)1);
			} 
			else {
				this.buffer=this.buffer.put((byte)0);
			}
		}
	}
	
	/**
	 * determine whether the buffer has been written to the end of its capacity
	 * @return true if all remaining bytes in buffer have been used, false otherwise
	 */
	public boolean isEOF() {
		// Compares against capacity rather than limit, so a buffer with a reduced limit never
		// reports EOF.
		if (buffer.position() == buffer.capacity()) {
			return true;
		}
		else {
			return false;
		}
	}
	/**
	 * copy bytes of another read-write buffer to this buffer
	 * @param source buffer providing content
	 */
	public void copyFrom(BufferReaderWriter source) {
		// Copies from source's current position to its limit, and advances source's position.
		buffer.position(0);
		buffer.put(source.buffer);
	}
	/**
	 * write bytes to this buffer fromanother source
	 * @param source buffer providing content
	 * @param start start byte index
	 * @param length number of bytes to be written
	 */
	public void copyFrom(BufferReaderWriter source,int start, int length) {
		// Uses the backing array, so source must be array-backed; start is an absolute index into
		// that array, not relative to its position.
		buffer.put(source.buffer.array(),start,length);
	}
	/**
	 * write bytes to this buffer fromanother source
	 * @param source byte array providing content
	 * @param start start byte index
	 * @param length number of bytes to be written
	 */
	public void copyFrom(byte source[],int start, int length) {
		buffer.put(source,start,length);
	}
	/**
	 * read bytes from this buffer
	 * @param targetBuffer buffer to which data will be written
	 * @param start start byte index
	 * @param length number of bytes to be read
	 */
	public void copyTo(byte targetBuffer[],int start, int length) {
		buffer.get(targetBuffer,start,length);
	}
	/**
	 * write explicit array of bytes starting with first position of array
	 * @param source array to be written
	 * @param len number of bytes to be written
	 */
	public void writeBytes(byte source[],int len) {
		// Writes at the current position; len must not exceed source.length.
		buffer.put(source,0,len);
	}
}
