/*
 * Watches one trigger variable and purges one or more tables when its value changes in the
 * configured way. The trigger type string is parsed on each update and chooses among any change, a
 * rise, a fall, or a switch to bad quality. The edge checks compare the new double with the
 * previous one and fire only after a good-quality value has been seen, so the first reading sets a
 * baseline. Each firing raises the shared purge counter in Datalogging and calls purgeTable on
 * every table.
 */
package com.zentevo.services.datalogging;

import com.zentevo.data.IData;
import com.zentevo.framework.TFProcess;
import com.zentevo.orb.space.ISubscriber;
import com.zentevo.orb.space.ValueListenerSupport;

import org.apache.log4j.Category;

public class TriggeredPurge extends ValueListenerSupport {
	public TriggeredPurge(Datalogging dl, String triggerVar, String trigType, Table table) {
		firstGoodValueArrived = false;
		LastQualityTrigger = 1;
		trigger = triggerVar;
		triggerType = trigType;
		tables = new Table[1];
		tables[0] = table;
		this.dl = dl;
		try {
			subscriber = TFProcess.getProcess().getChannel().subscribe(triggerVar, this);
			// Publishes the current count without incrementing it; this runs only if subscribe
			// succeeded.
			dl.addStatistic(dl.TRIGGER_PURGE_NUMBER_STAT, "Purge triggers activated", (new StringBuffer()).append(dl.triggerPurgeNumberStat).toString());
		} catch (Exception e) {
			// A subscription failure goes to the Datalogging error path as NAME_SPACE_ERROR; the
			// object is still created, with subscriber left null.
			dl.errorOccured(ErrorListener.NAME_SPACE_ERROR, (new StringBuffer("VAR NOT ACCESSIBLE IN NAMESPACE")).append(e).toString());
		}
		if (cat.isInfoEnabled())
			cat.info((new StringBuffer("TriggeredPurge launched with trigger : ")).append(trigger).toString());
	}

	public TriggeredPurge(Datalogging dl, String triggerVar, String trigType, Table tables[]) {
		firstGoodValueArrived = false;
		LastQualityTrigger = 1;
		trigger = triggerVar;
		triggerType = trigType;
		this.tables = tables;
		this.dl = dl;
		try {
			subscriber = TFProcess.getProcess().getChannel().subscribe(triggerVar, this);
			dl.addStatistic(dl.TRIGGER_PURGE_NUMBER_STAT, "Purge triggers activated", (new StringBuffer()).append(dl.triggerPurgeNumberStat).toString());
		} catch (Exception e) {
			dl.errorOccured(ErrorListener.NAME_SPACE_ERROR, (new StringBuffer("VAR NOT ACCESSIBLE IN NAMESPACE")).append(e).toString());
		}
		if (cat.isInfoEnabled())
			cat.info((new StringBuffer("TriggeredPurge launched with trigger : ")).append(trigger).toString());
	}

	public void initValueChange(IData newValue, String name) {
		valueChange(newValue, name);
	}

	public void valueChange(IData newValue, String name) {
		if (name.equals(trigger))
			triggerChange(newValue, name);
	}

	public void triggerChange(IData newValue, String name) {
		if (cat.isDebugEnabled())
			cat.debug((new StringBuffer("TriggeredPurge::triggerChange(IData newValue, String name) : a new value arrived for the trigger '")).append(name).append("' (old value was:").append(value).append(") :").append(
					newValue.getString()).append(" quality:").append(newValue.getQuality()).append("(1=good, 0=bad)").toString());
		try {
			double temp = newValue.getDouble();
			boolean fire = false;
			// A triggerType that is not an integer throws NumberFormatException, which the catch
			// below logs; an unknown number falls to default and never fires.
			switch (Integer.parseInt(triggerType)) {
			default:
				break;

			case Datalogging.NOTIFICATION:
				if (temp != value && firstGoodValueArrived)
					fire = true;
				break;

			case Datalogging.RAISING_EDGE:
				if (temp > value && firstGoodValueArrived)
					fire = true;
				break;

			case Datalogging.FALLING_EDGE:
				if (temp < value && firstGoodValueArrived)
					fire = true;
				break;

			case Datalogging.BAD_QUALITY:
				firstGoodValueArrived = true;
				// LastQualityTrigger starts at 1, so only a change from non-zero to 0 fires:
				// qualities 1,0,0,1,0 fire on the second and fifth updates.
				if (newValue.getQuality() == 0 && LastQualityTrigger != 0)
					fire = true;
				LastQualityTrigger = newValue.getQuality();
				break;
			}
			if (fire) {
				if (firstGoodValueArrived) {
					dl.addStatistic(dl.TRIGGER_PURGE_NUMBER_STAT, "Purge triggers activated", (new StringBuffer()).append(++dl.triggerPurgeNumberStat).toString());
				}
				for (int i = 0; i < tables.length; i++)
					tables[i].purgeTable();
			}
			// The baseline is replaced on every update, bad-quality ones included, so a later edge
			// is measured from that reading.
			value = temp;
			if (newValue.getQuality() == 1)
				firstGoodValueArrived = true;
		} catch (Exception e) {
			cat.error((new StringBuffer("Purge triggerChange error: ")).append(e).toString());
		}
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
	Table tables[];
	Datalogging dl;
	private static final Category cat = Category.getInstance(TriggeredPurge.class.getName());
	static int index = 0;

}
