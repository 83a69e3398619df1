/*
 * Defines the callback that datalogging parts use to report problems, plus shared constants:
 * numeric error codes passed as the ID, action codes, and the NONE_VALUE placeholder string.
 */
package com.zentevo.services.datalogging;

public interface ErrorListener {
   
   
 public static final int NO_ERROR=0;
 public static final int OLD_LOG_PRESENT=2;
 public static final int BUFFER_FULL=8; 
 public static final int VAR_NOT_ACCESSIBLE=10;
 public static final int COMERROR=11;
 public static final int URL_NOT_ACCESSIBLE=12;
 public static final int MEDIA_FULL = 13;
 public static final int RAM_FULL = 14;
 public static final int ERROR_FILE_SYSTEM = 15;
 public static final int NAME_SPACE_ERROR = 16;
 public static final int TOO_MANY_TABLES = 17;
 public static final int TOO_MANY_VAR_IN_TABLES = 18;
 public static final int NO_TABLE_DEFINED = 19;
  
 public static final int INIT_ACTION=0;
 public static final int BEGIN_ACTION=1;
 public static final int END_ACTION=2;
 public static final int ACTION_FAILED=3;
        
 /**
  * Stored in place of a variable's value when no good-quality value is available;
  * PeriodicRecordRam compares against it to flag the table.
  */
 public static final String NONE_VALUE="none";
 public static final String BAD_QUALITY="BQ"; 
 
 
 
 public static final int RUN_STATE=1;
 /**
  * The three-argument form also names the table the error belongs to.
  */
 public void errorOccured(int ID, String ErrorMessage, int table_ID);
 public void errorOccured(int ID, String ErrorMessage);
}
