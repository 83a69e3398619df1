/*
 * Rotates media backup files for one or more tables whenever a subscribed trigger variable changes
 * in the configured way. Each constructor stores the tables, subscribes to the trigger through the
 * process channel and publishes the current counters to Datalogging. valueChange passes only the
 * trigger's values to triggerChange. triggerChange compares each value with the previous one and,
 * on a match, for every table deletes the oldest backup, calls renameOldLog and queues a
 * write-to-media job.
 */
package com.zentevo.services.datalogging;

import com.zentevo.data.IData;
import com.zentevo.framework.TFProcess;
import com.zentevo.orb.space.ISubscriber;
import com.zentevo.orb.space.ValueListenerSupport;

import java.io.File;

import org.apache.log4j.Category;

public class TriggeredRecordMedia extends ValueListenerSupport
{
	private static final Category cat = Category.getInstance(TriggeredRecordMedia.class.getName());
	String trigger;
	private String triggerType;
	/**
	 * Previous trigger value, starting at 0.0 and replaced at the end of every triggerChange call.
	 */
	private double value;
	/**
	 * Stays false until a value with quality 1 arrives, which keeps the very first value from
	 * firing the change and edge tests.
	 */
	private boolean firstGoodValueArrived=false;
	/**
	 * Quality seen by the last BAD_QUALITY check; starting at 1 lets the first bad-quality value
	 * fire.
	 */
	private int LastQualityTrigger=1;	
	ErrorListener errorListener;
	ISubscriber subscriber;
	Table[] tables;
	Datalogging dl;
	
/*******************************************************************************
 * TriggeredRecordMedia
 * @param dl 
 * @param _trigger
 * @param _triggerType
 * @param t
 */
	public TriggeredRecordMedia(Datalogging dl, String _trigger, String _triggerType, Table t)
	{
		this.dl=dl;
		trigger=_trigger;		
		triggerType=_triggerType;		
		tables=new Table[1];
		tables[0]=t;
		try 
		{
			subscriber = TFProcess.getProcess().getChannel().subscribe(trigger, this);
		}
		catch(Exception o)
		{
			// the error listener can only be set after construction
			if (errorListener != null)
				errorListener.errorOccured(ErrorListener.NAME_SPACE_ERROR,"VAR NOT ACCESSIBLE IN NAMESPACE"+o);
			else
				cat.error("VAR NOT ACCESSIBLE IN NAMESPACE"+o);
		}
		dl.addStatistic(dl.TOTAL_BACKUP_NUMBER_STAT,"Total number of backups",dl.totalLogNumberStat+"");
		dl.addStatistic(dl.TRIGGER_MEDIA_NUMBER_STAT,"MEDIA Triggers activated",dl.triggerMediaNumberStat+"");					
		if (cat.isInfoEnabled())
			cat.info("TriggeredRecordMedia launched with trigger : "+trigger);
	}
	
/*******************************************************************************
 * TriggeredRecordMedia
 * @param dl 
 * @param _trigger
 * @param _triggerType
 * @param t
 */	
	public TriggeredRecordMedia(Datalogging dl, String _trigger, String _triggerType, Table[] t)
	{
		this.dl=dl;
		trigger=_trigger;		
		triggerType=_triggerType;		
		tables=t;
		try 
		{
			subscriber = TFProcess.getProcess().getChannel().subscribe(trigger, this);
		}
		catch(Exception o)
		{
			// the error listener can only be set after construction
			if (errorListener != null)
				errorListener.errorOccured(ErrorListener.NAME_SPACE_ERROR,"VAR NOT ACCESSIBLE IN NAMESPACE"+o);
			else
				cat.error("VAR NOT ACCESSIBLE IN NAMESPACE"+o);
		}
		dl.addStatistic(dl.TOTAL_BACKUP_NUMBER_STAT,"Total number of backups",dl.totalLogNumberStat+"");
		dl.addStatistic(dl.TRIGGER_MEDIA_NUMBER_STAT,"MEDIA Triggers activated",dl.triggerMediaNumberStat+"");
		if (cat.isInfoEnabled())
			cat.info("TriggeredRecordMedia launched with trigger : "+trigger);
	}			
	
	
/*******************************************************************************
* initValueChange
*/
	public void initValueChange(IData newValue, String name)
	{
		valueChange( newValue,  name);
	}

	
/*******************************************************************************
* valueChange
*/
	public void valueChange(IData newValue, String name)
	{
		if (name.equals(trigger))
			triggerChange(newValue, name);		
	}

	
/*******************************************************************************
* triggerChange
*/
	public void triggerChange(IData newValue, String name)
	{	
		if (cat.isDebugEnabled())
			cat.debug("TriggeredRecordMEDIA::triggerChange(IData newValue, String name) : a new value arrived for the trigger '"+name+"' (old value was:"+value +") :"+newValue.getString()+ " quality:"+newValue.getQuality() +"(1=good, 0=bad)");
		// This local shadows the trigger field; from here on it is the fire flag.
		boolean trigger=false;
		double tmpValue=newValue.getDouble();
		// triggerType is parsed on every call; a non-numeric one throws NumberFormatException, and
		// a number matching no case never fires but still updates value below.
		switch(Integer.parseInt(triggerType))
		{
			// any change
			case Datalogging.NOTIFICATION:
				if (tmpValue != value && firstGoodValueArrived)
					trigger=true;
			break;
			// increase
			case Datalogging.RAISING_EDGE:
				// Example: after a good 5, a 7 fires and a following 6 does not.
				if (tmpValue > value && firstGoodValueArrived)
					trigger=true;
			break;
			// decrease
			case Datalogging.FALLING_EDGE:
				if (tmpValue < value && firstGoodValueArrived)
					trigger=true;
			break;
			// quality turns bad
			case Datalogging.BAD_QUALITY:
				firstGoodValueArrived=true;
				// Fires only on a transition to quality 0: for qualities 1, 0, 0, 1, 0 it fires on
				// the second and fifth values only.
				if (newValue.getQuality() == 0 && LastQualityTrigger != 0)
					trigger=true;
				LastQualityTrigger=newValue.getQuality();
			break;
		}
		if (trigger == true)
		{
			// update logs number statistics			
			if (firstGoodValueArrived)
			{
				dl.addStatistic(dl.TRIGGER_MEDIA_NUMBER_STAT,"MEDIA Triggers activated",(++dl.triggerMediaNumberStat)+"");
			}
			
			// delete oldest logs
			for (int i=0;i<tables.length;i++)
			{
				if (tables[i].mMaxFiles-2>=0)
				{
					// Example: mMaxFiles 5 gives index 3, so the file ending in .cs3 is removed
					// before renaming; with mMaxFiles below 2 neither deletion nor renaming
					// happens.
					int oldestBackupIndex=(tables[i].mMaxFiles-2);
				   String path=tables[i].Media_Path+tables[i].tableName+".cs"+oldestBackupIndex;					
				   File file = new File(path);
				   if (file.exists())
				   {
				   	if (file.delete()) 
						{
				   		// The record count drops only when the file was really deleted, and never
				   		// below zero.
				   		if (tables[i].number_of_records>0)
				   			tables[i].number_of_records--;
				   	}
				   }

					tables[i].renameOldLog();					
				}
			}
			// create new table
			for (int i=0;i<tables.length;i++)
			{
				if (firstGoodValueArrived)
				{
					// Incremented once per table, so one trigger over three tables adds three
					// backups.
					dl.addStatistic(dl.TOTAL_BACKUP_NUMBER_STAT,"Total number of backups",(++dl.totalLogNumberStat)+"");
				}
				tables[i].createAWriteToMediaJob();								
			}
		}
		// Stored whether or not this call fired, and whatever its quality, so a bad-quality
		// reading becomes the baseline for the next comparison.
		value=tmpValue;												
		if (newValue.getQuality()==1)
		{
			firstGoodValueArrived=true;
		}
	}

	
/*******************************************************************************
* setErrorListener
*/
	public void setErrorListener(ErrorListener errorListener)
	{
		this.errorListener=errorListener;
	}
}
