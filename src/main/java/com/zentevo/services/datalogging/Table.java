/*
 * Keeps rows of PLC values for one logging table in a column-major string array, writes them to a
 * CSV file under Media_Path, shifts older files to numbered ".csN" names and uploads this table's
 * files over FTP. createAWriteToRamJob, createAWriteToMediaJob and createAWriteToFtpJob queue jobs
 * on Datalogging's job lists, and these jobs run writeToRam, writeToMedia and writeToFtp. When
 * razMem is set, rows that arrive while WritingToMedia is set go to a second buffer, and
 * copyRamBuffer moves them back once the file is written. Backup, purge and FTP progress is
 * published to status variables looked up by name, and errors pass through setTableStatus. An
 * optional enable trigger, subscribed in the constructor, switches the table on and off through
 * valueChange.
 */
package com.zentevo.services.datalogging;

import com.zentevo.data.IData;
import com.zentevo.framework.IService;
import com.zentevo.framework.TFProcess;
import com.zentevo.orb.space.Topic;
import com.zentevo.orb.space.ValueListenerSupport;
import com.zentevo.util.Jni;

import ftp.FtpBean;
import ftp.FtpException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.net.BindException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Category;

/**
 * Extends ValueListenerSupport so the constructor can subscribe the table to its enable trigger,
 * and updates then arrive in valueChange.
 */
public class Table extends ValueListenerSupport
{
  /**
   * Set to this in the constructor; the anonymous media job uses it to call writeToMedia on the
   * owning table.
   */
  public Table self = null;
  public int TableHandle;
  public boolean stop = false;
  /**
   * Count of this table's files on the media. initTable and each successful writeToMedia raise it,
   * and deletions lower it. DeleteExcess and renameOldLog use it as the bound of the ".csN"
   * indexes they visit.
   */
  public int number_of_records = 0;
  /**
   * Static, so all tables share it: the lowest ".csN" index that writeToMedia asks DeleteExcess to
   * remove down to. Every constructor overwrites it with its own mMaxFiles - 1.
   */
  static int lowest_rcd_count;
  String separator = ";";
  char separatorChar = ';';
  char dLine = '\n';
  String tableName;
  /**
   * Indexed as [column][row]. Column 0 holds the row date and row 0 holds the header names, so
   * data rows run from 1 to MaxRow.
   */
  String plcValues[][] = null;
  /**
   * Same layout as plcValues with Datalogging.BufferSize data rows; it is allocated only when
   * razMem is set.
   */
  String plcValuesBuffer[][] = null;
  /**
   * Next data row writeToRam fills; it restarts at 1 once it reaches MaxRow.
   */
  int currentRow = 1;
  int currentRowBuffer = 1;
  /**
   * Set by waitForWritingMedia and cleared by copyRamBuffer; with razMem, writeToRam sends rows to
   * plcValuesBuffer while it is set.
   */
  boolean WritingToMedia = false;
  boolean BufferNotEmpty = false;
  /**
   * Time the last writeToMedia call ended. writeToFtp compares it with the start of its transfer
   * to decide whether to send the files again.
   */
  long EndMediaWriteTime = 0;
  int mcurrentFile = 0;
  int MaxRow = 0; //Max Records number
  /**
   * Exclusive upper row bound that writeToMedia walks. It starts at 1, which covers only the
   * header row.
   */
  int numberOfActiveRows = 1;
  int MaxRowBuffer = 0;
  int FilledRowNbBuffer = 1;
  File currentFile;
  /**
   * Last code accepted by setTableStatus; a new code must be higher than this, or NO_ERROR, to
   * replace it.
   */
  int status = 0;
  boolean useOfATrigger, useOfATimer;
  String trigger, triggerType;
  String timerValue, timerType;
  boolean erase = false;
  boolean razMem = false;
  boolean timestamp;
  boolean optimizedLogFormat;
  String ftpTrigger;
  String maxRecords;
  String tableStatus;
  boolean useOfFtpTrigger;
  String ftpTriggerType;
  String ftpURL, ftpLogin, ftpPassword;
  String Media_Path = "/FLASH1/USERDATA/";
  long Media_Space;
  /**
   * Checked, together with stop, by every write, FTP, purge and job-creation method. It is false
   * while an enable trigger is configured until a good non-zero value arrives.
   */
  boolean TableEnabled = true;
  ErrorListener errorListener;
  IService plcObjectFTPStatus = null;
  IService plcObjectPRGStatus = null;
  IService plcObjectBKPStatus = null;
  String varFTPStatus = null;
  String varBKPStatus = null;
  String varPRGStatus = null;
  String TableEnabledTrigger = null;
  String mlocalBackupInterval = null;
  String mlocalBackupIntervalUnit = null;
  String mlocalBackupTrigger = null;
  int numberOfTblColumns;
  /**
   * Caps how many files writeToFtp collects and sets lowest_rcd_count as mMaxFiles - 1.
   */
  int mMaxFiles = 0;

  private static final Category cat = Category.getInstance(Table.class.getName());
  /**
   * writeToMedia asks Jni to create this directory when it is missing.
   */
  public static String ROOT_PATH = "/FLASH1/";
  IService plcObject;
  int numberOfBytes = 0;
  /**
   * Static, so FTP socket failures of every table add to one count. It is reset only when a
   * COMERROR is finally reported.
   */
  static int ftpFailedTries = 0;
   
    /**
     * Stores the configuration, publishes INIT_ACTION to the status variables, allocates the row
     * arrays, fills the header row and subscribes to the enable trigger. maxRecords must parse as
     * an int, or the NumberFormatException leaves the constructor.
     */
    public Table(String table, boolean useOfATrigger, String trigger, String triggerType,
                 boolean useOfATimer, String timerValue, String timerType, boolean razMem, boolean timestamp,
                 boolean optimizedLogFormat, String ftpTrigger,
                 String maxRecords, String tableStatus, boolean useOfFtpTrigger, String ftpTriggerType,
                 String ftpURL, String ftpLogin, String ftpPassword, String columnNames[], int tableHandle,
                 String Media_Path, long Media_Space, ErrorListener el, String plcName_BKP_Status, String plcName_PRG_Status,
                 String plcName_FTP_Status,String TableEnabledTrigger, int maxfiles)
    {
        self=this;
        errorListener=el;
        this.TableHandle = tableHandle;
        tableName = table;
        this.useOfATrigger = useOfATrigger;
        this.trigger = trigger;
        this.triggerType = triggerType;
        this.useOfATimer = useOfATimer;
        this.timerValue = timerValue;
        this.timerType = timerType;
        this.razMem = razMem;
        this.timestamp = timestamp;
        this.optimizedLogFormat = optimizedLogFormat;
        this.ftpTrigger = ftpTrigger;
        this.maxRecords = maxRecords;
        this.tableStatus = tableStatus;
        this.useOfFtpTrigger = useOfFtpTrigger;
        this.ftpTriggerType = ftpTriggerType;
        this.ftpURL = ftpURL;
        this.Media_Path = Media_Path;
        this.Media_Space = Media_Space;
        this.TableEnabledTrigger = TableEnabledTrigger;
        this.mMaxFiles = maxfiles;
        // With maxfiles 5 this gives 4, so the first DeleteExcess after a space failure keeps .cs0
        // to .cs3.
        lowest_rcd_count = mMaxFiles-1;

        // An empty login is replaced by "Anonymous"; any other login is kept as given.
        if(ftpLogin.equals("")) this.ftpLogin = "Anonymous";
        else this.ftpLogin = ftpLogin;

        this.ftpPassword = ftpPassword;
        // Starts from NO_ERROR, which setTableStatus always accepts, whatever status held before.
        setTableStatus(ErrorListener.NO_ERROR,"");
        MaxRow=Integer.parseInt(maxRecords);
        MaxRowBuffer=Datalogging.BufferSize;

        //Status variables updated on backup, purge and ftp actions
        if (plcName_BKP_Status != null) plcObjectBKPStatus = initStatusAction(plcName_BKP_Status);
        // A variable name is kept only when its service lookup succeeded. Otherwise setSatusAction
        // sees a null name and does nothing for that status.
        if(plcObjectBKPStatus != null) varBKPStatus = Topic.controlNameOfControl(plcName_BKP_Status);
        if (plcName_PRG_Status != null) plcObjectPRGStatus = initStatusAction(plcName_PRG_Status);
        if(plcObjectPRGStatus != null) varPRGStatus = Topic.controlNameOfControl(plcName_PRG_Status);
        if (plcName_FTP_Status != null) plcObjectFTPStatus = initStatusAction(plcName_FTP_Status);
        if(plcObjectFTPStatus != null) varFTPStatus = Topic.controlNameOfControl(plcName_FTP_Status);
        // Publishes INIT_ACTION to each configured status variable; unconfigured ones are skipped
        // inside setSatusAction.
        setSatusAction(varBKPStatus, plcObjectBKPStatus, ErrorListener.INIT_ACTION);
        setSatusAction(varPRGStatus, plcObjectPRGStatus, ErrorListener.INIT_ACTION);
        setSatusAction(varFTPStatus, plcObjectFTPStatus, ErrorListener.INIT_ACTION);
        int count=0;

        try{

            if (columnNames != null) {

              // One extra column for the date in column 0.
              numberOfTblColumns = columnNames.length + 1;

              initBuff();

      }else {

              // Without column names the table has only the date column.
              plcValues = new String[1][MaxRow + 1];
              if (razMem) plcValuesBuffer = new String[1][MaxRowBuffer + 1];

      }
        }
        catch(Exception me){
            // An allocation failure is reported as RAM_FULL, and the constructor goes on with
            // whatever arrays exist.
            cat.error("OOME (01):: RAM FULL");
            setTableStatus(ErrorListener.RAM_FULL,new StringBuffer("RAM FULL").append(me).toString());
        }
        // Row 0 is the header: column 0 is named "Date", and the loop below reuses count from 0
        // for the value columns.
        plcValues[count++][0] = "Date";

        if(columnNames!=null)
            for(count = 0; count < columnNames.length; count++)
                plcValues[count + 1][0] = columnNames[count];

  //checking if there is a trigger for enabling the table.
  if(TableEnabledTrigger!=null) {
            try{
                TFProcess.getProcess().getChannel().subscribe(TableEnabledTrigger,this);
            }
            catch(Exception e){
        errorListener.errorOccured(ErrorListener.NAME_SPACE_ERROR, new StringBuffer("VAR NOT ACCESSIBLE IN NAMESPACE").append(e).toString());
        cat.error("ENABLED TRIGGER NOT REACHED");
            }
            // A table with an enable trigger starts disabled, even when the subscription failed,
            // until valueChange receives a non-zero value.
            TableEnabled=false;
        }
    }
  /**
   * Handles the initial value exactly like a later change.
   */
  public void initValueChange(IData value, String variableName)
    {
      valueChange(value, variableName);
    }
    public void valueChange(IData value, String variableName)
    {
      if(cat.isDebugEnabled())
                cat.debug(new StringBuffer().append("TriggeredEnabled::triggerChange(IData newValue, String name) : a new value arrived for the trigger '").append(variableName).append(value.getString()).append(" quality:").append(value.getQuality()).append("(1=good, 0=bad)").toString());

        // Only values whose quality is not 0 change the state, so a bad-quality update keeps the
        // previous setting. A good 2.5 enables the table and a good 0 disables it.
        if(value.getQuality()!=0)
        {
      if(value.getDouble()==0) TableEnabled=false;
      else TableEnabled=true;
        }
  }
   /**
    * Finds the service behind the topic of statusvar. It returns null for an empty name or when
    * the lookup throws, and callers read null as "not configured".
    */
   private IService initStatusAction(String statusvar) {
    try {
    if (statusvar != null && statusvar.length() > 0)
      return TFProcess.getProcess().getFinder().getObject(Topic.serviceTopicOfControl(statusvar));
      else return null;
    } catch (Exception ex) {
    cat.error(new StringBuffer("Status:").append(statusvar).append("NOT accessible").append(ex.getMessage()).toString());
    return null;
    }
  }

  /**
   * Reads the time through Jni, parses it as "dd MMM yyyy HH:mm:ss" and formats it again in the
   * layout chosen by Datalogging.TimeFormat. If the text does not parse, it is returned unchanged.
   */
  private String getDate()
  {
  String responseTime = "";
  Jni jni  = Jni.getInstance();
  String TheDate = jni.ntpGetDateTime();

  // When ntpGetDateTime returns null, the text is rebuilt from its parts. ntpGetMonth indexes the
  // short month names, so it must be 0-based, and the text matches the pattern parsed below.
  if (TheDate==null)
    TheDate = new StringBuffer().append(jni.ntpGetDay()).append(" ").append(new DateFormatSymbols().getShortMonths()[jni.ntpGetMonth()]).append(" ").append(jni.ntpGetYear()).append(" ").append(jni.ntpGetHours()).append(":").append(jni.ntpGetMinutes()).append(":").append(jni.ntpGetSeconds()).toString();

  SimpleDateFormat Parser = new SimpleDateFormat ("dd MMM yyyy HH:mm:ss");
    Date theDate = new Date();
    try
    {
    theDate = Parser.parse(TheDate);
    // Each layout gets a new SimpleDateFormat; the parser above is not reused.
    switch(Datalogging.TimeFormat)
    {
      case Datalogging.TS_INTERNATIONAL_FORMAT:
      Parser = new SimpleDateFormat ("yyyy-MM-dd hh:mm:ss a");
      break;

      case Datalogging.TS_AMERICAN_FORMAT:
      Parser = new SimpleDateFormat ("MM/dd/yyyy hh:mm:ss a");
      break;

      case Datalogging.TS_EUROPEAN_FORMAT:
      Parser = new SimpleDateFormat ("dd/MM/yyyy HH:mm:ss");
      break;

      // Any other TimeFormat value gives full month names with a 12-hour clock and AM/PM.
      default:
      Parser = new SimpleDateFormat ("dd MMMM yyyy hh:mm:ss a");
    }
    TheDate =Parser.format(theDate);
    theDate = null;
    }
    catch(ParseException px)
    {
    // On a parse failure TheDate still holds the raw text, and that is what is returned.
    cat.error("*** Error Parsing Date: " + px);
    theDate = null;
    }
    return TheDate;
  }

  /**
   * Same row logic as writeToRam, but it fills plcValuesBuffer. Callers hold the lock, since it
   * runs only from the synchronized writeToRam. The row is stored only when there are no more
   * values than value columns.
   */
  protected void writeToRamBuffer(String values[])
  {
    info("TABLE: WRITETORAMBuffer, NAME,ROW,MAXRECORDS = " + tableName + "," + currentRowBuffer + "//" + MaxRowBuffer);

  boolean atLeastOneValue = false;
  if((values != null)&&(values.length <= (plcValues.length - 1)))
  {
   // The check comes before the write. With MaxRowBuffer 3, rows 1 to 3 are filled, and the fourth
   // call resets to row 1, overwriting the oldest row and raising BUFFER_FULL.
   if(currentRowBuffer > MaxRowBuffer)
   {
    cat.debug("Current row buffer = " + currentRowBuffer);
    currentRowBuffer = 1;
    setTableStatus(ErrorListener.BUFFER_FULL,"BUFFER FULL");
    }
  for (int i = 0; i < values.length; i++)
   {
    // NONE_VALUE marks a variable without a value; a row counts only if at least one value is
    // real.
    if(!values[i].equals(ErrorListener.NONE_VALUE)) atLeastOneValue = true;
      plcValuesBuffer[i+1][currentRowBuffer] = values[i];
    }
    if(atLeastOneValue == true)
    {
      // The date also marks the row as valid; writeToMedia skips rows whose date is null.
      plcValuesBuffer[0][currentRowBuffer] = getDate();
      currentRowBuffer++;
      // Stops at MaxRowBuffer + 1, so copyRamBuffer never copies more rows than the buffer holds.
      if(FilledRowNbBuffer < (MaxRowBuffer + 1))
      {
       FilledRowNbBuffer++;
      }
     }    else
      {
         // The row index is not advanced, so the next row overwrites this one.
         plcValuesBuffer[0][currentRowBuffer] = null;
   }
   // A successful buffered write clears a RAM_FULL status.
   if(status == ErrorListener.RAM_FULL) setTableStatus(ErrorListener.NO_ERROR,"");
  }else
  debug("Table::writeToRam(String [] values) numbers of values to write are not the same as the table length, or values subscribed are 0");
  info("TABLE: WRITETORAMBuffer FINISHED, NAME,ROW,MAXRECORDS = " + tableName + "," + currentRowBuffer + "//" + MaxRow);

  values = null;
  }
  /**
   * Moves rows 1 to FilledRowNbBuffer - 1 from the buffer to the same indexes of plcValues.
   * plcValues then carries on from the buffer's position and the buffer empties. With nothing
   * buffered, plcValues restarts at row 1 with only the header active. WritingToMedia is cleared
   * in both cases.
   */
  protected synchronized void copyRamBuffer()
  {
    int i=0,j=0;

    if(BufferNotEmpty == true)
    {
    // Row 0 is skipped, so the header names in plcValues stay in place.
    for(i=1;i<FilledRowNbBuffer;i++) for(j=0;j<plcValues.length;j++) plcValues[j][i] = plcValuesBuffer[j][i];
    BufferNotEmpty = false;
    currentRow = currentRowBuffer;
    numberOfActiveRows = FilledRowNbBuffer;
    currentRowBuffer = 1;
    FilledRowNbBuffer = 1;
    }
    else
    {
     numberOfActiveRows = 1;
     currentRow = 1;
    }
    WritingToMedia = false;
  }

  /**
   * Only sets the flag; it does not block.
   */
  protected synchronized void waitForWritingMedia()
  {
  WritingToMedia = true;
  }

  /**
   * Synchronized like writeToMedia, so a row is never added while the file is built from the same
   * array.
   */
  protected synchronized void writeToRam(String values[])
  {
    if((!stop)&&(TableEnabled))
    {
    // In razMem mode, rows that come in while WritingToMedia is set go to the second buffer, and
    // BufferNotEmpty tells copyRamBuffer to bring them back.
    if((razMem == true)&&(WritingToMedia == true))
    {
      writeToRamBuffer(values);
      BufferNotEmpty = true;
    }
      else
        {
      try
         {
         if((values.length*MaxRow) > plcValues.length) info("TABLE: WRITETORAM, NAME,ROW,MAXRECORDS = " + tableName + "," + currentRow + "//" + MaxRow);
         // The wrap happens before writing. With MaxRow 3, rows 1 and 2 are written, then the
         // third call restarts at row 1 and overwrites the oldest row.
         if(currentRow >= MaxRow) currentRow = 1;

        //The row is dropped when none of the values is subscribed
        boolean atLeastOneValue = false;
        for (int i = 0; i < values.length; i++)
        {
          if(!values[i].equals(ErrorListener.NONE_VALUE)) atLeastOneValue = true;
        plcValues[i+1][currentRow] = values[i];
        }
        if(atLeastOneValue == true)
        {
          plcValues[0][currentRow] = getDate();
          currentRow++;
          // The count stops at MaxRow + 1. Rows left from before a wrap keep their dates, so
          // writeToMedia still writes them.
          if(numberOfActiveRows < (MaxRow + 1))
         {
           numberOfActiveRows++;
          }
         }
          else
          {
          // A row with no real value is dropped: its date is cleared and the next call reuses the
          // index.
          plcValues[0][currentRow] = null;
         }
      if(status == ErrorListener.RAM_FULL) setTableStatus(ErrorListener.NO_ERROR,"");
         info("TABLE: WRITETORAM FINISHED, NAME,ROW,MAXRECORDS = " + tableName + "," + currentRow + "//" + MaxRow);
     }
  catch(Exception e) { cat.error("EXCEPTION WRITE TO RAM: " + e.getMessage()); }
   }
   values = null;
   }
  }

  /**
   * Rewrites Media_Path/tableName.csv from all active rows, after creating missing directories and
   * making room through checkSpace and DeleteExcess. BEGIN_ACTION and END_ACTION are published to
   * the backup status. EndMediaWriteTime is stamped at the end whether or not anything was
   * written.
   */
  protected synchronized void writeToMedia()
  {
    long TheTime=0;
    if((!stop)&&(TableEnabled))
    {
        // BEGIN_ACTION is sent before any check; END_ACTION comes only when the directory branch
        // below runs.
        setSatusAction(varBKPStatus, plcObjectBKPStatus, ErrorListener.BEGIN_ACTION);
    try
    {
      long dTime = System.currentTimeMillis(); // for execution time debugging
      currentFile = null;

      if(plcValues[1].length <= 0)
      {
        debug("Table::writeToMedia() empty ram table, no file written "+ plcValues[1]);
        }else
         {
      //create the root dir if not already created.
      File root = new File(ROOT_PATH);
      if(!root.exists())
      {
        Jni.getInstance().createDir(root);
   }

      //create user data dir if not already created.
   final String t =  Media_Path.substring(0, (Media_Path.indexOf("USERDATA") + "USERDATA".length()) );

      // == compares object identity here, not text; only when the two are the same object is
      // nothing created.
      if( Media_Path == t || t == null) ;//nothing to do
   else //create user data dir only
   {

    File dir = new File(t);

    if(! dir.exists() )
    {
       // When Jni reports that it could not create the directory, File.mkdir is tried.
       if( !Jni.getInstance().createDir( dir ) )
       {
      cat.debug(" Failed to create USERDATA directory " + dir );
      dir.mkdir();
     }
     }
    }

    File r = new File(Media_Path);
    if(!r.exists() && !Jni.getInstance().createDir(r)){
    cat.debug(" Failed to create directory " + r );
    r.mkdir();
    }
    File file = null;
    // A value below 0 happens only when mMaxFiles is 0 or less. Then the existing .csv is deleted
    // before writing and the record count drops by one.
    int frontFileIndex = mMaxFiles - 1;
    if(frontFileIndex < 0)
  {
      file = new File(new StringBuffer(Media_Path).append(tableName).append(".csv").toString());

      if(file.exists())
      {
       if(file.delete() ) {
                  number_of_records--;
                  debug(file + " DELETED  ");
      }
  }
       file = null;
    }
    final boolean isDir =   r.isDirectory();
    final boolean canRead = r.canRead();


    // Writing goes ahead only when Media_Path is a readable directory; otherwise ERROR_FILE_SYSTEM
    // is set.
    if( isDir && canRead)
    {

      try
    {
      debug("line checkspace ok");
      // Throws OOMException when the files already in Media_Path exceed Media_Space.
      checkSpace();
    }
    catch(OOMException e)
    {
      //delete job #1 : if the media space is not enough, we'll try to delete excess files
      DeleteExcess(lowest_rcd_count);
      if(number_of_records <= 1) lowest_rcd_count = mMaxFiles-1;
      else lowest_rcd_count = number_of_records;

    }

      WeakReference tmpfileRef = new WeakReference( new File (new StringBuffer().append(Media_Path).append(tableName).append(".csv").toString()) );
      currentFile = (File)tmpfileRef.get();
      // FileWriter without the append flag replaces the file, so each call writes the whole active
      // RAM table again.
      WeakReference tmpStdfwRef = new WeakReference( new FileWriter ( currentFile ) );
      Writer stdfw = (Writer)tmpStdfwRef.get();

      // The weak reference is read right after construction; a null result is raised as an
      // out-of-memory failure.
      if ( stdfw == null )
      {
      throw new RuntimeException ( " OOM - Unable to allocate file writer" );
    }
      WeakReference tmpStdBwRef =   new WeakReference( new BufferedWriter( stdfw ) );
      BufferedWriter csvWriter = (BufferedWriter)tmpStdBwRef.get();

      if ( csvWriter == null )
      {
      throw new RuntimeException ( " OOM - Unable to allocate buffer writer" );
    }
         int nbOfBytes=0;
             try {
                 // Raises WritingToMedia; in razMem mode copyRamBuffer clears it once the rows are
                 // written.
                 waitForWritingMedia();
                // Optimized format writes one line per valid row as values only. Each value, the
                // last one included, is followed by the separator. Because i starts at 0, the
                // header names in row 0 come first.
                if(optimizedLogFormat)
                {
                 String ligne = null;
             for(int i = 0; i < numberOfActiveRows; i++)
             {
           ligne = "";
           if(plcValues[0][i] != null)
                  {
             for(int j = 0; j < plcValues.length; j++)
                {

              // With timestamps off, column 0 is skipped. The date still decides whether the row
              // is written.
              if((!timestamp)&&(j == 0)) j = 1;
              // StringBuffer.append turns a null cell into the text "null".
              ligne = new StringBuffer(ligne).append(plcValues[j][i]).append(separator).toString();

                }
          nbOfBytes += ligne.length();
          csvWriter.write(ligne);
          csvWriter.write("\n");
        }
                    // In razMem mode each written row loses its date, so the next write does not
                    // repeat it. Row 0 keeps the "Date" header.
                    if((razMem == true)&&(i != 0)) plcValues[0][i] = null;
         }
         ligne = null;
        }else{
                  // Standard format starts at row 1 and writes name;value; pairs for each value
                  // column. With timestamps on, the date comes first without a name, so a row with
                  // column T1 = 23.5 gives "<date>;T1;23.5;".
                  for(int i = 1; i < numberOfActiveRows; i++)
                  {
                      if(plcValues[0][i] != null){
                  for(int j = 0; j < plcValues.length; j++){

                     if((!timestamp)&&(j == 0)) j = 1;
                      if(j != 0) csvWriter.write(new StringBuffer(String.valueOf(plcValues[j][0])).append(separator).toString());
                      csvWriter.write(new StringBuffer(String.valueOf(plcValues[j][i])).append(separator).toString());
                  }
                      csvWriter.write("\n");
               }
                     if(razMem)plcValues[0][i] = null;
                   }}
                  // After the rows are written, buffered rows move into plcValues and
                  // WritingToMedia is cleared.
                  if( razMem )
                    copyRamBuffer();
            csvWriter.write("");
                 try
           {
              // A failed flush or close may mean the media is full, so every numbered file down to
              // .cs0 is tried for deletion and the limit is reset.
              csvWriter.flush();
               csvWriter.close();
          }
                   catch(IOException e)
           {
                 //delete job #0 : in case of an "IO content write exception", we'll try to delete excess files because may be the flash is full.
                 DeleteExcess(0);
                 lowest_rcd_count = mMaxFiles-1;
           }
           finally
          {
            if(csvWriter != null)
           {
             csvWriter.close();
         }
          }
          // Each write that leaves the file in place raises number_of_records and clears
          // MEDIA_FULL or ERROR_FILE_SYSTEM.
          if(currentFile.exists())
             {number_of_records++;
              if((status == ErrorListener.MEDIA_FULL)||(status == ErrorListener.ERROR_FILE_SYSTEM)) setTableStatus(ErrorListener.NO_ERROR," ");
             }
            else  debug(new StringBuffer().append(" ***  Error  <<<< WRITE ").append(tableName).append(" >>>>    ***  ").toString());

          // Elapsed time is logged in seconds, or in minutes from 60 seconds on, along with the
          // bytes counted in optimized mode.
          TheTime = System.currentTimeMillis() - dTime;
          float temp = ((float)TheTime)/1000;
    if(temp >= 60)debug(new StringBuffer().append("TIME_DEBUG ").append(tableName).append("  WRITE TIME:: ").append(temp/60).append(" Mins").append("- bytes ").append(nbOfBytes).toString());
            else debug(new StringBuffer().append("TIME_DEBUG ").append(tableName).append(" WRITE TIME:: ").append(temp).append(" Secs").append("- bytes ").append(nbOfBytes).toString());
              }
                catch(IOException e)
             {
                 // A write error sets ERROR_FILE_SYSTEM, but END_ACTION is still published below.
                 cat.error((new StringBuffer().append("WRITE Error ERROR_FILE_SYSTEM ")).append(e).toString());
                 setTableStatus(ErrorListener.ERROR_FILE_SYSTEM,(new StringBuffer().append("WRT ERROR FILE SYSTEM ")).append(e.getMessage()).toString());
               }
              finally
             {
    currentFile = null;
    // Closes the file also when a write failed; a second close does nothing.
    try { csvWriter.close(); } catch(IOException ce) {;}
    // Clears the weak references used to hold the file, writer and buffered writer.
    if ( tmpStdfwRef != null ) tmpStdfwRef.clear();
    if ( tmpStdBwRef != null ) tmpStdBwRef.clear();
    if ( tmpfileRef != null ) tmpfileRef.clear();
             }
     setSatusAction(varBKPStatus, plcObjectBKPStatus, ErrorListener.END_ACTION);
}
       else // No storage media found
    {
      // Media_Path is missing or unreadable, so no file is written and no END_ACTION is sent.
      debug(new StringBuffer().append("DIR NOT FOUND  ").append( r ).toString());
      setTableStatus(ErrorListener.ERROR_FILE_SYSTEM, new StringBuffer().append("DIR ").append( r ).append(" not found.").toString() );
    }
    r = null;
        }
  }
  catch (IOException ioe)
  {cat.error( new StringBuffer().append( " IOE : " ).append( ioe ).toString());}
  catch( Exception e )
  {
   // Any other exception, such as the out-of-memory RuntimeExceptions above, is reported as
   // ERROR_FILE_SYSTEM; an IOException reaching the catch above is only logged.
   setTableStatus(ErrorListener.ERROR_FILE_SYSTEM, (new StringBuffer()).append("ERROR FILE SYSTEM writetomedia ").append( e ).toString()  );
        }
    }
        // Stamped even when the table is stopped or disabled, which can make a running writeToFtp
        // send its files again.
        EndMediaWriteTime = System.currentTimeMillis();
  }

  /**
   * First pass: tries to remove each .cs<i> from number_of_records - 1 down to lowestLimit and
   * lowers the count for each removal. With 5 files and limit 3 it tries .cs4 then .cs3. If space
   * is still short, a second pass removes files from the newest down one at a time until
   * checkSpace passes. When even .cs0 is gone, it removes the current .csv and sets MEDIA_FULL.
   */
  public void DeleteExcess(int lowestLimit){
    int lowest_Current_rcd = lowestLimit;
    if( (lowest_Current_rcd < number_of_records) ){
      if((number_of_records - 1)>= 0){

        for (int i = (number_of_records - 1); i >= lowest_Current_rcd ; i--)
        {
        //delete job #2 : ATTEMPT N° 1 we'll try to delete the records from the newest index down to the given limit.
        String path = Media_Path + tableName + ".cs" + i;
        File file = new File(path);
        if(file.exists() )
        {
           if( Jni.getInstance().removeFileDir(file) )
       {
          number_of_records--;
         }
        }
            file=null;path = null;
          }
    }
    }
    try
    {
      // Space is checked only while at least one file is counted; with none, the second pass never
      // runs.
      if((number_of_records - 1)>= 0) checkSpace();         //check if we have recovered enough space to write the current buffer
    }
    catch(OOMException mem){

       //delete job #1 (cont...) : ATTEMPT N°2 we'll try to delete the records one by one unless the MEDIA space is recovered.
       for (int i = (number_of_records - 1); i >= 0 ; i--)
       {
        final String path = Media_Path + tableName + ".cs" + i;
       final File file = new File(path);
       if(file.exists() )
          {
          if( Jni.getInstance().removeFileDir(file) )
        {
         number_of_records--;
        }
          }
                try
          {
          checkSpace();
          // Stops deleting as soon as checkSpace passes.
          break;
        }
        catch(OOMException stillFull)
        {
             // Only after the pass reaches index 0 and space is still short is the live .csv
             // removed.
             if(i <= 0)
           {
               final String curpath = Media_Path + tableName + ".csv";
           final File curFile = new File(curpath);
          if(curFile.exists() )
          {

                    if( Jni.getInstance().removeFileDir(curFile) )
                  {
                   number_of_records--;
                    cat.error(new StringBuffer("Error MEDIA_FULL delete current record::: " ).append(curFile).toString());
                    }

          }
            setTableStatus(ErrorListener.MEDIA_FULL,new StringBuffer().append("MEDIA FULL ").append(stillFull).toString());
            }
        }
      }
   }
   }
    /**
     * Connects to ftpURL and uploads this table's files from Media_Path under their own names. It
     * repeats the whole transfer when writeToMedia finished after this transfer started.
     * Socket-level failures are retried after FTP_TIMEOUT until the shared counter passes its
     * limit. The FTP status ends as END_ACTION or ACTION_FAILED.
     */
    protected synchronized void writeToFtp()
  {
        if((!stop)&&(TableEnabled))
    {
            long dtime = 0;
            FtpBean ftpBean = null;
            File r = null;
            String files[] = null;
            File filesToSend [] = null;
            boolean transferDone = false;

            do{
              transferDone = false;
              dtime = System.currentTimeMillis();
              info(new StringBuffer("writeToFtp() entering ftp transfer for table : ").append( tableName ).toString());

              try
              {
                      r = new File( Media_Path );  //check again if path exists

                setSatusAction(varFTPStatus, plcObjectFTPStatus, ErrorListener.BEGIN_ACTION);
                      // When Media_Path names a plain file, URL_NOT_ACCESSIBLE is set and the
                      // method returns at once.
                      if( r.exists() && r.isFile() )
                      {
                         cat.error("Can't write to directory path, " + Media_Path + " is a file");
                        setTableStatus(ErrorListener.URL_NOT_ACCESSIBLE,"ftpWrite 000: URL_NOT_ACCESSIBLE  " + Media_Path);
                        return;
                      }
                      else{

                              //again, check if the USERDATA or media(DOC) dir is created if not .. create it.
                              if( !r.exists() ) Jni.getInstance().createDir(r);

                              if( r.exists() && r.isDirectory()){

                                  files = r.list();

                                  if( files.length > 0 )
                             {

                                       // At most mMaxFiles files are collected. File.list gives no
                                       // order, so with more matches than that, which files are
                                       // sent is not fixed.
                                       filesToSend =  new File[mMaxFiles];

                                    final int limit = filesToSend.length;
                                      int nbrOfChunks = 0;

                            for( int g = 0; g < files.length && nbrOfChunks < limit; g++ )
                            {
                            // The prefix tableName + ".cs" matches both the live .csv and the
                            // numbered .csN files.
                            if( files[g].startsWith(new StringBuffer(tableName).append(".cs").toString() ) )
                            {
                                filesToSend[nbrOfChunks] = new File(new StringBuffer(Media_Path).append(files[g]).toString());
                               nbrOfChunks++;
                            }
                            }

                          files = null;

                            if(nbrOfChunks > 0){
                                ftpBean = new FtpBean();
                                        // The timeout applies to the bean's socket, so a hung
                                        // server raises an exception instead of blocking forever.
                                        ftpBean.setSocketTimeout(Datalogging.FTP_TIMEOUT);
                        cat.debug(new StringBuffer("FTP Connecting to: ").append(ftpURL).toString());
                        ftpBean.ftpConnect(ftpURL, ftpLogin, ftpPassword);

                                        for( int i = 0 ; i < nbrOfChunks; i++)
                        {
                            if ( filesToSend[i] == null || !filesToSend[i].exists() ) continue;
                            if( filesToSend[i].isFile() )
                              {
                                    // Each file is sent in binary mode under its local name;
                                    // entries deleted since listing, or that are not plain files,
                                    // are skipped.
                                    ftpBean.putBinaryFile(filesToSend[i].getAbsolutePath(), filesToSend[i].getName());
                              }

                                        }
                                        // A complete upload clears a COMERROR or
                                        // URL_NOT_ACCESSIBLE status.
                                        if(status == ErrorListener.COMERROR||status == ErrorListener.URL_NOT_ACCESSIBLE) setTableStatus(ErrorListener.NO_ERROR,"");
                            }
                            }
                                        else
                                        {
                                          debug(" FTP no files to transfer\n");
                                          Datalogging.jobListFtp.countPendingJobs--;
                                        }

                                        r = null;
                      filesToSend = null;
                              }
                    }
                      // Reached only when nothing above threw, so transferDone tells a finished
                      // transfer from a failed one.
                      transferDone = true;
              }
              catch(BindException es) {
                  try {
                      // The post-increment lets counter values 0, 1 and 2 retry, so the fourth
                      // failure in a row reports COMERROR and resets the counter. continue runs
                      // the finally block, then starts the next pass and skips the
                      // EndMediaWriteTime check.
                      if( (ftpFailedTries++ <= 2) && status != 11 ){
                      debug(new StringBuffer().append("COMERROR BindException:: ").append(ftpFailedTries).append(" ").append(es.getMessage()).toString());
              Thread.sleep(Datalogging.FTP_TIMEOUT);
              continue;
            }
                      setTableStatus(ErrorListener.COMERROR,new StringBuffer(" ftpWrite BindException ").append(es.getMessage()).toString());
                     ftpFailedTries = 0;
                  }
                   catch(Exception eBind){;}
            }
              catch(ConnectException es) {
                  try {
                      if( (ftpFailedTries++ <= 2) && status != 11 ){
                      debug(new StringBuffer(" FTP WRITE COMERROR ConnectException:: ").append(ftpFailedTries).append(" ").append(es.getMessage()).toString());
                      Thread.sleep(Datalogging.FTP_TIMEOUT);
                      continue;
            }
                      setTableStatus(ErrorListener.COMERROR,new StringBuffer(" ftpWrite ConnectException ").append(es.getMessage()).toString());
                      ftpFailedTries = 0;
                  }
                   catch(Exception eConnect){;}
            }
              catch(NoRouteToHostException es) {
                  try {
                      if( (ftpFailedTries++ <= 2) && status != 11 ){
                      debug(new StringBuffer(" FTP WRITE COMERROR NoRouteToHostException:: ").append(ftpFailedTries).append(" ").append(es.getMessage()).toString());
                      Thread.sleep(Datalogging.FTP_TIMEOUT);
                      continue;
            }
                   setTableStatus(ErrorListener.COMERROR,new StringBuffer(" ftpWrite NoRouteToHostException ").append(ftpFailedTries).append(" ").append(es.getMessage()).toString());
                      ftpFailedTries = 0;
                  }
                   catch(Exception eNoRouteToHost){;}
            }
              catch(SocketException es) {


                  try {
                      if( (ftpFailedTries++ <= 2) && status != 11 ){
                      debug(new StringBuffer(" FTP WRITE COMERROR SocketException:: ").append(ftpFailedTries).append(" ").append(es.getMessage()).toString());
            Thread.sleep(Datalogging.FTP_TIMEOUT);
            continue;
                      }
                       setTableStatus(ErrorListener.COMERROR,new StringBuffer(" ftpWrite COMERROR-00 ").append(es.getMessage()).toString());
                       ftpFailedTries = 0;
                      }
                  catch(Exception eSocket){;}
            }
              catch(InterruptedIOException ie){
                        // InterruptedIOException covers socket timeouts; it must come before the
                        // IOException catch, which would otherwise take it.
                        setTableStatus(ErrorListener.COMERROR,new StringBuffer("Network Timeout : ").append(ie.getMessage()).toString());
              }catch(IOException ee){
                              // Any other I/O failure is reported as URL_NOT_ACCESSIBLE.
                              setTableStatus(ErrorListener.URL_NOT_ACCESSIBLE,new StringBuffer("URL_NOT_ACCESSIBLE 1 ").append(ee.getMessage()).toString());
              }
              catch(FtpException es) {
                 setTableStatus(ErrorListener.COMERROR,new StringBuffer(" COMERROR-01 - FTP error: ").append(es.getMessage()).toString());
              }
              catch(Exception es) {
               cat.error(new StringBuffer("-FTP Exception: ").append(es).toString());
                             setTableStatus(ErrorListener.ERROR_FILE_SYSTEM,new StringBuffer(" FILE SYS ERROR 0 ").append(es).toString());
              }
              finally
              {
              // a failed close ends the transfer loop
              try{
                if(ftpBean!=null) ftpBean.close();
              }
              catch(FtpException ec) {
                cat.error(new StringBuffer("FTP FTPException: ").append(ec).toString());
                break;
              }
              catch(IOException in) {
                cat.error(new StringBuffer("FTP IOException on close: ").append(in).toString());
                break;
              }
              catch(Exception xp) {
                cat.error(new StringBuffer("FTP Exception close: ").append(xp).toString());
                break;
              }        ftpBean = null;
              }

               // retry when the media was written again during the transfer
               if(EndMediaWriteTime <= dtime || !transferDone) break;
            }while(true);
            // Reset so that an old media write cannot trigger a resend in the next transfer.
            EndMediaWriteTime = 0;
            info(new StringBuffer("writeToFtp() end of ftp transfer for table : ").append( tableName ).toString());
            // transferDone reflects only the last pass of the loop.
            if(transferDone){setSatusAction(varFTPStatus, plcObjectFTPStatus, ErrorListener.END_ACTION);}
            else{
                setSatusAction(varFTPStatus, plcObjectFTPStatus, ErrorListener.ACTION_FAILED);cat.debug("\n ABNORMAL FTP!");
	        }
        }
  }

  //GETS
  public String[] getVariablesNames()
  {
   // Returns the header names of columns 1 and up; a table built without column names gives an
   // empty array.
   String [] varName;
    if(plcValues.length < 1)
  {
   varName = new String[0];
  }
  else
  {
   varName = new String[plcValues.length-1];
  if(plcValues != null)
  for(int i = 1; i < plcValues.length; i++)
    {
     varName [i-1] = plcValues[i][0];
  }
  }
        return varName;
  }

  /**
   * Only resets the row counters; the old cell texts stay in memory, but writeToMedia no longer
   * visits them.
   */
  public synchronized void EraseMem()
  {
    currentRow = 1;
    numberOfActiveRows = 1;
  }

  /**
   * Deletes every file in Media_Path whose name starts with tableName + ".", which covers the .csv
   * and all .csN files. It runs only when files are counted. deleteCount grows for every matching
   * file, and the record count is lowered by it but never below zero.
   */
  public void purgeTable()
  {
  if((!stop)&&(TableEnabled))
    {
  setSatusAction(this.varPRGStatus, plcObjectPRGStatus, ErrorListener.BEGIN_ACTION);
  int deleteCount = 0;
        if( number_of_records > 0 )
        {
     File[] files = null;
     try
     {
        File dir = new File( Media_Path );
          if( dir.isDirectory() && dir.canRead())
            {
             files = dir.listFiles();

        if( files!=null && files.length > 0 )
             for( int i = 0; i < files.length ; i++ )
             {
             if( files[i].getName().startsWith( new StringBuffer().append( tableName ).append(".").toString() ))
             {
               files[i].delete();
               deleteCount++;
             }
           }
              files = null;
            cat.info(new StringBuffer("purgeTable() end of purge for table : ").append( tableName ).append(" files deleted: ").append( deleteCount ).toString());
         }
          }catch( NullPointerException e){cat.error(new StringBuffer("Purge - NPE: ").append( e ).toString());}
       catch( SecurityException spe ){cat.error(new StringBuffer("Purge SecurityException: ").append( spe ).toString());}
         catch( RuntimeException re ){cat.error(new StringBuffer("Purge Run Time error: ").append( re ).toString());}
          catch( Exception e ){cat.error(new StringBuffer("Purge General Exception: ").append( e ).toString());}
          finally
         {
       // The subtraction is clamped so that the count never goes below zero.
       if( (number_of_records - deleteCount) > 0 ) number_of_records = number_of_records - deleteCount;
         else
             {
               number_of_records = 0;
         }
         }
    }
    // END_ACTION is published whenever BEGIN_ACTION was, even when no file matched.
    setSatusAction(this.varPRGStatus, plcObjectPRGStatus, ErrorListener.END_ACTION);
  }

    }

  /**
   * Writes the integer status code as text to the named variable. Nothing is sent when the name is
   * empty or the service is null, which is how unconfigured status variables are skipped.
   */
  public static void setSatusAction(String action, IService plcObject, int status) {
   if (action != null && action.length() > 0 && plcObject != null) {
   if(cat.isDebugEnabled())
    cat.debug("STATUS ACTION tableStatus : " + action + ", " + status);
    plcObject.setStringValue(action, Integer.toString(status));
    }
  }

   /**
    * Walks dir recursively and removes, for every table, any entry whose name contains ".csv" or
    * ".cs0" to ".cs(MaxCsvFiles - 1)". Names are appended straight onto dir, so dir must end with
    * "/".
    */
   public static void purgeHomeDirectory(String dir) {

  // Purging the home path
  String files [] = null;
  File tempdir = new File(dir);
  File tempArray [] = null;

  files = tempdir.list();

  tempArray = new File[files.length];

  for(int i = 0; i < files.length; i++ )
  {tempArray[i] = new File(new StringBuffer(dir).append( files[i]).toString());  }
  for(int i = 0; i < tempArray.length; i++)
  {
  if(tempArray[i].isDirectory()) {
  files = null;
  purgeHomeDirectory(new StringBuffer().append(dir).append(tempArray[i].getName()).append("/").toString());
  }
  if(tempArray[i].getName().indexOf(".csv") > -1)
  {
  Jni.getInstance().removeFileDir(tempArray[i]);
  }

  else
  for(int j = 0; j < Datalogging.MaxCsvFiles; j++)
  {
  if(tempArray[i].getName().indexOf(new StringBuffer().append(".cs").append(j).toString()) > -1)
  {
    Jni.getInstance().removeFileDir(tempArray[i]);
    // Setting j to the bound ends the inner loop after the first match, so a file is removed only
    // once.
    j = Datalogging.MaxCsvFiles;
   }
  }

  }
  files = null;
  tempdir = null;
  tempArray = null;

}
  //Init To read the directory and find the latest number of files stored

    public synchronized void initTable(boolean erase)
    {
      File r = null;
      String[] files = null;
      this.erase = erase;
      try
      {
        r = new File( Media_Path );
        files = r.list();
        if( files != null && files.length > 0 )
        {
          for( int i = 0; i < files.length ; i++ )
         {
       File curFile = new File( Media_Path + files[i] );
          if( curFile.getName().startsWith( new StringBuffer().append( tableName ).append(".").toString() ))
          {
           if ( erase )
            curFile.delete();
          else
            number_of_records++;
         }
       }
        }
      }
      catch( NullPointerException  npe ){; }
      catch( SecurityException spe ){; }
      finally{
        r = null;
        files = null;
      }
    }

    /**
     * Raises the RAM pending-job count and queues a job that calls writeToRam and then lowers the
     * count again. The array is not copied, so the job writes whatever vals holds when it runs.
     */
    public void createAWriteToRamJob( String vals[] )
  {
  if((!stop)&&(TableEnabled)) {
   final String[] values = vals;

    Datalogging.jobListRAM.countPendingJobs++;
      Job writeRamJob = (Job) new WeakReference( new Job( new StringBuffer().append("jobListRAM").append("(").append(Datalogging.jobListRAM.countPendingJobs).append(")").append("-").append(tableName).toString() )
      {
        public void doJob()
        {
      writeToRam( values );
          Datalogging.jobListRAM.countPendingJobs--;
        }
      } ).get();

    // The weak reference is read right away; a null result is treated as out of memory and thrown
    // to the caller.
    if( writeRamJob == null ){throw new RuntimeException("00 WriteToRam ::OOME");}
    Datalogging.jobListRAM.addJob(writeRamJob);

    writeRamJob = null;
    }
      }

    /**
     * Queues a writeToFtp job on the FTP list and raises its pending count; the job lowers the
     * count after the transfer.
     */
    public void createAWriteToFtpJob(  )
    {
  if((!stop)&&(TableEnabled)){

  Datalogging.jobListFtp.countPendingJobs++;
      Job writeFtpJob = (Job) new WeakReference( new Job(new StringBuffer().append("jobListFtp").append("(").append(Datalogging.jobListFtp.countPendingJobs).append(")").append("-").append(tableName).toString()) {
      public void doJob() {writeToFtp();Datalogging.jobListFtp.countPendingJobs--;}
    } ).get();
    if( writeFtpJob == null ) throw new RuntimeException( "02 WriteToFtp:: OOME" );
      Datalogging.jobListFtp.addJob(writeFtpJob);

    writeFtpJob = null;
    }
  }

   /**
    * Queues a writeToMedia job on the shared RAM-and-media list and raises its pending count; the
    * job lowers the count when it finishes.
    */
   public void createAWriteToMediaJob(  )
    {
  if((!stop)&&(TableEnabled)){
      Datalogging.jobListRAMAndMedia.countPendingJobs++;
      if( Datalogging.jobListRAMAndMedia.countPendingJobs >=  1)
      {
        WeakReference writeMediaJobRef = new WeakReference( new Job(new StringBuffer().append("jobListRAMAndMedia").append("(").append(Datalogging.jobListRAMAndMedia.countPendingJobs).append(")").append("-").append(tableName).toString()) {
        // Calls through self, the outer table, from inside the anonymous Job.
        public void doJob() {self.writeToMedia();
        Datalogging.jobListRAMAndMedia.countPendingJobs--;

      }} );

      Job writeMediaJob = (Job)writeMediaJobRef.get();

      if(writeMediaJob == null) throw new RuntimeException( "01 WriteToMedia:: OOME" );
      Datalogging.jobListRAMAndMedia.addJob(writeMediaJob);
      }
    }
  }
    public void setErrorListener(ErrorListener el){errorListener=el;}


   /**
    * Accepts a code only when it is higher than the current one or is NO_ERROR, so with 3 held, a
    * later 2 is dropped while 4 replaces it. An accepted code is written to the tableStatus
    * variable, found again on every call, and passed with TableHandle to the error listener.
    */
   public void setTableStatus(int status, String errMsg) {

   try {
    if(status > this.status || status == ErrorListener.NO_ERROR){

      if (tableStatus != null && tableStatus.length() > 0) {
      IService plcObject = TFProcess.getProcess().getFinder().getObject(Topic.serviceTopicOfControl(tableStatus));
      String actionStr = Topic.controlNameOfControl(tableStatus);

       if (plcObject != null && actionStr != null) {
         debug("setTableStatus : " + tableName + ", " + status);
       plcObject.setStringValue(actionStr, Integer.toString(status));
       }
     }
     this.status=status;
       errorListener.errorOccured(this.status,errMsg,TableHandle);

    }
   }
   catch(Exception e)
  {
    // A lookup or write failure is reported as VAR_NOT_ACCESSIBLE and may leave the status field
    // unchanged.
    errorListener.errorOccured(ErrorListener.VAR_NOT_ACCESSIBLE,new StringBuffer("VAR NOT ACCESSIBLE").append(e).toString(),TableHandle);
  }
 }


    /**
     * Subtracts the length of each entry in Media_Path from Media_Space and stops once the result
     * is negative. With Media_Space 1000 and files of 600 and 500 bytes it reaches -100 and throws
     * OOMException. A missing directory never throws.
     */
    public void checkSpace()throws OOMException {

    File r = null;
    String[] files;
    long size=0,freeMedia;
    r=new File( Media_Path );
    freeMedia = Media_Space;
    if( r.exists() && r.isDirectory() )
    {
      files = r.list();
      File dir;
      int i = 0;
      while (i < files.length && freeMedia >= 0)
      {
        dir=new File( Media_Path +files[i]);
        size=dir.length();
        freeMedia=freeMedia-size;
        i++;
      }
    files = null;
      r = null;
    info(new StringBuffer("Space left on MEDIA : ").append(freeMedia).append(" bytes").toString());
    if ( freeMedia < 0 )
      throw new OOMException(this, "MEDIA OUT OF SPACE");
    }
  }

   /**
    * Adds the "Table::" prefix and builds the message only when debug logging is on.
    */
   public void debug(String msg) {
  if (cat.isDebugEnabled())
          cat.debug(new StringBuffer("Table::").append(msg).toString());
  }

  public void info(String msg)
  {
    if (cat.isInfoEnabled())
               cat.info(new StringBuffer("Table::").append(msg).toString());
  }

  /**
   * Sets stop, which makes the write, FTP, purge and job-creation methods do nothing.
   */
  public void StopTable(){
    stop=true;
  }
  public boolean isTableStopped(){
    return stop;
  }
  //rename the old files to matche the latest snapshot of the table
  public synchronized void renameOldLog()
    {
     WeakReference tmpFromCsvfileRef = null, tmpToCsvfileRef = null;
     int i = 0;
     String mediaFileName, newNumber;

     try{

        for (i = number_of_records - 2; i >= 0; i--)
         {
              mediaFileName = new StringBuffer().append(Media_Path).append(tableName).append(".cs").append(i).toString();

        tmpFromCsvfileRef  =  new WeakReference( new File(mediaFileName) );
          File curFile  =     (File)tmpFromCsvfileRef.get();

              if ( curFile == null ) throw new RuntimeException ( " OOM - Unable to allocate file" );
              int next = i + 1;
        if( curFile.exists() )
          {
           newNumber = new StringBuffer().append(".cs").append( next ).toString();
                 mediaFileName = new StringBuffer().append(Media_Path).append(tableName).append(newNumber).toString();
                 tmpToCsvfileRef = new WeakReference( new File(mediaFileName) );
                 File newName = (File)tmpToCsvfileRef.get();

           if ( newName == null ) throw new RuntimeException ( " OOM - Unable to allocate file" );

           // A failed rename is only logged, and the loop goes on with the next lower index.
           if(!curFile.renameTo( newName ))
                debug(new StringBuffer("(00a) could not rename  ").append(curFile).append(" to ").append(mediaFileName).toString());
             }

           curFile=null;
         if ( tmpFromCsvfileRef != null )
           tmpFromCsvfileRef.clear();

              tmpFromCsvfileRef = null;

             if ( tmpToCsvfileRef != null )
            tmpToCsvfileRef.clear();

         tmpToCsvfileRef = null;
       }

           mediaFileName = new StringBuffer().append(Media_Path).append(tableName).append(".csv").toString();
           tmpFromCsvfileRef =  new WeakReference( new File(mediaFileName) );
           File csvFile = (File)tmpFromCsvfileRef.get();

           if ( csvFile == null ) throw new RuntimeException ( " OOM - Unable to allocate file" );
           if(csvFile.exists() )
           {
           newNumber = new StringBuffer().append(".cs").append( 0).toString();
           mediaFileName = new StringBuffer().append(Media_Path).append( tableName).append(newNumber).toString();
           tmpToCsvfileRef = new WeakReference( new File(mediaFileName) );
           File newestCSV = (File)tmpToCsvfileRef.get();
           if ( newestCSV == null ) throw new RuntimeException ( " OOM - Unable to allocate file" );

                 if(!csvFile.renameTo( newestCSV ))
                debug(new StringBuffer("(00b) could not rename  ").append(csvFile).append(" to ").append(mediaFileName).toString());

         newestCSV = null;
        }

           csvFile = null;
     }
        finally
    {
      try{

         if ( tmpFromCsvfileRef != null )
        tmpFromCsvfileRef.clear();

         tmpFromCsvfileRef = null;

           if ( tmpToCsvfileRef != null )
           tmpToCsvfileRef.clear();

         tmpToCsvfileRef = null;
        tmpFromCsvfileRef = null;
          tmpToCsvfileRef = null;
             mediaFileName = null;
           }
           catch(Exception e){cat.error(new StringBuffer(" Exception ").append(e).toString());}
    }
    }
    /**
     * Allocates plcValues as columns by MaxRow + 1 rows; row 0 of each column is kept for the
     * header. The buffer is allocated only in razMem mode.
     */
    protected void initBuff() throws Exception{

      plcValues = null;
    plcValues = new String[this.numberOfTblColumns][MaxRow + 1];

       if (razMem) plcValuesBuffer = new String[this.numberOfTblColumns][MaxRowBuffer + 1];

    }

    /**
     * Drops both arrays; initBuff must run again before rows are written or read.
     */
    protected void flushBuff()throws Exception{
    try{

       plcValues = null;
      if (razMem)plcValuesBuffer = null;
    }
    catch( Exception e )
    {
       throw new Exception( new StringBuffer().append("FLUSHNG BUFFERS EXCEPTION: ").append(e).toString());
    }
  }

    /**
     * Thrown by checkSpace when the files in Media_Path exceed Media_Space; it carries the table
     * that ran out of space.
     */
    static class OOMException extends Exception {
          
          private static final long serialVersionUID = 1L;

      final Table owner;

      public OOMException(final Table table) {
          owner = table;
      }

      public OOMException( final Table table, final String msg ) {
          super(msg);
          owner = table;
      }

  }
}
