/*
 * Command-line tool that copies a database into a backup set file, either in full or, with a
 * reference set, incrementally or differentially. main first lets parseArgs fill the static option
 * fields, then fills in the default type. It opens the database and wraps the output file in a
 * backup set. When a reference file was given, it also reads that file as the reference set. It
 * then asks the low-level file for a backup process and drives it through start, backupData and
 * end. Parsing, I/O and library errors print their message only, and the finally block closes
 * every resource that was opened.
 */
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.dorterix.LanguageNeutralException;
import org.dorterix.file.DatabaseException;
import org.dorterix.file.File;
import org.dorterix.file.FileAccessException;
import org.dorterix.file.FileOperationException;
import org.dorterix.file.low.BackupProcess;
import org.dorterix.file.low.BackupSet;
import org.dorterix.file.low.BackupType;
import org.dorterix.file.low.DataChange;

/**
 * simple backup utility
 * <p>
 * <b>command line</b>
 * <table border="1">
 * <tr><th>option</th><th>description</th></tr>
 * <tr><td>-in=< file name></td><td>the Dorterix file to backup</td></tr>
 * <tr><td>-out=< file name></td><td>the file where data will be written</td></tr>
 * <tr><td>-full</td><td>perform full backup (default)</td></tr>
 * <tr valign="top"><td>-incr=< file name></td><td>
 *  perform incremental backup against the given backup set
 * </td></tr>
 * <tr valign="top"><td>-diff=< file name></td><td>
 *  perform differential backup against the given full backup set
 * </td></tr>
 * </table>
 */
public class Backup 
{
  /**
   * Option values shared by parseArgs and main; null means the option was not given. They are
   * never reset, so a second parseArgs in the same JVM would see earlier values and report a
   * conflict.
   */
  static String inFile = null;
  static String outFile = null;
  static String refFile = null;  // reference backup
  /**
   * Stays null through parsing so that a second type option can be detected; main substitutes
   * FULL_BACKUP only afterwards.
   */
  static BackupType type = null; 
  
  /**
   * describes a backup exception 
   */
  static class BackupException extends Exception
  {
    public BackupException (String message)
    {
      super(message);
    }
  }
  
  /**
   * Used for any repeated option: two type options such as -full with -incr=x, or a second -in= or
   * -out=.
   */
  static final String CONFLICT = "conflicting options";

  public static void main(String argv[])
  {
    File file = null;
    FileOutputStream out = null;
    FileInputStream in = null;
    BackupSet backup = null;
    BackupSet ref = null;
    BackupProcess process = null;
    
    // With no arguments only the usage text is printed; parseArgs is never reached.
    if(argv.length == 0)
    {
      explain();
      return;
    }
    
    try
    {
      parseArgs(argv);
      System.out.println("input file: " + inFile);
      System.out.println("output file: " + outFile);
      if(refFile != null)
      {
        System.out.println("reference file:" + refFile);
      }
      // The default is applied after parsing, because parseArgs relies on null to tell that no
      // type option was seen yet.
      if(type == null)
      {
        type = BackupType.FULL_BACKUP;
      }
      System.out.println("backup type: " + type.toString());
      
      // File.open runs only after parseArgs, which guarantees inFile and outFile are non-null; it
      // would create a missing database.
      if(!new java.io.File(inFile).exists())
      {
        throw new BackupException("database not found: " + inFile);
      }
      file = File.open(inFile, null);
      out = new FileOutputStream(outFile);
      // The backup set writes through out; the finally block closes the set before the stream
      // under it.
      backup = BackupSet.createOutputBackupSet(type, out);
      // refFile is set only by -incr= or -diff=, so a full backup passes a null reference set to
      // initBackup.
      if(refFile != null)
      {
        in = new FileInputStream(refFile);
        ref = BackupSet.createInputBackupSet(in);
      }
      System.out.println("now initialize backup process");
      // The process is driven in a fixed order: initBackup, then start, then backupData, then end.
      // backupData swallows library errors, so end still runs after a failed copy.
      process = file.getLowLevelFile().initBackup(type, ref, backup);
      process.start();
      backupData(process, backup);
      process.end();
    }
    catch(BackupException exp)
    {
      System.out.println(exp.getMessage());
    }
    catch(IOException exp)
    {
      System.out.println(exp.getMessage());
    }
    catch(LanguageNeutralException exp)
    {
      System.out.println(exp.getMessage());
    }
    finally
    {
      // The order is backup set before out, reference set before in, and the database last. Each
      // close swallows its own error so the remaining resources still get closed.
      if( backup != null )
      {
        try { backup.close(); } catch(FileAccessException exp) { }
      }
      if(out != null)
      {
        try
        {
          out.close();
        }
        catch(IOException exp) { }
      }
      if(ref != null)
      {
        try { ref.close(); } catch(FileAccessException exp) { }
      }
      if(in != null)
      {
        try { in.close(); } catch(IOException exp) { }
      }
      if(file != null)
      {
        try { file.close(); } catch(FileAccessException exp) { }
      }
    }
  }
  
  /**
   * read all changes from the backup process and store them in the backup set
   */
  static void backupData(BackupProcess process, BackupSet backup)
  {
    try
    {
      // count is the number of changes already added. Change 0 prints a dot and then a newline at
      // once. After that, each line holds 80 dots, one per 10 changes, with a newline when count
      // reaches 800, 1600 and so on.
      int count = 0;
      DataChange change = process.readNext();
      // A null from readNext ends the copy; with no changes at all, only the final newline is
      // printed.
      while(change != null)
      {
        backup.add(change);
        if(count % 10 == 0)
        {
          System.out.print(".");
        }
        if(count % 800 == 0)
        {
          System.out.println();
        }
        change = process.readNext();
        count ++;
      }
      System.out.println();
    }
    catch(DatabaseException exp)
    {
      System.out.println();
      if(exp.getCause() != null) System.out.println(exp.getCause().getMessage());
      else System.out.println(exp.getMessage());
    }
    catch(FileAccessException exp)
    {
      System.out.println();
      if(exp.getCause() != null) System.out.println(exp.getCause().getMessage());
      else System.out.println(exp.getMessage());
    }
    catch(FileOperationException exp)
    {
      System.out.println();
      if(exp.getCause() != null) System.out.println(exp.getCause().getMessage());
      else System.out.println(exp.getMessage());
    }
  }
  
  /**
   * get starting arguments and fill auxiliary variables
   */
  static void parseArgs(String argv[]) throws BackupException
  {
    for(int i = 0; i < argv.length; i ++)
    {
      // Only the lowercased copy is used for matching; values are cut from the original argv[i],
      // so file names keep their case.
      String option = argv[i].toLowerCase();
      // The prefix tests are separate ifs, but no two prefixes overlap, so at most one branch sets
      // this. An argument matching none is rejected.
      boolean bHandled = false;
      
      // indexOf == 0 is a prefix test, so any argument starting with -full counts as -full.
      if(option.indexOf("-full") == 0)
      {
        if(type != null)
        {
          throw new BackupException(CONFLICT);
        }
        type = BackupType.FULL_BACKUP;
        bHandled = true;
      }
      
      if(option.indexOf("-incr=") == 0)
      {
        if(type != null)
        {
          throw new BackupException(CONFLICT);
        }
        type = BackupType.INCREMENTAL_BACKUP;
        // The substring after the prefix may be empty, e.g. "-incr=" gives refFile "".
        refFile = argv[i].substring("-incr=".length());
        bHandled = true;
      }
      
      if(option.indexOf("-diff=") == 0)
      {
        if(type != null)
        {
          throw new BackupException(CONFLICT);
        }
        type = BackupType.DIFFERENTIAL_BACKUP;
        refFile = argv[i].substring("-diff=".length());
        bHandled = true;
      }

      if(option.indexOf("-in=") == 0)
      {
        if(inFile != null)
        {
          throw new BackupException(CONFLICT);
        }
        inFile = argv[i].substring("-in=".length());
        bHandled = true;
      }
      
      if(option.indexOf("-out=") == 0)
      {
        if(outFile != null)
        {
          throw new BackupException(CONFLICT);
        }
        outFile = argv[i].substring("-out=".length());
        bHandled = true;
      }
      
      if(!bHandled)
      {
        throw new BackupException("unknown argument " + argv[i]);
      }
    }
      
    // Both files are required whatever the type; for example "-in=db" alone fails here on the
    // missing -out=.
    if(inFile == null)
    {  
      throw new BackupException("mandatory argument: -in=<database>");
    }
    
    if(outFile == null)
    {
      throw new BackupException("-mandatory argument: -out=<backup set>");
    }
  }

  /**
   * write to stdout the usage of this tool
   */
  public static void explain()
  {
    // Called by main only when there are no arguments; parse errors print just their message, not
    // this text.
    System.out.println("Dorterix backup tool v1.0");
    System.out.println("usage: backup option1 option2 option3");
    System.out.println("");
    System.out.println("option may be any of:");
    System.out.println("-in=< file name> the database file to backup");
    System.out.println("-out=< file name> the file where to copy data. Will be overwritten");
    System.out.println("-full for full backup (default)");
    System.out.println("-incr=< file name> incremental backup: only differences between the given backup file and current database will be stored");
    System.out.println("-diff=< file name> differential backup: only differences between the given FULL backup file and current database will be stored");
    System.out.println("");
    System.out.println("sample basic usage: backup -in=mydatabase.db -out=mybackupset.dat");
    System.out.println("");
    System.out.println("HOT backup supported. safe to have I/O activity on the database during backup");
    System.out.println("Only data committed before the backup process starts will be taken in account");
  }
}
