/*
 * Opens a database file given as the first argument in recovery mode and checks its allocation
 * table. It rebuilds the table when validate reports a problem. An optional second argument names
 * a file that receives an XML dump from the checker. Any failure prints its stack trace to
 * standard output.
 */
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import org.dorterix.OptionList;
import org.dorterix.file.DatabaseException;
import org.dorterix.file.FileAccessException;
import org.dorterix.file.low.AllocationTableRebuild;
import org.dorterix.file.low.DatabaseVersionException;
import org.dorterix.file.low.File;

public class Recover
{
  public static void main (String[] args)
  {
    File f = null;
    FileOutputStream fDump = null;
    OptionList lst = new OptionList();
    // This option is passed to openFile through the OptionList.
    lst.set("recoveryMode","yes");
    
    try
    {
      f = File.openFile(args[0], true, null, lst);
      System.out.println("file opened");
      AllocationTableRebuild check = new AllocationTableRebuild();
      check.output = System.out;
      check.myFile = f;
      // The dump stream is created only when a second argument is present; otherwise xmlDump is
      // left at whatever AllocationTableRebuild sets by default.
      if(args.length > 1)
      {
        fDump = new FileOutputStream(args[1]);
        check.xmlDump = new PrintStream(fDump);
      }
      // rebuild runs only when validate returns false.
      if(!check.validate())
      {
        System.out.println("file need to be rebuilt");
        check.rebuild();
      }
      else
      {
        System.out.println("file structure is sane");
      }
      if(fDump != null)
      {
        fDump.flush();
        fDump.close();
      }
      f.close();
    }
    catch(IOException exp)
    {
      exp.printStackTrace(System.out);
    }
    catch(DatabaseVersionException exp)
    {
      exp.printStackTrace(System.out);
    }
    catch(FileAccessException exp)
    {
      exp.printStackTrace(System.out);
    }
    catch(DatabaseException exp)
    {
      exp.printStackTrace(System.out);
    }
  }
}
