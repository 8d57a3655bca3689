/*
 * Stress test of the page cache behind "testCache.dat". main first grows the file, retrying a read
 * of a far page id and appending one page per EOFException until that read returns a page. It then
 * does 10000 random reads over the first 8Mi page ids and reports hit and miss counters. Next it
 * resets the counters and runs 10000 rounds that update one random page through the write list and
 * read another. Finally it syncs the write list and closes the cache. checkBuffer and setupBuffer
 * define a self-checking layout: an int signature, a long address, 8000 payload bytes and an int
 * checksum, 8016 bytes in all.
 */
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.dorterix.cache.Cache;
import org.dorterix.cache.Page;
import org.dorterix.cache.WriteList;

public class TestCache
{
  /**
   * Magic value written first by setupBuffer; checkBuffer treats a header equal to it as a page
   * that was written.
   */
  static final int signature = 0xb00ffe11;
  
  /**
   * check if the given buffer is coherent. This method is useful to verify
   * consistency while reading data during write operations
   */
  public static void checkBuffer(ByteBuffer buf, long addr)
  {
    buf = buf.position(0);
    int header = buf.getInt();
    long savedAddr = buf.getLong();
    int checksum = 0;
    int savedChecksum = 0;
    
    boolean bMagic = header==signature;
    
    if(bMagic)
    {
      // The checksum is the int sum of 8000 signed bytes. With setupBuffer's values of 0 to 127,
      // the maximum is 8000 × 127 = 1,016,000, well within int range.
      for(int i=0;i<8000;i++)
      {
        byte b = buf.get();
        checksum += b;
      }

      savedChecksum = buf.getInt();
      if(savedChecksum != checksum)
      {
        // Here "expected" is the sum just computed and "actual" is the value stored after the
        // payload.
        System.out.println("checksum does not match: expected " + Integer.toString(checksum) + " ; actual: " + Integer.toString(savedChecksum));
      }

      if(savedAddr != addr)
      {
        System.out.println("page address does not match: expected " + Long.toString(addr) + "; actual: " + Long.toString(savedAddr));
      }
    }
    else
    {
      // a page never written has a zero header
      if(header != 0)
      {
        System.out.println("signature :" + Integer.toHexString(header));
      }
    }
    
  }
  
  public static ByteBuffer setupBuffer(ByteBuffer buf, long addr)
  {
    int checksum = 0;
    byte b;
    buf = buf.position(0);
    buf = buf.putInt(signature);
    buf = buf.putLong(addr);
    for(int i=0;i<8000;i++)
    {
      // Math.random() * 128 lies in [0, 128), so the cast gives 0 to 127 and never a negative
      // byte.
      b = (byte) (Math.random() * 128);
      buf = buf.put(b);
      checksum += b;
    }
    buf = buf.putInt(checksum);
    return buf;
  }
  
  
  public static void main (String args[])
  {
    // 8 GiB is 8,589,934,592, so the page id probed below is 8,589,934,591.
    long filesize = 1024L * 1024 * 1024 * 8; // cache file size
    // 8 × 1024 × 1024 = 8,388,608 page ids are used for the random reads and writes.
    long limitedsize = 1024L * 1024 * 8; // range of page ids used for random access
    long pos = 0;
    Page p = null;
    boolean bFirst = true;
    Cache c = null;

    try
    {
      c = new Cache("testCache.dat", null);
      // check file length
      pos = filesize - 1;
      System.out.println("checking file length. expected:" + Long.toString(pos) + "; size =" + Long.toString(filesize));
      // Each EOFException appends one page and the same id is retried. A null return without an
      // exception also loops again.
      while(p==null)
      {
        try
        {
          p = c.getPages().get(pos, pos == 0); // EOF while the file is still too short
          
          if(p == null)
          {
            System.out.println ("got a null page");
          }
          else
          {
            System.out.println ("got a page; id =" + Long.toString(p.getID()));
          }
          
        }
        catch (EOFException exp)
        {
          // grow the file by one page
          if(bFirst)
          {
            System.out.println("generating file");
            bFirst = false;
          }
          c.getPages().newPage();
        }
      }
      
      // now the file is OK, read some pages
      p = null;
      
      long count = 0;
      final long iterations = 10000;
      
      long newId = 0;
      System.out.println("file generated. starting " + Long.toString(iterations) + " random read operations");
      for(count = 0; count < iterations; count ++)
      {
        // The random id lies in [0, 8,388,608); these ids are read with the flag set to true,
        // while the probe loop above passes false.
        newId = (long) (Math.random() * limitedsize);
        p = c.getPages().get(newId, true);
        if(p == null)
        {
          System.out.println("got a null page #" + Long.toString(newId));
        }
      }
      
      System.out.println("finished");
      System.out.println(Long.toString(c.getPages().getCacheHits()) + " cache hits");
      System.out.println(Long.toString(c.getPages().getCacheMisses()) + " cache misses");
      c.getPages().resetCounters();
      
      // now read/write
      System.out.println("now starting random read/write operations");
      WriteList lst = c.getWriteList();
      for(count = 0; count < iterations; count ++)
      {
        newId = (long) (Math.random() * limitedsize);
        p = c.getPages().get(newId, true);
        // now do a write operation
        synchronized(p)
        {
          p.update(lst);
        }
        newId = (long) (Math.random() * limitedsize);
        p = c.getPages().get(newId, true);
        synchronized(p)
        {
          // Clearing p only drops this local reference to the second page.
          p = null; // let gc act
        }
      }
      
      System.out.println("finished");
      System.out.println(Long.toString(c.getPages().getCacheHits()) + " cache hits");
      System.out.println(Long.toString(c.getPages().getCacheMisses()) + " cache misses");

      System.out.println("now clearing write cache");
      lst.sync();

      System.out.println("now closing cache");
      c.close();
    }
    catch (Exception exp)
    {
      exp.printStackTrace(System.out);
      if(c != null)
      {
        // On failure the cache is still closed; an error from close itself is ignored.
        try { c.close(); } catch(IOException exp1) { }
      }
    }
  }
}
