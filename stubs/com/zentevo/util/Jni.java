// Stand-in for the device's native layer (com.zentevo.util): the clock is the system clock, the
// folders and files are those of this machine.
package com.zentevo.util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Jni
{
	private static final Jni instance = new Jni();

	public static Jni getInstance()
	{
		return instance;
	}

	/** The date and time as "dd MMM yyyy HH:mm:ss". */
	public String ntpGetDateTime()
	{
		return new SimpleDateFormat("dd MMM yyyy HH:mm:ss").format(new Date());
	}

	public int ntpGetYear()
	{
		return Calendar.getInstance().get(Calendar.YEAR);
	}

	/** The month from 0 for January. */
	public int ntpGetMonth()
	{
		return Calendar.getInstance().get(Calendar.MONTH);
	}

	public int ntpGetDay()
	{
		return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
	}

	public int ntpGetHours()
	{
		return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
	}

	public int ntpGetMinutes()
	{
		return Calendar.getInstance().get(Calendar.MINUTE);
	}

	public int ntpGetSeconds()
	{
		return Calendar.getInstance().get(Calendar.SECOND);
	}

	/** Makes the folder and the missing folders above it. */
	public boolean createDir(File dir)
	{
		return dir.mkdirs();
	}

	public boolean removeFileDir(File file)
	{
		return file.delete();
	}
}
