/*
 * Records a snapshot of a table's variables into RAM each time a trigger variable changes in the
 * configured way. The constructor subscribes to all the table's variables plus the trigger and, on
 * success, fills valuesToWrite with ErrorListener.NONE_VALUE. valueChange caches every incoming
 * value by name and, for the trigger, then runs triggerChange with the same change, edge and
 * bad-quality tests as the media trigger. On firing it copies cached values into valuesToWrite,
 * reports any still missing in the table status, and passes the array to createAWriteToRamJob.
 */
package com.zentevo.services.datalogging;

import com.zentevo.data.IData;
import com.zentevo.framework.TFProcess;
import com.zentevo.orb.space.ISubscriber;
import com.zentevo.orb.space.ValueListenerSupport;

import java.util.Hashtable;

import org.apache.log4j.Category;

public class TriggeredRecordRam extends ValueListenerSupport
{	
	private static final Category cat = Category.getInstance(TriggeredRecordRam.class.getName());
	String trigger;
	private String triggerType;
	private double value;
	private boolean firstGoodValueArrived=false;
	private int LastQualityTrigger=1;	
	ErrorListener errorListener;
	ISubscriber subscriber;
	Table table;
	String[] plcValuesToSubscribe;
	String[] valuesToWrite;
	/**
	 * Latest value per subscribed name as a string; a bad-quality value replaces it with
	 * NONE_VALUE.
	 */
	Hashtable variables;
	Datalogging dl;
	boolean TriggerError=false;
	
/*******************************************************************************
* TriggeredRecordRam
*/
	public TriggeredRecordRam(Datalogging dl, Table table)
	{
		this.dl=dl;
		this.trigger=table.trigger;		
		this.triggerType=table.triggerType;		
		this.table=table;
		
		this.plcValuesToSubscribe=table.getVariablesNames();		
		valuesToWrite=new String[plcValuesToSubscribe.length];
		variables=new Hashtable(plcValuesToSubscribe.length,1); // load factor equal to 1

		dl.addStatistic(dl.TRIGGER_RAM_NUMBER_STAT,"RAM triggers activated",dl.triggerRamNumberStat+"");		
		
		// subscribe to all variables plus the trigger
		String[] varsToSubscribe=new String[plcValuesToSubscribe.length+1];
		System.arraycopy(plcValuesToSubscribe , 0, varsToSubscribe, 0, plcValuesToSubscribe.length);
		// The trigger goes last, so the first entries line up index for index with
		// plcValuesToSubscribe and valuesToWrite.
		varsToSubscribe[varsToSubscribe.length-1]=trigger;
		
		
		try 
		{
			subscriber = TFProcess.getProcess().getChannel().subscribe(varsToSubscribe, this);

			// ErrorListener.NONE_VALUE marks a variable that has not been received yet.
			for (int i=0;i<valuesToWrite.length;i++)
			{
				valuesToWrite[i]=ErrorListener.NONE_VALUE;
			}
		}
		catch(Exception o)
		{
			cat.error(o);
			table.setTableStatus(ErrorListener.NAME_SPACE_ERROR,"VAR NOT ACCESSIBLE IN NAMESPACE"+o);		
		}
	}

/*******************************************************************************
* initValueChange
*/
	public void initValueChange(IData newValue, String name)
	{
		valueChange( newValue,  name);
	}

/*******************************************************************************
* setValue
*/
	private void setValue(IData newValue, String name)
	{		
		// Quality 1 stores the value, and quality 0 stores NONE_VALUE and flags the table; any
		// other quality leaves the cached entry as it was.
		if (newValue.getQuality()==1)
			variables.put(name,newValue.getString()+"");
		else if (newValue.getQuality()==0)
		{
			variables.put(name,ErrorListener.NONE_VALUE);
			table.setTableStatus(ErrorListener.VAR_NOT_ACCESSIBLE,"VAR NOT ACCESSIBLE"+name);
		}
			
	}
	
/*******************************************************************************
* valueChange
*/
	public void valueChange(IData newValue, String name)
	{
		if (name.equals(trigger))
		{		
			// The trigger's value is cached before the test runs, so if the trigger is also one of
			// the table's variables the snapshot holds the new value.
			setValue(newValue, name);
			triggerChange(newValue, name);				
		}
		else
		{
			setValue(newValue, name);
		}
	}
	 
/*******************************************************************************
* triggerChange
*/
	public void triggerChange(IData newValue, String name)
	{
		if (cat.isDebugEnabled())
			cat.debug("TriggeredRecordRam::triggerChange(IData newValue, String name) : a new value arrived for the trigger '"+name+"' (old value was:"+value +") :"+newValue.getString()+ " quality:"+newValue.getQuality() +"(1=good, 0=bad)");
		boolean trigger=false;
		double tmpValue=newValue.getDouble();
		// triggerType is parsed on every call; a non-numeric one throws NumberFormatException, and
		// a number matching no case never fires.
		switch(Integer.parseInt(triggerType))
		{
			// any change
			case Datalogging.NOTIFICATION:
				if (tmpValue != value && firstGoodValueArrived)
					trigger=true;
			break;
			// increase
			case Datalogging.RAISING_EDGE:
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
				// Set here so the counter update below also runs for bad-quality triggers that
				// come before any good value.
				firstGoodValueArrived=true;
				if (newValue.getQuality() == 0 && LastQualityTrigger != 0)
					trigger=true;
				LastQualityTrigger=newValue.getQuality();
			break;
		}
		if (trigger == true)
		{			
			// update logs number statistic
			if (firstGoodValueArrived)
			{
				dl.addStatistic(dl.TRIGGER_RAM_NUMBER_STAT,"RAM triggers activated",(++dl.triggerRamNumberStat)+"");
			}
			
			// copy the latest known values
			for (int i=0;i<plcValuesToSubscribe.length;i++)
			{
				// A variable not received yet keeps its earlier entry, initially ErrorListener.NONE_VALUE. Entries
				// persist across triggers, so a snapshot may repeat an old value.
				if (variables.containsKey(plcValuesToSubscribe[i]))
				{
					valuesToWrite[i]=(String)variables.get(plcValuesToSubscribe[i]);
				}								
			}
			boolean error=false;
			// Every missing variable is reported, not just the first, and the write still goes
			// ahead with NONE_VALUE in those slots.
			for (int i=0;i<valuesToWrite.length;i++)
			{
				if (valuesToWrite[i].equals(ErrorListener.NONE_VALUE))
				{					
					table.setTableStatus(ErrorListener.VAR_NOT_ACCESSIBLE,"TriggeredRecordRam::VAR NOT ACCESSIBLE "+plcValuesToSubscribe[i]+", TABLE "+table.tableName);
					error=true;				
				}
 			} 			
			// Only a VAR_NOT_ACCESSIBLE status is cleared once all variables are present; other
			// statuses, such as a namespace error, are left as they are.
			if (error==false && table.status==ErrorListener.VAR_NOT_ACCESSIBLE)			
			{
				table.setTableStatus(ErrorListener.NO_ERROR,"NO ERROR");
			}					
					
			// The same valuesToWrite array is passed on every trigger and refilled on the next
			// one.
			table.createAWriteToRamJob(valuesToWrite);
		}
		// Stored even when the reading has bad quality, making it the baseline for the next edge
		// test.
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
