/*
 * Tests the datalogging service end to end through the ServiceHarness rule. Each test builds a
 * configuration, starts the service on its own thread and publishes PLC values and triggers on the
 * process channel. It then checks the tables in RAM, the CSV files on the media and the published
 * status variables. The tests read the service's tables, counters and static settings directly, so
 * they sit in its package. Statics that a test changes are restored in a finally block, because
 * they outlive the test.
 */
package com.zentevo.services.datalogging;

import static com.zentevo.services.datalogging.ServiceHarness.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zentevo.framework.Configurator;
import com.zentevo.framework.TechnicalException;

import java.io.File;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;

public class DataloggingTest
{
	/**
	 * Each test gets a fresh temporary folder, which the harness makes the flash and media root,
	 * and the harness stops the service after the test.
	 */
	@Rule
	public ServiceHarness h = new ServiceHarness();

	@Test
	public void startBuildsATablePerActionWithItsVariablesInIndexOrderOnItsMedia() throws Exception
	{
		String base = h.getRoot().getPath();
		h.set("ACTION_MEDIAS.0.MEDIA_TARGET_BASE_PATH", base + "/USERDATA/a/").set("ACTION_MEDIAS.0.MEDIA_LOG_MAXIMUM_SIZE", "1000");
		h.set("ACTION_MEDIAS.1.MEDIA_TARGET_BASE_PATH", base + "/USERDATA").set("ACTION_MEDIAS.1.MEDIA_TARGET_RELATIVE_PATH", "/b");
		h.set("ACTION_MEDIAS.1.MEDIA_LOG_MAXIMUM_SIZE", "2000");
		// Index 10 is set after 1 and 2. The configuration keys sort as text (1, 10, 2), yet the
		// assertion below expects numeric order: V1, V2, V10.
		h.table("T1", "V1", "V2").set("ACTIONS.T1.TABLE_VARIABLE_LIST.10", "V10");
		// TABLE_MEDIA_TARGET_TYPE 1 puts T2 on media 1, while T1, which lacks the key, is expected
		// on media 0.
		h.table("T2", "W").set("ACTIONS.T2.TABLE_MEDIA_TARGET_TYPE", "1").start();

		assertEquals(2, h.service.tables.length);
		assertEquals("T1", h.table(0).tableName);
		assertArrayEquals(new String[] { "V1", "V2", "V10" }, h.table(0).getVariablesNames());
		assertEquals(base + "/USERDATA/a/", h.table(0).Media_Path);
		// Media 1 joins base /USERDATA and relative /b and gets a trailing slash, giving
		// /USERDATA/b/. Its limit of 2000 becomes the table's Media_Space.
		assertEquals(base + "/USERDATA/b/", h.table(1).Media_Path);
		assertEquals(2000, h.table(1).Media_Space);

		// Without ACTION_MEDIAS nor a relative path, the base path is the media path.
		File root = h.newFolder();
		// use() stops the first service and clears the configuration, so only this table and this
		// media remain.
		h.use(root).set("ACTION_SERVICE_MEDIA_TARGET_BASE_PATH", root.getPath() + "/USERDATA/x/").table("T1", "A");
		h.config.remove("ACTION_SERVICE_MEDIA_TARGET_RELATIVE_PATH");
		h.start();
		assertEquals(root.getPath() + "/USERDATA/x/", h.table(0).Media_Path);
	}

	@Test
	public void startReportsNoTableAndTooManyTables() throws Exception
	{
		// There are no ACTIONS in the configuration, yet start returns and reports the error
		// instead of throwing.
		h.start();
		assertEquals(ErrorListener.NO_TABLE_DEFINED, h.service.getError());
		h.stop();
		// The runner thread is expected to end within five seconds of stop, and the static RAM job
		// list to be gone.
		h.runner.join(5000);
		assertFalse(h.runner.isAlive());
		assertFalse(Datalogging.jobListRAM.bJobListExist());

		int max = Datalogging.MAX_TABLES;
		// MAX_TABLES is static and outlives the test, hence the restore in finally.
		Datalogging.MAX_TABLES = 1;
		try
		{
			h.use(h.getRoot()).table("T1", "A").table("T2", "B").start();
			assertEquals(ErrorListener.TOO_MANY_TABLES, h.service.getError());
			// Too many tables leaves the tables array null rather than partly built.
			assertNull(h.service.tables);
		}
		finally
		{
			Datalogging.MAX_TABLES = max;
		}
	}

	@Test
	public void triggeredRowsLandInTheCsvFileOnABackupTrigger() throws Exception
	{
		h.table("T1", "A", "B").backupOn("Bk").set("TABLE_TIMESTAMP", "European").start();
		h.publish("A", "1");
		h.publish("B", "2");
		// record() waits for the row, so both rows are in RAM before the backup trigger fires. The
		// second row still has B at 2.
		h.record(0);
		h.publish("A", "3");
		h.record(0);
		h.fire("Bk");

		// The backup is written on another thread, so the test polls until the file has two lines.
		waitFor(() -> h.file("T1.csv") != null && h.file("T1.csv").split("\n").length == 2);
		String[] lines = h.file("T1.csv").split("\n");
		// European timestamps are dd/MM/yyyy HH:mm:ss, followed by name;value; pairs.
		assertTrue(lines[0], lines[0].matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d;A;1;B;2;"));
		assertTrue(lines[1], lines[1].endsWith(";A;3;B;2;"));
	}

	@Test
	public void aPeriodicTableRecordsTheLatestValuesWithoutTrigger() throws Exception
	{
		h.table("T1", "A").set("ACTIONS.T1.TABLE_IS_TRIGGERED", "false").set("ACTIONS.T1.TABLE_IS_PERIODIC", "true");
		// An interval of 1 in unit 0 records rows on a timer without any trigger being published.
		h.set("ACTIONS.T1.TABLE_TIMER_INTERVAL", "1").set("ACTIONS.T1.TABLE_TIMER_UNIT", "0").start();
		h.publish("A", "5");

		// plcValues is read as [column][row], with A in column 1. Row 1 can be recorded before A
		// arrives, so the wait is for a value of 5.
		waitFor(() -> h.table(0).plcValues[0][1] != null && "5".equals(h.table(0).plcValues[1][1]));
		// More than three active rows means at least three timed records, since the count starts
		// at 1.
		waitFor(() -> h.table(0).numberOfActiveRows > 3);
		assertEquals("5", h.table(0).plcValues[1][2]);
	}

	@Test
	public void periodicBackupsWriteTheTablesGloballyAndPerTable() throws Exception
	{
		// A global periodic backup writes T1.csv without any backup trigger.
		h.table("T1", "A").set("ACTION_BACKUP_CRITERION", "periodic").set("ACTION_BACKUP_INTERVAL", "1");
		h.set("ACTION_BACKUP_INTERVAL_UNIT", "0").start();
		h.publish("A", "1");
		h.record(0);
		waitFor(() -> h.file("T1.csv") != null && h.file("T1.csv").endsWith(";A;1;\n"));

		// T3 has no backup criterion of its own: it is not backed up, and the service starts.
		h.use(h.newFolder()).table("T2", "B").table("T3", "C").set("ACTION_BACKUP_IS_GLOBAL", "false");
		// The TABLE__ keys, with a double underscore, carry T2's own backup settings, which apply
		// here because ACTION_BACKUP_IS_GLOBAL is false.
		h.set("ACTIONS.T2.TABLE__BACKUP_CRITERION", "periodic").set("ACTIONS.T2.TABLE__BACKUP_INTERVAL", "1");
		h.set("ACTIONS.T2.TABLE__BACKUP_INTERVAL_UNIT", "0").start();
		h.publish("B", "2");
		h.record(0);
		waitFor(() -> h.file("T2.csv") != null && h.file("T2.csv").endsWith(";B;2;\n"));
	}

	@Test
	public void purgeTriggersDeleteTheTableFilesGloballyAndPerTable() throws Exception
	{
		h.table("T1", "A").set("ACTIONS.T1.TABLE__PURGE_TRIGGER", "P1").set("ACTIONS.T1.TABLE__PURGE_TRIGGER_TYPE", "1");
		h.table("T2", "A").set("ACTIONS.T2.TABLE__PURGE_TRIGGER", "X").set("ACTIONS.T2.TABLE__PURGE_TRIGGER_TYPE", "1");
		// Pg is the global purge trigger, and P1 and X are the per-table purge triggers of T1 and
		// T2.
		h.backupOn("Bk").set("ACTION_IS_PURGE", "true").set("ACTION_PURGE_TRIGGER", "Pg").set("ACTION_PURGE_TRIGGER_TYPE", "1");
		h.start();
		h.publish("A", "1");
		h.record(0);
		h.record(1);
		h.backup("Bk", 0);
		// backup() waits only on T1's backup status, so the test also waits until T2 has written
		// records.
		waitFor(() -> h.table(1).number_of_records > 0);
		assertNotNull(h.file("T1.csv"));

		h.fire("P1");
		// The assertion follows the fire with no wait.
		assertNull(h.file("T1.csv"));
		assertNotNull(h.file("T2.csv"));
		// The assertions expect X to leave T2.csv in place and the global Pg to remove it.
		h.fire("X");
		assertNotNull(h.file("T2.csv"));
		h.fire("Pg");
		assertNull(h.file("T2.csv"));
	}

	@Test
	public void aDisabledTableRecordsAndWritesNothing() throws Exception
	{
		h.table("T1", "A").backupOn("Bk").set("ACTIONS.T1.TABLE__IS_ENABLED", "true");
		h.set("ACTIONS.T1.TABLE__ENABLE_TRIGGER", "En").start();
		// Publishing 0 on En disables T1 before any value is recorded.
		h.publish("En", "0");
		h.publish("A", "1");
		h.fire("T1Rec");
		h.fire("T1Rec");
		h.fire("Bk");
		// Nothing is expected to happen, so there is no condition to poll. One active row is the
		// empty start count.
		Thread.sleep(300);
		assertEquals(1, h.table(0).numberOfActiveRows);
		assertNull(h.file("T1.csv"));

		h.publish("En", "1");
		h.record(0);
		// Once En is 1, the same record and backup steps write the row.
		h.backup("Bk", 0);
		assertTrue(h.file("T1.csv").endsWith(";A;1;\n"));
	}

	@Test
	public void statusErrorsAndStatisticsReachTheRuntime() throws Exception
	{
		h.table("T1", "A").backupOn("Bk").set("ACTION_IS_PURGE", "true").set("ACTION_PURGE_TRIGGER", "Pg");
		h.set("ACTION_PURGE_TRIGGER_TYPE", "1").start();
		// A bad quality on A gives T1 status 10, which becomes the service error, and statistic 5
		// counts it.
		h.publish("A", "1", 0);
		assertEquals(Arrays.asList("0", "10"), h.published("Status/T1"));
		assertEquals(10, h.service.getError());
		assertEquals("1", h.service.getStatistic(5));

		h.publish("A", "1");
		h.record(0);
		// A good value and a recorded row bring the status back to 0, and the service error then
		// falls to 1.
		assertEquals(Arrays.asList("0", "10", "0"), h.published("Status/T1"));
		assertEquals(1, h.service.getError());
		h.backup("Bk", 0);
		h.fire("Pg");
		assertEquals(Arrays.asList("0", "1", "2"), h.published("Status/T1_bk"));
		assertEquals(Arrays.asList("0", "1", "2"), h.published("Status/T1_pg"));
		// Statistics 4 and 6 to 8 each count one after this backup and purge.
		assertEquals("1", h.service.getStatistic(4));
		assertEquals("1", h.service.getStatistic(6));
		assertEquals("1", h.service.getStatistic(7));
		assertEquals("1", h.service.getStatistic(8));
	}

	@Test
	public void oldCopiesAreDeletedPastTheMediaSizeLimit() throws Exception
	{
		// One copy is 25 bytes ("dd/MM/yyyy HH:mm:ss;A;1;\n"): three no longer fit in 60.
		h.table("T1", "A").backupOn("Bk").set("TABLE_TIMESTAMP", "European");
		h.set("ACTION_SERVICE_MEDIA_LOG_MAXIMUM_SIZE", "60").start();
		h.publish("A", "1");
		h.record(0);
		// The same single row is backed up four times, giving a new 25-byte copy each time.
		for (int i = 0; i < 4; i++)
			h.backup("Bk", 0);

		assertNotNull(h.file("T1.csv"));
		assertNotNull(h.file("T1.cs1"));
		assertNull(h.file("T1.cs2"));
	}

	@Test
	public void stopEndsTheServiceAndNothingMoreIsRecorded() throws Exception
	{
		h.table("T1", "A").start();
		h.publish("A", "1");
		h.record(0);
		// The harness's stop() also unsubscribes its status watcher.
		h.stop();

		h.runner.join(5000);
		assertFalse(h.runner.isAlive());
		assertFalse(Datalogging.jobListRAM.bJobListExist());
		// A trigger after stop is expected to be ignored. The counter keeps the one trigger from
		// record(), and the rows stay at 2: the start count of 1 plus one row.
		h.fire("T1Rec");
		assertEquals(1, h.service.triggerRamNumberStat);
		assertEquals(2, h.table(0).numberOfActiveRows);
	}

	@Test
	public void aStartThatFailsLeavesTheRunningServiceRecording() throws Exception
	{
		h.table("T1", "A").start();
		Properties incomplete = new Properties();
		// Only an FTP login for T2 is given, with no media size and no TABLE_MAX_RECORDS, which
		// start is expected to reject.
		incomplete.setProperty("ACTIONS.T2.TABLE_FTP_LOGIN", "");
		Datalogging other = new Datalogging();
		other.setConfiguration(new Configurator(incomplete));
		other.init();
		try
		{
			other.start();
			fail("started with neither a media size nor TABLE_MAX_RECORDS");
		}
		catch (TechnicalException e)
		{
		}

		// The first service must still record after the second instance failed to start.
		h.publish("A", "1");
		h.record(0);
		assertEquals("1", h.table(0).plcValues[1][1]);
	}

	@Test
	public void messagesGiveTheConfiguredTextOrTheKeyMarked()
	{
		// Messages is expected to give the system property's value for the key, and !key! for a
		// key that has none.
		System.setProperty("datalogging.test.title", "Datalogging");
		assertEquals("Datalogging", Messages.getInstance().getString("datalogging.test.title"));
		assertEquals("!datalogging.test.missing!", Messages.getInstance().getString("datalogging.test.missing"));
	}

	@Test
	public void purgeHomeDirectoryRemovesTheLogFilesBelowAFolderOnly() throws Exception
	{
		Datalogging.MaxCsvFiles = 10;
		File sub = h.newFolder("sub");
		String[] names = { "T1.csv", "T1.cs0", "notes.txt", "sub/T2.csv", "sub/T2.cs3", "sub/data.log" };
		for (String name : names)
			new File(h.getRoot(), name).createNewFile();

		// The folder path ends with a slash. The assertions expect the .csv and numbered .cs files
		// to go from the folder and its subfolder, while notes.txt, data.log and the subfolder
		// stay.
		Table.purgeHomeDirectory(h.getRoot().getPath() + "/");

		String[] left = h.getRoot().list();
		Arrays.sort(left);
		assertArrayEquals(new String[] { "notes.txt", "sub" }, left);
		assertArrayEquals(new String[] { "data.log" }, sub.list());
	}
}
