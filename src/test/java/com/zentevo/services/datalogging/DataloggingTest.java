package com.zentevo.services.datalogging;

import static com.zentevo.services.datalogging.ServiceHarness.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataloggingTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ServiceHarness h;

	@Before
	public void setUp()
	{
		h = new ServiceHarness(folder.getRoot());
	}

	@After
	public void tearDown()
	{
		if (h.service != null)
			h.stop();
	}

	@Test
	public void startBuildsATablePerActionWithItsVariablesInIndexOrderOnItsMedia() throws Exception
	{
		String base = folder.getRoot().getPath();
		h.set("ACTION_MEDIAS.0.MEDIA_TARGET_BASE_PATH", base + "/USERDATA/a/").set("ACTION_MEDIAS.0.MEDIA_LOG_MAXIMUM_SIZE", "1000");
		h.set("ACTION_MEDIAS.1.MEDIA_TARGET_BASE_PATH", base + "/USERDATA").set("ACTION_MEDIAS.1.MEDIA_TARGET_RELATIVE_PATH", "/b");
		h.set("ACTION_MEDIAS.1.MEDIA_LOG_MAXIMUM_SIZE", "2000");
		h.table("T1", "V1", "V2").set("ACTIONS.T1.TABLE_VARIABLE_LIST.10", "V10");
		h.table("T2", "W").set("ACTIONS.T2.TABLE_MEDIA_TARGET_TYPE", "1").start();

		assertEquals(2, h.service.tables.length);
		assertEquals("T1", h.table(0).tableName);
		assertArrayEquals(new String[] { "V1", "V2", "V10" }, h.table(0).getVariablesNames());
		assertEquals(base + "/USERDATA/a/", h.table(0).Media_Path);
		assertEquals(base + "/USERDATA/b/", h.table(1).Media_Path);
		assertEquals(2000, h.table(1).Media_Space);
	}

	@Test
	public void startReportsNoTableAndTooManyTables() throws Exception
	{
		h.start();
		assertEquals(ErrorListener.NO_TABLE_DEFINED, h.service.getError());
		h.stop();

		int max = Datalogging.MAX_TABLES;
		Datalogging.MAX_TABLES = 1;
		try
		{
			h.table("T1", "A").table("T2", "B").start();
			assertEquals(ErrorListener.TOO_MANY_TABLES, h.service.getError());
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
		h.record(0);
		h.publish("A", "3");
		h.record(0);
		h.fire("Bk");

		waitFor(() -> h.file("T1.csv") != null && h.file("T1.csv").split("\n").length == 2);
		String[] lines = h.file("T1.csv").split("\n");
		assertTrue(lines[0], lines[0].matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d;A;1;B;2;"));
		assertTrue(lines[1], lines[1].endsWith(";A;3;B;2;"));
	}
}
