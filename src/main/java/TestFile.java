/*
 * Inserts ten 4-byte integer keys into an index and then searches for each of them. It begins a
 * READ_COMMITTED transaction on the file, uses index 1, or creates an index if that is missing,
 * and maps key i to Address(i, 1). After commit it searches every key, and the GotResults callback
 * prints the low part of each found address in hex. The finally block closes the file whenever it
 * was opened.
 */
import org.dorterix.file.Bookmark;
import org.dorterix.file.File;
import org.dorterix.file.FileAccessException;
import org.dorterix.file.Index;
import org.dorterix.file.ResultFound;
import org.dorterix.file.Transaction;
import org.dorterix.file.high.Address;
import org.dorterix.file.high.KeyGenerator;
import org.dorterix.file.low.TransactionMode;

public class TestFile
{
  static class GotResults implements ResultFound
  {
    /**
     * Called for each match; the cast assumes the index returns Address bookmarks and otherwise
     * throws ClassCastException.
     */
    public boolean OnResults(Bookmark target, Object context)
    {
      System.out.println("found result " + Long.toHexString(((Address) target).low));
      return true;
    }
  }
  
  public static void main (String argv[])
  {
    File f = null;
    if(argv.length < 1)
    {
      System.out.println("usage: TestFile < file>");
      return;
    }
    try
    {
      System.out.println("now opening file");
      f = File.open(argv[0], null);
      System.out.println("getting transaction");
      Transaction trans = f.getTransaction(TransactionMode.READ_COMMITTED);
      trans.begin();
      System.out.println("getting index");
      Index idx = trans.getIndex((short) 1, false);
      if(idx == null)
      {
        // When index 1 is missing, the created index is used for both inserting and searching.
        idx = trans.createIndex(false,(short) 2, "test", true, null);
      }
      final int number = 10;

      for(int i=0; i<number; i++)
      {
        Address a = new Address(i, 1);
        System.out.println("address.low " + Long.toString(a.low));
        System.out.println("starting key generator");
        // Each key is built fresh: the generator is sized for 4 bytes and gets exactly one
        // writeInt32.
        KeyGenerator gen = new KeyGenerator(4, idx);
        gen.writeInt32(i);
        System.out.println("adding key " + Integer.toString(i));
        idx.insertKey(gen.getKey(),a);
        System.out.println("key added " + Integer.toString(i));
      }
      
      System.out.println("now commit()");
      trans.commit();
      System.out.println("commit() completed");
      
      for(int i=0; i<number; i++)
      {
        System.out.println("creating key generator " + Integer.toString(i));
        KeyGenerator gen = new KeyGenerator(4, idx);
        gen.writeInt32(i);
        System.out.println("now searching results for '" + Integer.toString(i) + "'");
        // The searches run after commit, without a new begin on the transaction.
        idx.searchKey(gen.getKey(),new GotResults());
      }
         
    }
    catch(Exception exp)
    {
      exp.printStackTrace(System.out);
    }
    finally
    {
      try
      {
        if(f!=null) f.close();
      }
      catch(FileAccessException exp)
      {
        exp.printStackTrace();
      }
    }
  }
}
