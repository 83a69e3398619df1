package com.zentevo.services.datalogging;

import static org.junit.Assert.fail;

import com.zentevo.data.IData;
import com.zentevo.data.Value;
import com.zentevo.framework.Configurator;
import com.zentevo.framework.TFProcess;
import com.zentevo.orb.space.ISubscriber;
import com.zentevo.orb.space.ValueListener;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.rules.TemporaryFolder;

/**
 * A temporary folder that holds the device's flash and the media of the service that the test
 * starts as the host does, from a configuration built in the test; publishes PLC values and
 * records the published ones.
 */
class ServiceHarness extends TemporaryFolder implements ValueListener
{
	final Properties config = new Properties();
	String media;
	Datalogging service;
	Thread runner;
	private final Map<String, List<String>> published = new ConcurrentHashMap<>();
	private final Map<String, Integer> counters = new HashMap<>();
	private ISubscriber watcher;

	protected void before() throws Throwable
	{
		super.before();
		use(getRoot());
	}

	protected void after()
	{
		stop();
		super.after();
	}

	/** Stops the service, if started, and begins a new configuration with its media in the folder. */
	ServiceHarness use(File folder)
	{
		stop();
		service = null;
		config.clear();
		published.clear();
		counters.clear();
		Table.ROOT_PATH = folder.getPath() + "/FLASH1/";
		media = folder.getPath() + "/USERDATA/m/";
		set("ACTION_SERVICE_MEDIA_TARGET_BASE_PATH", folder.getPath() + "/USERDATA");
		set("ACTION_SERVICE_MEDIA_TARGET_RELATIVE_PATH", "/m");
		return set("ACTION_SERVICE_MEDIA_LOG_MAXIMUM_SIZE", "1000000");
	}

	ServiceHarness set(String key, String value)
	{
		config.setProperty(key, value);
		return this;
	}

	/**
	 * A table that records the variables when <name>Rec changes, with the status variables
	 * Status/<name>, Status/<name>_bk for its backups and Status/<name>_pg for its purges.
	 */
	ServiceHarness table(String name, String... variables)
	{
		String p = "ACTIONS." + name + ".";
		set(p + "TABLE_MAX_RECORDS", "100").set(p + "TABLE_FTP_LOGIN", "").set(p + "TABLE_TIMESTAMP", "true");
		set(p + "TABLE_IS_TRIGGERED", "true").set(p + "TABLE_TRIGGER", name + "Rec").set(p + "TABLE_TRIGGER_TYPE", "0");
		set(p + "TABLE_STATUS_VARIABLE", "Status/" + name).set(p + "TABLE__BACKUP_STATUS_VARIABLE", "Status/" + name + "_bk");
		set(p + "TABLE__PURGE_STATUS_VARIABLE", "Status/" + name + "_pg");
		for (int i = 0; i < variables.length; i++)
			set(p + "TABLE_VARIABLE_LIST." + (i + 1), variables[i]);
		return this;
	}

	/** A global backup on each rise of the trigger. */
	ServiceHarness backupOn(String trigger)
	{
		return set("ACTION_BACKUP_CRITERION", "triggered").set("ACTION_BACKUP_TRIGGER", trigger)
				.set("ACTION_BACKUP_TRIGGER_TYPE", "1");
	}

	/** Starts the service and records the values of its status variables. */
	ServiceHarness start() throws Exception
	{
		List<String> watched = new ArrayList<>();
		for (String key : config.stringPropertyNames())
			if (key.endsWith("STATUS_VARIABLE"))
				watched.add(config.getProperty(key));
		watcher = TFProcess.getProcess().getChannel().subscribe(watched.toArray(new String[0]), this);
		service = new Datalogging();
		service.setConfiguration(new Configurator(config));
		service.init();
		service.start();
		runner = new Thread(service);
		runner.start();
		return this;
	}

	/** Stops the service once. */
	void stop()
	{
		if (watcher == null)
			return;
		service.stop();
		TFProcess.getProcess().getChannel().unSubscribe(watcher);
		watcher = null;
	}

	Table table(int index)
	{
		return service.tables[index];
	}

	void publish(String name, String value, int quality)
	{
		TFProcess.getProcess().getChannel().publish(name, new Value(value, quality));
	}

	void publish(String name, String value)
	{
		publish(name, value, 1);
	}

	/** Makes a trigger of type 0 or 1 fire: the first call gives it a first value before. */
	void fire(String trigger)
	{
		int n = counters.merge(trigger, 1, Integer::sum);
		if (n == 1)
			publish(trigger, "0");
		publish(trigger, String.valueOf(n));
	}

	/** Fires the backup trigger and waits until the table has been written. */
	void backup(String trigger, int table)
	{
		List<String> status = published("Status/" + table(table).tableName + "_bk");
		int size = status.size();
		fire(trigger);
		waitFor(() -> status.size() >= size + 2);
	}

	/** Fires the table's trigger and waits until the row is in RAM. */
	void record(int table)
	{
		int rows = table(table).numberOfActiveRows;
		fire(table(table).trigger);
		waitFor(() -> table(table).numberOfActiveRows > rows);
	}

	public void initValueChange(IData value, String name)
	{
		valueChange(value, name);
	}

	public void valueChange(IData value, String name)
	{
		published.computeIfAbsent(name, k -> new CopyOnWriteArrayList<>()).add(value.getString());
	}

	/** The values published so far under the name. */
	List<String> published(String name)
	{
		return published.computeIfAbsent(name, k -> new CopyOnWriteArrayList<>());
	}

	/** The content of the media file, or null when it does not exist. */
	String file(String name)
	{
		try
		{
			File file = new File(media + name);
			return file.exists() ? new String(Files.readAllBytes(file.toPath())) : null;
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	static void waitFor(BooleanSupplier condition)
	{
		waitFor(condition, 10);
	}

	static void waitFor(BooleanSupplier condition, int seconds)
	{
		try
		{
			for (long end = System.currentTimeMillis() + seconds * 1000L; !condition.getAsBoolean();)
			{
				if (System.currentTimeMillis() > end)
					fail("condition not met in " + seconds + " s");
				Thread.sleep(20);
			}
		}
		catch (InterruptedException e)
		{
			throw new RuntimeException(e);
		}
	}
}
