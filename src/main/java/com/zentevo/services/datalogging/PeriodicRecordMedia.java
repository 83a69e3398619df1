/*
 * Timer task that rotates on-media log files for one or more tables and then queues a
 * write-to-media job for each. For each table, a run deletes the file numbered mMaxFiles minus 2
 * and lowers the table's record count when the delete succeeds. It then has the table rename its
 * remaining logs, and only after that are write jobs created.
 */
package com.zentevo.services.datalogging;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.TimerTask;

import org.apache.log4j.Category;

public class PeriodicRecordMedia extends TimerTask {
	public PeriodicRecordMedia(Datalogging dlServ, Table[] toWriteMedia) {
		max_number_of_records = 0;
		dl = dlServ;
		tablesToWrite = toWriteMedia;
		// MediaPath is the first table's Media_Path up to, not including, its last slash, e.g.
		// /data/log/ gives /data/log; a path with no slash makes substring throw.
		MediaPath = toWriteMedia[0].Media_Path.substring(0, toWriteMedia[0].Media_Path.lastIndexOf('/'));
	}

	public PeriodicRecordMedia(Datalogging dlServ, Table toWriteMedia) {
		tablesToWrite = new Table[1];
		dl = dlServ;
		tablesToWrite[0] = toWriteMedia;
		MediaPath = toWriteMedia.Media_Path.substring(0, toWriteMedia.Media_Path.lastIndexOf('/'));
		max_number_of_records = toWriteMedia.mMaxFiles;
	}

	public void setErrorListener(ErrorListener listener) {
		errorListener = listener;
	}

	public void run() {
		long debugTimeStart = System.currentTimeMillis();
		for (int i = 0; i < tablesToWrite.length; i++)
			if (tablesToWrite[i].mMaxFiles - 2 >= 0) {
				// With mMaxFiles of 5 the file deleted is tableName.cs3 under Media_Path; tables
				// with mMaxFiles below 2 are skipped entirely, renaming included.
				int lastFile = tablesToWrite[i].mMaxFiles - 2;
				String tName = (new StringBuffer(tablesToWrite[i].Media_Path)).append(tablesToWrite[i].tableName).append(".cs").append(lastFile).toString();
				WeakReference file_ref = new WeakReference(new File(tName));
				File f = (File) file_ref.get();
				if (f == null)
					throw new RuntimeException(" OOM - Unable to allocate file ");
				if (f.exists())
					if (f.delete()) {
						if (tablesToWrite[i].number_of_records > 0)
							tablesToWrite[i].number_of_records--;
					}
				file_ref.clear();
				f = null;
				file_ref = null;
				tName = null;
				tablesToWrite[i].renameOldLog();
			}

		float debugTimeStop = (float) (System.currentTimeMillis() - debugTimeStart) / 1000F;
		// Elapsed time is logged in minutes from 60 seconds on, e.g. 90 s prints 1.5 Mins.
		if (debugTimeStop >= 60F) {
			float debugTimeMin = debugTimeStop / 60F;
			if (cat.isDebugEnabled())
				cat.debug((new StringBuffer("TIME_DEBUG  RENAMING TIME:: ")).append(debugTimeMin).append(" Mins").toString());
		} else if (cat.isDebugEnabled())
			cat.debug((new StringBuffer("TOTAL TIME_DEBUG RENAMING TIME:: ")).append(debugTimeStop).append(" Sec").toString());
		if (cat.isDebugEnabled())
			cat.debug((new StringBuffer("\n-----------------------------------------  (")).append(++log_counter).append(")").toString());
		// This loop covers every table, including those skipped above, and raises the shared
		// total-log counter once per table.
		for (int i = 0; i < tablesToWrite.length; i++) {
			dl.addStatistic(dl.TOTAL_BACKUP_NUMBER_STAT, "Total number of logs", (new StringBuffer()).append(++dl.totalLogNumberStat).toString());
			tablesToWrite[i].createAWriteToMediaJob();
		}

	}

	public String MediaPath;
	private static final Category cat = Category.getInstance(Datalogging.class.getName());
	Table tablesToWrite[];
	int max_number_of_records;
	ErrorListener errorListener;
	Datalogging dl;
	static int log_counter = 0;

}
