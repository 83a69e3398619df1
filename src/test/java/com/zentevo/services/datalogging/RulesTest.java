/*
 * Tests the table rules through a running service: the trigger types, row storage in RAM, the CSV
 * formats, the rotation of backup copies and the status priority. Some tests call writeToRam and
 * writeToMedia on a table directly instead of going through triggers.
 */
package com.zentevo.services.datalogging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;

public class RulesTest
{
	@Rule
	public ServiceHarness h = new ServiceHarness();

	/** Publishes the values to the trigger, "v!" with a bad quality; gives 1 for each that fired. */
	private String fired(String trigger, String... values)
	{
		StringBuilder fired = new StringBuilder();
		for (String value : values)
		{
			// The counter is read right after publish, with no wait, so the difference per value
			// is 0 or 1.
			int before = h.service.triggerRamNumberStat;
			boolean bad = value.endsWith("!");
			h.publish(trigger, value.replace("!", ""), bad ? 0 : 1);
			fired.append(h.service.triggerRamNumberStat - before);
		}
		return fired.toString();
	}

	@Test
	public void triggersFireOnAnyChangeARiseAFallOrWhenTheQualityTurnsBad() throws Exception
	{
		h.table("T0", "A").table("T1", "A").table("T2", "A").table("T3", "A");
		h.set("ACTIONS.T1.TABLE_TRIGGER_TYPE", "1").set("ACTIONS.T2.TABLE_TRIGGER_TYPE", "2");
		h.set("ACTIONS.T3.TABLE_TRIGGER_TYPE", "3").start();
		h.publish("A", "1");

		// Type 0 fires on any change. The first 1 only sets the start value, the repeated 1 is no
		// change and 2 fires, giving 001.
		assertEquals("001", fired("T0Rec", "1", "1", "2"));
		// Type 1 fires on a rise (0 to 1, 0 to 2), and type 2 fires on a fall (5 to 3, 4 to 1).
		assertEquals("0101", fired("T1Rec", "0", "1", "0", "2"));
		assertEquals("0101", fired("T2Rec", "5", "3", "4", "1"));
		// Type 3 fires when the quality turns from good to bad. A second bad value and a return to
		// good do not fire.
		assertEquals("01001", fired("T3Rec", "1", "1!", "1!", "1", "1!"));
	}

	@Test
	public void rowsWithoutValuesAreSkippedAndTheTableWrapsAfterMaxRowMinusOne() throws Exception
	{
		h.table("T1", "A", "B").set("ACTIONS.T1.TABLE_MAX_RECORDS", "3").start();
		Table t = h.table(0);
		// A row in which every value is none is not kept, so the count stays at its start of 1.
		t.writeToRam(new String[] { "none", "none" });
		assertEquals(1, t.numberOfActiveRows);
		t.writeToRam(new String[] { "1", "none" });
		t.writeToRam(new String[] { "2", "x" });
		// With TABLE_MAX_RECORDS at 3, rows 1 and 2 take the values 1 and 2, and the third value
		// wraps back to row 1.
		t.writeToRam(new String[] { "3", "y" });
		assertEquals("3", t.plcValues[1][1]);
		assertEquals("2", t.plcValues[1][2]);
	}

	@Test
	public void theOptimizedFormatHasAHeaderAndTheTimestampCanBeLeftOut() throws Exception
	{
		h.table("T1", "A", "B").set("ACTIONS.T1.TABLE_OPTIMIZED_LOG_FORMAT", "true");
		h.table("T2", "A", "B").set("ACTIONS.T2.TABLE_OPTIMIZED_LOG_FORMAT", "true").set("ACTIONS.T2.TABLE_TIMESTAMP", "false");
		h.table("T3", "A", "B").set("ACTIONS.T3.TABLE_TIMESTAMP", "false").start();
		for (Table t : h.service.tables)
		{
			t.writeToRam(new String[] { "1", "2" });
			t.writeToMedia();
		}

		String[] lines = h.file("T1.csv").split("\n");
		// The optimized format writes the names once in a header and then only the values on each
		// line. Without it, each line repeats name;value pairs.
		assertEquals("Date;A;B;", lines[0]);
		assertTrue(lines[1], lines[1].matches("[^;]+ [^;]+;1;2;"));
		assertEquals("A;B;\n1;2;\n", h.file("T2.csv"));
		assertEquals("A;1;B;2;\n", h.file("T3.csv"));
	}

	@Test
	public void eraseMemLeavesOnlyTheRowsRecordedSinceTheLastBackup() throws Exception
	{
		h.table("T1", "A").set("ACTIONS.T1.TABLE_ERASE_MEM", "true").set("ACTIONS.T1.TABLE_TIMESTAMP", "false").start();
		Table t = h.table(0);
		t.writeToRam(new String[] { "1" });
		t.writeToMedia();
		// With TABLE_ERASE_MEM, each write to media holds only the rows recorded since the last
		// one, so the second file holds just 2.
		assertEquals("A;1;\n", h.file("T1.csv"));
		t.writeToRam(new String[] { "2" });
		t.writeToMedia();
		assertEquals("A;2;\n", h.file("T1.csv"));
	}

	@Test
	public void tableBackupsRotateTheCopiesAndDeleteTheOldestPastMaxCsvFiles() throws Exception
	{
		h.table("T1", "A").set("ACTIONS.T1.TABLE_MAX_CSV_FILES", "3").set("ACTION_BACKUP_IS_GLOBAL", "false");
		h.set("ACTIONS.T1.TABLE__BACKUP_CRITERION", "triggered").set("ACTIONS.T1.TABLE__BACKUP_TRIGGER", "Bk");
		h.set("ACTIONS.T1.TABLE__BACKUP_TRIGGER_TYPE", "1").start();
		for (int i = 1; i <= 4; i++)
		{
			h.publish("A", String.valueOf(i));
			h.record(0);
			h.backup("Bk", 0);
		}

		assertTrue(h.file("T1.csv").endsWith(";A;4;\n"));
		// Each backup writes all rows to T1.csv and shifts the older files along. After four
		// backups, csv has 4 lines, cs0 has 3 and cs1 has 2, and the 1-line copy is gone because
		// only 3 files are kept.
		assertEquals(4, h.file("T1.csv").split("\n").length);
		assertEquals(3, h.file("T1.cs0").split("\n").length);
		assertEquals(2, h.file("T1.cs1").split("\n").length);
		assertNull(h.file("T1.cs2"));
	}

	@Test
	public void aHigherStatusReplacesTheCurrentAndTheServiceFallsBackToTheNextHighest() throws Exception
	{
		h.table("T1", "A").table("T2", "A").start();
		Table t1 = h.table(0), t2 = h.table(1);
		t1.setTableStatus(15, "file system");
		// A lower status does not replace a higher one, so 8 leaves the status at 15.
		t1.setTableStatus(8, "buffer full");
		assertEquals(15, t1.status);
		t2.setTableStatus(10, "variable");
		assertEquals(15, h.service.getError());

		// Clearing T1 makes the service fall back to T2's 10, and clearing both gives 1.
		t1.setTableStatus(0, "");
		assertEquals(0, t1.status);
		assertEquals(10, h.service.getError());
		t2.setTableStatus(0, "");
		assertEquals(1, h.service.getError());
	}
}
