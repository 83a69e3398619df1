/*
 * Watches a table's FTP trigger variable and queues a write-to-FTP job for that table when the
 * trigger changes as its type asks. Trigger name and type come from the table. The decision rules
 * match those of the purge trigger: any change, a rise, a fall, or a switch to bad quality, with
 * the edge cases waiting for a first good-quality value.
 */
package com.zentevo.services.datalogging;

import com.zentevo.data.IData;
import com.zentevo.framework.TFProcess;
import com.zentevo.orb.space.ISubscriber;
import com.zentevo.orb.space.ValueListenerSupport;

import org.apache.log4j.Category;

public class TriggeredRecordFtp extends ValueListenerSupport {

	public TriggeredRecordFtp(Datalogging dl, Table table) {
		firstGoodValueArrived = false;
		LastQualityTrigger = 1;
		trigger = table.ftpTrigger;
		triggerType = table.ftpTriggerType;
		this.table = table;
		this.dl = dl;

		try {
			subscriber = TFProcess.getProcess().getChannel().subscribe(trigger, this);
		} catch (Exception e) {
			// Unlike the purge trigger, a failure here is recorded on the table's status.
			table.setTableStatus(ErrorListener.NAME_SPACE_ERROR, (new StringBuffer("VAR NOT ACCESSIBLE IN NAMESPACE")).append(e).toString());
		}

		// Runs even when subscribe failed, publishing the current count without incrementing it.
		dl.addStatistic(dl.TRIGGER_FTP_NUMBER_STAT, "FTP triggers activated", (new StringBuffer()).append(dl.triggerFtpNumberStat).toString());
		
		if (cat.isInfoEnabled())
			cat.info((new StringBuffer("TriggeredRecordFtp launched with trigger : ")).append(trigger).toString());
	}

	public void initValueChange(IData newValue, String name) {
		valueChange(newValue, name);
	}

	public void valueChange(IData newValue, String name) {
		if (name.equals(trigger))
			triggerChange(newValue, name);
	}

	public void triggerChange(IData newValue, String name) {
		double temp = newValue.getDouble();
		boolean fire = false;
		// There is no catch here, so a non-integer triggerType throws NumberFormatException out to
		// whatever delivered the value.
		switch (Integer.parseInt(triggerType)) {
		default:
			break;

		case Datalogging.NOTIFICATION:
			if (temp != value && firstGoodValueArrived)
				fire = true;
			break;

		case Datalogging.RAISING_EDGE:
			// Example: readings 2 then 5, both good, fire on the 5 because 5 > 2; a first reading
			// of 5 only sets the baseline.
			if (temp > value && firstGoodValueArrived)
				fire = true;
			break;

		case Datalogging.FALLING_EDGE:
			if (temp < value && firstGoodValueArrived)
				fire = true;
			break;

		case Datalogging.BAD_QUALITY:
			firstGoodValueArrived = true;
			if (newValue.getQuality() == 0 && LastQualityTrigger != 0)
				fire = true;
			LastQualityTrigger = newValue.getQuality();
			break;
		}
		if (fire) {
			// Only updates that fire are logged.
			if (cat.isDebugEnabled())
				cat.debug((new StringBuffer("TriggeredFTP::triggerChange(IData newValue, String name) : a new value arrived for the trigger '")).append(name).append("' (old value was:").append(value)
						.append(") :").append(newValue.getString()).append(" quality:").append(newValue.getQuality()).append("(1=good, 0=bad)").toString());

			if (firstGoodValueArrived) {
				dl.addStatistic(dl.TRIGGER_FTP_NUMBER_STAT, "FTP triggers activated", (new StringBuffer()).append(++dl.triggerFtpNumberStat).toString());
			}
			table.createAWriteToFtpJob();

		}
		// Stored after the firing decision, so the next comparison uses this reading.
		value = temp;
		if (newValue.getQuality() == 1)
			firstGoodValueArrived = true;
	}

	public void setErrorListener(ErrorListener listener) {
		errorListener = listener;
	}

	String trigger;
	private String triggerType;
	private double value;
	private boolean firstGoodValueArrived;
	private int LastQualityTrigger;
	ErrorListener errorListener;
	ISubscriber subscriber;
	Table table;
	Datalogging dl;
	private static final Category cat = Category.getInstance(TriggeredRecordFtp.class.getName());

}
