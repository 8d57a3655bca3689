/*
 * Opens a low-level database file named by the first argument and prints its version and last full
 * backup version. It then creates one collection inside a READ_COMMITTED transaction, commits and
 * closes the file. Any exception, including a missing argument, prints its stack trace.
 */
import org.dorterix.file.low.File;
import org.dorterix.file.low.TransactedOp;
import org.dorterix.file.low.TransactionMode;

public class TestFileLow 
{
  public static void main (String[] args)
  {
    File f = null;
    try
    {
      System.out.println("opening file '" + args[0] + "'");
      f = File.openFile(args[0],true,null,null);
      System.out.println("File version is: " + Integer.toString(f.getFileVersion()));
      System.out.println("Last full backup on version: " + Integer.toString(f.getLastFullBackupVersion()));
      System.out.println("creating 'read committed' transaction");
      TransactedOp transaction = f.getTransaction(TransactionMode.READ_COMMITTED);
      // createCollection is called only after begin, and the commit follows before close.
      transaction.begin();
      System.out.println("transaction started");
      short newColId = transaction.createCollection(false);
      System.out.println("created new collection " + Integer.toString(newColId));
      transaction.commit();
      System.out.println("now close file");
      f.close();
      System.out.println("completed");
    }
    catch (Exception exp)
    {
      exp.printStackTrace(System.out);
    }
  }
}
