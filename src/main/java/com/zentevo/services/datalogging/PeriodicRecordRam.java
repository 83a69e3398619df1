/*
 * Samples a table's variables on a timer and queues each sample as a write-to-RAM job.
 * Subscription callbacks store the latest value for each variable name in a hashtable, or
 * NONE_VALUE when quality is not good. Each timer run moves those values into a positional array,
 * flags the table for any variable still at NONE_VALUE, and hands the array to the table. Values
 * therefore reach the table only at timer ticks, not on each change.
 */
package com.zentevo.services.datalogging;

import com.zentevo.data.IData;
import com.zentevo.framework.TFProcess;
import com.zentevo.orb.space.AbstractListener;
import com.zentevo.orb.space.ISubscriber;
import com.zentevo.orb.space.ValueListener;

import java.util.Hashtable;
import java.util.TimerTask;

import org.apache.log4j.Category;

public class PeriodicRecordRam extends TimerTask implements ValueListener,
		AbstractListener {
	Table table;
	String plcValuesToSubscribe[];
	String valuesToWrite[];
	ISubscriber subscriber;
	Hashtable variables;
	ErrorListener errorListener;
	boolean writeStatus;
	private static final Category cat = Category.getInstance(PeriodicRecordRam.class
			.getName());

	public PeriodicRecordRam(Table table) {
		writeStatus = false;
		this.table = table;
		plcValuesToSubscribe = table.getVariablesNames();
		valuesToWrite = new String[plcValuesToSubscribe.length];
		variables = new Hashtable(plcValuesToSubscribe.length, 1.0F);
		try {
			subscriber = TFProcess.getProcess().getChannel().subscribe(
					plcValuesToSubscribe, this);
			// The array is filled with NONE_VALUE only after a successful subscribe; on failure
			// its entries stay null.
			for (int i = 0; i < valuesToWrite.length; i++)
				valuesToWrite[i] = ErrorListener.NONE_VALUE;

		} catch (Exception e) {
			cat.error("Subscribe error", e);
			table.setTableStatus(ErrorListener.NAME_SPACE_ERROR,
					(new StringBuffer("VAR NOT ACCESSIBLE IN NAMESPACE"))
							.append(e).toString());
		}
	}

	/**
	 * Only IData values are cached; anything else the channel sends is ignored.
	 */
	public void notify(Object value, String name) {
		if (value instanceof IData)
			valueChange((IData) value, name);
	}

	public void initValueChange(IData newValue, String name) {
		valueChange(newValue, name);
	}

	public void valueChange(IData newValue, String name) {
		// Quality 1 means good; any other quality stores NONE_VALUE, so the next run reports the
		// variable.
		if (newValue.getQuality() == 1)
			variables.put(name, newValue.getString());
		else {
			variables.put(name, ErrorListener.NONE_VALUE);
			table.setTableStatus(ErrorListener.VAR_NOT_ACCESSIBLE,
					(new StringBuffer("VAR NOT ACCESSIBLE")).append(name)
							.toString());
		}
	}

	public void run() {
		try {
			// A variable with no new value this tick keeps its previous entry in valuesToWrite.
			// Each value read is taken out of the cache, so one that arrives later waits there
			// for the next tick.
			for (int i = 0; i < plcValuesToSubscribe.length; i++)
				if (variables.containsKey(plcValuesToSubscribe[i]))
					valuesToWrite[i] = (String) variables
							.remove(plcValuesToSubscribe[i]);

			boolean info = false;

			for (int i = 0; i < valuesToWrite.length; i++)
				if (valuesToWrite[i].equals(ErrorListener.NONE_VALUE)) {
					table.setTableStatus(ErrorListener.VAR_NOT_ACCESSIBLE,
							(new StringBuffer("Run::VAR NOT ACCESSIBLE ")).append(
									plcValuesToSubscribe[i]).append(", TABLE ")
									.append(table.tableName).toString());
					info = true;
				}

			// Once all values are present, only a VAR_NOT_ACCESSIBLE status is cleared, so another
			// error such as NAME_SPACE_ERROR stays set.
			if ((!info) && table.status == ErrorListener.VAR_NOT_ACCESSIBLE)
				table.setTableStatus(ErrorListener.NO_ERROR, "NO ERROR");
			table.createAWriteToRamJob(valuesToWrite);
		} catch (Exception e) {
			cat.error((new StringBuffer("PeridicRecordRam::run() Exception "))
					.append(e).toString());
		}
	}

	public void setErrorListener(ErrorListener listener) {
		errorListener = listener;
	}
}
