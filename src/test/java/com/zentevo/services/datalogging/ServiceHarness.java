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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Starts the service as the host does, from a configuration built in the test, with the device's
 * flash and the media in a temporary folder; publishes PLC values and records published ones.
 */
class ServiceHarness implements ValueListener
{
	final Properties config = new Properties();
	final String media;
	Datalogging service;
	Thread runner;
	private final Map<String, List<String>> published = new ConcurrentHashMap<>();
	private final Map<String, Integer> counters = new HashMap<>();
	private ISubscriber watcher;

	ServiceHarness(File folder)
	{
		Table.ROOT_PATH = folder.getPath() + "/FLASH1/";
		media = folder.getPath() + "/USERDATA/m/";
		set("ACTION_SERVICE_MEDIA_TARGET_BASE_PATH", folder.getPath() + "/USERDATA");
		set("ACTION_SERVICE_MEDIA_TARGET_RELATIVE_PATH", "/m");
		set("ACTION_SERVICE_MEDIA_LOG_MAXIMUM_SIZE", "1000000");
	}

	ServiceHarness set(String key, String value)
	{
		config.setProperty(key, value);
		return this;
	}

	/** A table that records the variables when <name>Rec changes, with status Status/<name>. */
	ServiceHarness table(String name, String... variables)
	{
		String p = "ACTIONS." + name + ".";
		set(p + "TABLE_MAX_RECORDS", "100").set(p + "TABLE_FTP_LOGIN", "").set(p + "TABLE_TIMESTAMP", "true");
		set(p + "TABLE_IS_TRIGGERED", "true").set(p + "TABLE_TRIGGER", name + "Rec").set(p + "TABLE_TRIGGER_TYPE", "0");
		set(p + "TABLE_STATUS_VARIABLE", "Status/" + name);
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

	ServiceHarness start(String... watched) throws Exception
	{
		watcher = TFProcess.getProcess().getChannel().subscribe(watched, this);
		service = new Datalogging();
		service.setConfiguration(new Configurator(config));
		service.init();
		service.start();
		runner = new Thread(service);
		runner.start();
		return this;
	}

	void stop()
	{
		service.stop();
		TFProcess.getProcess().getChannel().unSubscribe(watcher);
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
		try
		{
			for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean();)
			{
				if (System.currentTimeMillis() > end)
					fail("condition not met in 10 s");
				Thread.sleep(20);
			}
		}
		catch (InterruptedException e)
		{
			throw new RuntimeException(e);
		}
	}
}
