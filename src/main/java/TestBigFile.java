/*
 * Exercises two READ_COMMITTED transactions on one low-level file, each working on the collection
 * whose number is given in argv[1] and argv[2]. If both collections already have a page 0, their
 * page chains are read back and the first 32-bit int of each page is printed. Otherwise each
 * missing collection is created under a new id, and 300 pages are written to it holding 0 to 299,
 * before both transactions commit. Either way the file is kept open for two minutes and then
 * closed. Any exception, including a bad or missing argument, prints its stack trace.
 */
import org.dorterix.cache.BufferReaderWriter;
import org.dorterix.file.low.File;
import org.dorterix.file.low.Page;
import org.dorterix.file.low.TransactedOp;
import org.dorterix.file.low.TransactionMode;

public class TestBigFile
{
  public static void main (String argv[])
  {
    try
    {
      System.out.println("opening file");
      File f = File.openFile(argv[0], true, null, null);
      System.out.println("init transaction A");
      TransactedOp t1 = f.getTransaction(TransactionMode.READ_COMMITTED);
      System.out.println("init transaction B");
      TransactedOp t2 = f.getTransaction(TransactionMode.READ_COMMITTED);
      boolean initP1 = false;
      boolean initP2 = false;
      // parseShort throws NumberFormatException for text that is not a short; the catch-all
      // handler reports it.
      short coll1 = Short.parseShort(argv[1]);
      short coll2 = Short.parseShort(argv[2]);
      // A null page 0 is taken to mean the collection does not exist. createCollection then
      // replaces coll1 with a new id, and in that case begin is not called here.
      Page p1 = t1.getPage(coll1, false, 0);
      if(p1 == null)
      {
        coll1 = t1.createCollection(false);
        System.out.println("create collection #" + Short.toString(coll1));
        initP1 = true;
      }
      else
      {
        t1.begin();
      }
      
      Page p2 = t2.getPage(coll2, false, 0);
      if(p2 == null)
      {
        coll2 = t2.createCollection(false);
        System.out.println("create collection #" + Short.toString(coll2));
        initP2 = true;
      }
      else
      {
        t2.begin();
      }
      // Reading happens only when both collections existed. If just one was created, the loop
      // below writes only to the new one, yet both transactions are committed.
      if(!initP1 && !initP2)
      {
        // collections already exist, read back the stored pages
        System.out.println("getting pages from A");
        Page p = t1.getFirstPage(coll1, false);
        while(p != null)
        {
          BufferReaderWriter wr = p.getReaderWriter();
          System.out.println("retrieved data: " + Integer.toString(wr.readInt32()));
          p = p.getNext();
        }
        System.out.println("getting pages from B");
        p = t2.getFirstPage(coll2, false);
        while(p != null)
        {
          BufferReaderWriter wr = p.getReaderWriter();
          System.out.println("retrieved data: " + Integer.toString(wr.readInt32()));
          p = p.getNext();
        }
      }
      else
      {
        final int PAGECOUNT = 300;
        for(int i = 0; i < PAGECOUNT; i ++)
        {
          if(initP1)
          {
            System.out.println("now creating page A." + Integer.toString(i));
            p1 = t1.createPage(coll1, false, false);
            // startUpdate and endUpdate each return a page, and the code keeps using the returned
            // reference. The int is therefore written through the page handed back by startUpdate.
            p1 = p1.startUpdate();
            BufferReaderWriter wr = p1.getReaderWriter();
            wr.writeInt32(i);
            p1 = p1.endUpdate();
          }
          if(initP2)
          {
            System.out.println("now creating page B." + Integer.toString(i));
            p2 = t2.createPage(coll2, false, false);
            p2 = p2.startUpdate();
            BufferReaderWriter wr = p2.getReaderWriter();
            wr.writeInt32(i);
            p2 = p2.endUpdate();
          }
        }
        System.out.println("now commit A"); t1.commit();
        System.out.println("now commit B"); t2.commit();
      }
      
      // Nobody calls notify on this private lock, so the wait acts as a 120-second sleep while the
      // file stays open.
      System.out.println("now 2 minutes pause");
      Object pause = new Object();
      synchronized(pause)
      {
        pause.wait(120 * 1000);
      }
      
      System.out.println("closing file");
      f.close();
      System.out.println("completed");
    }
    catch (Exception exp)
    {
      exp.printStackTrace(System.out);
    }
    
  }
}
