package com.zentevo.services.datalogging;

import com.zentevo.data.IData;
import com.zentevo.data.IMultiData;
import com.zentevo.framework.Configurator;
import com.zentevo.framework.FCHMIConfig;
import com.zentevo.framework.TFProcess;
import com.zentevo.framework.TechnicalException;
import com.zentevo.orb.space.ISubscriber;
import com.zentevo.template.AbstractService;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.Vector;

import org.apache.log4j.Category;

public class Datalogging extends AbstractService implements ErrorListener
{

	private static final long serialVersionUID = 1L;

	public static final String DL_ACTIONS = "ACTIONS";

	public static final String DL_ACTIONS_MEDIA = "ACTION_MEDIAS";

	public static final String ACTION_BACKUP_CRITERION = "ACTION_BACKUP_CRITERION";

	public static final String ACTION_BACKUP_TRIGGER_TYPE = "ACTION_BACKUP_TRIGGER_TYPE";

	public static final String ACTION_BACKUP_TRIGGER = "ACTION_BACKUP_TRIGGER";

	public static final String ACTION_BACKUP_INTERVAL = "ACTION_BACKUP_INTERVAL";

	public static final String ACTION_BACKUP_INTERVAL_UNIT = "ACTION_BACKUP_INTERVAL_UNIT";

	public static final String ACTION_IS_PURGE = "ACTION_IS_PURGE";

	public static final String ACTION_PURGE_TRIGGER = "ACTION_PURGE_TRIGGER";

	public static final String ACTION_PURGE_TRIGGER_TYPE = "ACTION_PURGE_TRIGGER_TYPE";

	/**
	 * Cette variable est un attribut des actions TABLE_STATUS_VARIABLE,
	 * TABLE_STATUS_VARIABLE et ACTION_SERVICE_STATUS_VARIABLE contient le nom
	 * de la variable publiée relative au dernier error status
	 */

	public static final String ACTION_SERVICE_STATUS_VARIABLE = "ACTION_SERVICE_STATUS_VARIABLE";

	/**
	 * Cette variable est un attribut des actions déclarée pour la table, elle
	 * indique si la table est de type global ou indépendent.
	 */

	public static final String ACTION_BACKUP_IS_GLOBAL = "ACTION_BACKUP_IS_GLOBAL";

	/**
	 * Cette variable représente l'os dépendante du chemin base du media qui
	 * supporte la table. L'information de cet attribut doit correspondre à :
	 * ConfigPath/conf/Logical Layer System/Data Service/Communication Service/Ram
	 */

	public static final String ACTION_SERVICE_MEDIA_TARGET_BASE_PATH = "ACTION_SERVICE_MEDIA_TARGET_BASE_PATH";

	/**
	 * Cette variable représente le chemin relatif à partir de la prise de
	 * reférence du chemin base du media qui contient les fichiers log. Cette
	 * information doit être saisie avec l'os dépendend convention. Format :
	 * /test_HMI/
	 */

	public static final String ACTION_SERVICE_MEDIA_TARGET_RELATIVE_PATH = "ACTION_SERVICE_MEDIA_TARGET_RELATIVE_PATH";

	public static final String ACTION_SERVICE_MEDIA_LOG_MAXIMUM_SIZE = "ACTION_SERVICE_MEDIA_LOG_MAXIMUM_SIZE";

	public static final String MEDIA_TARGET_BASE_PATH = "MEDIA_TARGET_BASE_PATH";

	/**
	 * Cette variable représente le chemin relatif à partir de la prise de
	 * reférence du chemin base du media qui contient les fichiers log. Cette
	 * information doit être saisie avec l'os dépendend convention. Format :
	 * /test_HMI/
	 */

	public static final String MEDIA_TARGET_RELATIVE_PATH = "MEDIA_TARGET_RELATIVE_PATH";

	public static final String MEDIA_LOG_MAXIMUM_SIZE = "MEDIA_LOG_MAXIMUM_SIZE";

	/**
	 * Cette variable est un attribut de l'action déclarée pour la table, elle
	 * indique le type de média cible sur lequel la table va être supportée
	 */

	public static final String TABLE_MEDIA_TARGET_TYPE = "TABLE_MEDIA_TARGET_TYPE";

	/**
	 * Cette variable est un attribut de l'action déclarée pour la table, elle
	 * indique si la récuperation des itens est triggered
	 */

	public static final String TABLE_IS_TRIGGERED = "TABLE_IS_TRIGGERED";

	/**
	 * Cette variable est un attribut de l'action déclarée pour la table, elle
	 * contient le nom de la variable de trigger de la table.
	 */

	public static final String TABLE_TRIGGER = "TABLE_TRIGGER";

	/**
	 * Cette variable est un attribut de l'action déclarée pour la table, elle
	 * contient le type du trigger.
	 */

	public static final String TABLE_TRIGGER_TYPE = "TABLE_TRIGGER_TYPE";

	/**
	 * Cette variable est un attribut de l'action déclarée pour la table, elle
	 * indique si la table est périodique ou non
	 */

	public static final String TABLE_IS_PERIODIC = "TABLE_IS_PERIODIC";
	public static final String TABLE_TIMER_INTERVAL = "TABLE_TIMER_INTERVAL";
	public static final String TABLE_TIMER_UNIT = "TABLE_TIMER_UNIT";

	public static final String TABLE_ERASE = "TABLE_ERASE";

	public static final String TABLE_ERASE_MEM = "TABLE_ERASE_MEM";

	public static final String TABLE_TIMESTAMP_ENABLED = "TABLE_TIMESTAMP";

	public static final String TABLE_OPTIMIZED_LOG_FORMAT = "TABLE_OPTIMIZED_LOG_FORMAT";

	/**
	 * Cette variable est un attribut de l'action déclarée pour la table, elle
	 * contient le nombre de records max par table
	 */

	public static final String TABLE_MAX_RECORDS = "TABLE_MAX_RECORDS";

	/**
	 * Cette variable est un attribut des actions TABLE_STATUS_VARIABLE,
	 * TABLE_STATUS_VARIABLE et ACTION_SERVICE_STATUS_VARIABLE contient le nom
	 * de la variable publiée relative au dernier error status
	 */

	public static final String TABLE_STATUS_VARIABLE = "TABLE_STATUS_VARIABLE";

	/**
	 * Cette variable est un attribut de l'action déclarée pour la table, elle
	 * indique si la table accepte les trigger FTP.
	 */

	public static final String TABLE_IS_FTP_TRIGGERED = "TABLE_IS_FTP_TRIGGERED";

	/**
	 * Cette variable est un attribut de l'action déclarée pour la table, elle
	 * contient le nom de la variable de trigger FTP de la table.
	 */

	public static final String TABLE_FTP_TRIGGER = "TABLE_FTP_TRIGGER";

	/**
	 * Cette variable est un attribut de l'action déclarée pour la table, elle
	 * contient le type du trigger FTP.
	 */

	public static final String TABLE_FTP_TRIGGER_TYPE = "TABLE_FTP_TRIGGER_TYPE";

	public static final String TABLE_FTP_URL = "TABLE_FTP_URL";

	public static final String TABLE_FTP_LOGIN = "TABLE_FTP_LOGIN";

	public static final String TABLE_FTP_PASSWORD = "TABLE_FTP_PASSWORD";

	public static final String TABLE_VARIABLE_LIST = "TABLE_VARIABLE_LIST";

	/**
	 * This is the size of the buffers that are used to build strings from
	 * data. The default is "10".
	 */
	public static final String DATALOGGING_BUFFER_SIZE = "datalogging.buffersize";

	/**
	 * This is the maximum number of CSV files supported in the CAT media. The
	 * default is "10".
	 */
	public static final String DATALOGGING_MAX_CSV_FILES = "datalogging.maxcsvfiles";

	/**
	 * This is the maximum size of one buffer line.
	 */
	public static final String DATALOGGING_MAX_LINE_SIZE = "datalogging.maxlinesize";

	/*
	 * Table definition
	 */

	public static final String TABLE_TIMESTAMP = "TABLE_TIMESTAMP";

	public static final String TABLE_STATUS_BKP = "TABLE__BACKUP_STATUS_VARIABLE";

	public static final String TABLE_STATUS_PRG = "TABLE__PURGE_STATUS_VARIABLE";

	public static final String TABLE_STATUS_FTP = "TABLE__FTP_STATUS_VARIABLE";

	public static final String TABLE_IS_ENABLED = "TABLE__IS_ENABLED";

	public static final String TABLE_ENABLED_TRIGGER = "TABLE__ENABLE_TRIGGER";

	public static final String TABLE__BACKUP_CRITERION = "TABLE__BACKUP_CRITERION";

	public static final String TABLE__BACKUP_INTERVAL = "TABLE__BACKUP_INTERVAL";

	public static final String TABLE__BACKUP_INTERVAL_UNIT = "TABLE__BACKUP_INTERVAL_UNIT";

	public static final String TABLE__BACKUP_TRIGGER = "TABLE__BACKUP_TRIGGER";

	public static final String TABLE__BACKUP_TRIGGER_TYPE = "TABLE__BACKUP_TRIGGER_TYPE";

	public static final String TABLE__PURGE_TRIGGER = "TABLE__PURGE_TRIGGER";

	public static final String TABLE__PURGE_TRIGGER_TYPE = "TABLE__PURGE_TRIGGER_TYPE";

	public static final String TABLE_MAX_CSV_FILES = "TABLE_MAX_CSV_FILES";

	public static final String ACTION_STRUCTURE_CHANGED = "ACTION_STRUCTURE_CHANGED";

	// -------------------------------
	// Timer Type
	public static final String SEMI_SECOND = "0";
	public static final String SECONDS = "1";
	public static final String MINUTES = "2";
	public static final String HOURS = "3";
	public static final String DAYS = "4";

	// Media parameter array definition
	public static final int LOGMAX = 0;
	public static final int PATH = 1;

	public static int TimeFormat = 0;
	// Timestamp format
	public static final int TS_INTERNATIONAL_FORMAT = 1;
	public static final int TS_AMERICAN_FORMAT = 2;
	public static final int TS_EUROPEAN_FORMAT = 3;
	// Duration of each timer unit, in milliseconds
	public static final long[] UNIT = { 500L, 1000L, 60000L, 3600000L,
			86400000L };

	// Trigger type description //Right or Left edge , or level

	public static final int NOTIFICATION = 0;
	public static final int RAISING_EDGE = 1;
	public static final int FALLING_EDGE = 2;
	public static final int BAD_QUALITY = 3;

	// Datalogging maximum number of tables
	public static int MAX_TABLES = 10;
	public static int MAX_VARS_IN_TABLES = 100;
	public static int FTP_TIMEOUT = 5000;// 5s

	static public String MAX_CSV_FILES = "10";
	public static String MAX_BUFFER_SIZE = "10";
	public static String MAX_LINE_SIZE = "2000";

	// STATISTICS
	public final int LAST_ERROR_STAT = 3;
	public final int TOTAL_BACKUP_NUMBER_STAT = 4;
	public final int TOTAL_ERROR_NUMBER_STAT = 5;
	public final int TRIGGER_PURGE_NUMBER_STAT = 6;
	public final int TRIGGER_RAM_NUMBER_STAT = 7;
	public final int TRIGGER_MEDIA_NUMBER_STAT = 8;
	public final int TRIGGER_FTP_NUMBER_STAT = 9;

	// Logging object
	private static final Category cat = Category
			.getInstance(Datalogging.class.getName()); // Logger

	private Timer timer;

	// Set by stop(), so that run() ends even when stop() comes before it waits.
	private boolean stopped = false;

	public int triggerPurgeNumberStat = 0;

	public int triggerRamNumberStat = 0;

	public int triggerMediaNumberStat = 0;

	public int triggerFtpNumberStat = 0;

	public int totalLogNumberStat = 0;

	public int totalErrorNumberStat = 0;

	private boolean isTriggered = false;

	private boolean isPeriodic = false;

	private String backupTrigger;

	private String triggerType;

	private String backupInterval;

	private String backupIntervalUnit;

	private boolean isPurgeGlobal = false;

	private String purgeTrigger;

	private String purgeTriggerType;

	private String Media_Path;

	public int Media_Space = 500000;

	/** Subscribers vector */
	Vector subscribers = new Vector();

	// Class variables for management of thread pools

	// The queue for saved records
	public static JobThreadPool jobListRAM = null;
	// The queue for saved records and CAT genration
	public static JobThreadPool jobListRAMAndMedia = null;
	// The queue for FTP transfers
	public static JobThreadPool jobListFtp = null;
	// The Buffer size used for loging records in the current class
	public static int BufferSize;
	// Number of CSV pending files in cache
	public static int MaxCsvFiles;
	// Maximum size of a buffer line
	public static int MaxLineSize;
	// Number of time the datalogging service has been started, this number is
	// used
	// in order to start Thread Pool only once
	public static int ServiceStartCounter = 0;
	// Number of jobs in the RAM threadpool
	public static int pendingRamJobs = 0;
	// Number of jobs in the RAMANDMEDIA threadpool
	public static int pendingMediaJobs = 0;
	// Number of jobs in the FTP threadpool
	public static int pendingOtherJobs = 0;

	// Class global attributs
	public String BASE_PATH; // Used logical system media path
	public String[] filesList;
	public Table[] tables;
	public String[][] MediaList = null; // media array used definition
										// [0][nom_media] =
										// MEDIA_LOG_MAXIMUM_SIZE,
	// [1][nom_media] = MEDIA_TARGET_BASE_PATH + relative path
	public int CurrentError;
	public int BigestErrorTable;
	public static int ERROR_SERVICE_INDEX = 255;// error index when error is
												// linked to the service
												// itself

	public boolean GlobalBackup = false;

	// Trigered variable declaration
	protected TriggeredRecordFtp trf = null;

	public void init()
	{
		/**
		 * Gestion de l'attribut de cette table, elle indique la buffer size
		 * associé au média cible
		 */
		String size = FCHMIConfig.getProperty(DATALOGGING_BUFFER_SIZE,
				MAX_BUFFER_SIZE);
		if (size != null)
			BufferSize = Integer.parseInt(size);

		String nbCsv = FCHMIConfig.getProperty(DATALOGGING_MAX_CSV_FILES,
				MAX_CSV_FILES);
		if (nbCsv != null)
			MaxCsvFiles = Integer.parseInt(nbCsv);

		String maxLineSize = FCHMIConfig.getProperty(DATALOGGING_MAX_LINE_SIZE,
				MAX_LINE_SIZE);
		if (maxLineSize != null)
			MaxLineSize = Integer.parseInt(maxLineSize);

		// Récuperation des attributs des actions formnat du repertoire media :
		// (IDdia, médianame, basepath, media_max)
		IMultiData mediaConf = (IMultiData) getData(DL_ACTIONS_MEDIA);
		if (mediaConf != null)
		{
			String mediaName = null;
			int mediaPos = 0;
			Iterator mediaInput = mediaConf.getMap().keySet().iterator();
			final int conflen = mediaConf.getMap().size();
			MediaList = new String[2][conflen];
			debug(new StringBuffer("start() number of MEDIA  read : ")
					.append(conflen).toString());
			// Each media key is parsed as an integer and used as a column index into MediaList,
			// which has one column per key. The keys must therefore be "0" to size-1. Example:
			// three medias need keys "0", "1" and "2".
			while (mediaInput.hasNext() && (mediaPos <= conflen))
			{
				mediaName = (String) (mediaInput.next());
				debug(new StringBuffer("start() name of the media : ").append(
						mediaName).toString());
				mediaPos = Integer.parseInt(mediaName);
				Configurator mediaParam = (Configurator) mediaConf
						.getData(mediaName);
				MediaList[LOGMAX][mediaPos] = mediaParam
						.getString(MEDIA_LOG_MAXIMUM_SIZE);
				MediaList[PATH][mediaPos] = mediaParam
						.getString(MEDIA_TARGET_BASE_PATH);
				// The stored path is base plus relative plus "/". Without a relative path it is
				// the base path alone, with no slash added.
				if (mediaParam.getString(MEDIA_TARGET_RELATIVE_PATH) != null)
					MediaList[PATH][mediaPos] = MediaList[PATH][mediaPos]
							+ mediaParam.getString(MEDIA_TARGET_RELATIVE_PATH)
							+ "/";
				debug(new StringBuffer("Table.MEDIA_PATH : ").append(
						MediaList[PATH][mediaPos]).toString());
				debug(new StringBuffer("Table.MEDIA_LOG : ").append(
						MediaList[LOGMAX][mediaPos]).toString());
			}
		}
		else
		{
			// Without a media list, one media at index 0 is built from the service attributes.
			MediaList = new String[2][1];
			MediaList[LOGMAX][0] = (String) getObject(ACTION_SERVICE_MEDIA_LOG_MAXIMUM_SIZE);
			MediaList[PATH][0] = (String) getObject(ACTION_SERVICE_MEDIA_TARGET_BASE_PATH);
			// As for a listed media, without a relative path the base path is used alone.
			if (getObject(ACTION_SERVICE_MEDIA_TARGET_RELATIVE_PATH) != null)
				MediaList[PATH][0] = MediaList[PATH][0]
					+ getObject(ACTION_SERVICE_MEDIA_TARGET_RELATIVE_PATH)
					+ "/";
			debug(new StringBuffer("Table.MEDIA_PATH : ").append(
					MediaList[PATH][0]).toString());
			debug(new StringBuffer("Table.MEDIA_LOG : ").append(
					MediaList[LOGMAX][0]).toString());
		}

		// If the attribute is absent, backup is global by default. Only the exact string "true"
		// keeps it global once the attribute is set.
		if (getObject(ACTION_BACKUP_IS_GLOBAL) != null)
			GlobalBackup = getObject(ACTION_BACKUP_IS_GLOBAL)
					.equals("true");
		else
			GlobalBackup = true;
		// Récuperation des actions qui ont le mode d'archivage selon un media
		// donné.

		if (GlobalBackup && getObject(ACTION_BACKUP_CRITERION) != null)
		{
			if (getObject(ACTION_BACKUP_CRITERION).equals("triggered"))
			{
				isTriggered = true;
				backupTrigger = (String) getObject(ACTION_BACKUP_TRIGGER);
				triggerType = (String) getObject(ACTION_BACKUP_TRIGGER_TYPE);
			}
			else
			{
				if (getObject(ACTION_BACKUP_CRITERION)
						.equals("periodic"))
				{
					isPeriodic = true;
					backupInterval = (String) getObject(ACTION_BACKUP_INTERVAL);
					backupIntervalUnit = (String) getObject(ACTION_BACKUP_INTERVAL_UNIT);
				}
				else
					debug(new StringBuffer(
							"init() backup is not triggered nor periodic... Check your parameters")
							.toString());
			}
		}
		// A global purge is set up only when the attribute is exactly "true".
		if (getObject(ACTION_IS_PURGE) != null)
		{
			if (getObject(ACTION_IS_PURGE).equals("true"))
			{
				isPurgeGlobal = true;
				purgeTrigger = (String) getObject(ACTION_PURGE_TRIGGER);
				purgeTriggerType = (String) getObject(ACTION_PURGE_TRIGGER_TYPE);

			}
		}
		info("init() initilization finished...");
	}

	// Synchronized access to create the thread pool. This is to make sure that
	// the thread pool is not restarted if an exception occurs during the first
	// service start
	public synchronized static void CreatePool(ErrorListener context)
	{
		// Pool sizes: 3 for RAM, 3 for RAM and media, 1 for FTP. All of them report to the given
		// listener.
		jobListRAM = new JobThreadPool(3, context);
		jobListRAMAndMedia = new JobThreadPool(3, context);
		jobListFtp = new JobThreadPool(1, context);
	}

	// Synchronized access to clear the thread pool.

	public synchronized static void ClearPool(ErrorListener context)
	{
		// Pending counts are zeroed before each cancel. A pool is touched only if its job list
		// still exists.
		if (jobListRAM.bJobListExist())
		{
			jobListRAM.countPendingJobs = 0;
			jobListRAM.cancel();
		}
		if (jobListRAMAndMedia.bJobListExist())
		{
			jobListRAMAndMedia.countPendingJobs = 0;
			jobListRAMAndMedia.cancel();
		}
		if (jobListFtp.bJobListExist())
		{
			jobListFtp.countPendingJobs = 0;
			jobListFtp.cancel();
		}
	}

	/**
	 * This class recuperate all configuration information of each tables and
	 * start each mode of trigger : triggered, periodic, and ftp.If there is a
	 * "backup" action, create a object "Backup" on each type of media file that
	 * have been defined (CAT, CSV or FTP)
	 */

	public void start() throws TechnicalException
	{
		info("start() entering start....");
		// The pools are static and shared by every instance. Only the first start builds them, and
		// stop() clears them once the counter drops back to 0.
		if (ServiceStartCounter++ == 0)
			// Create the Pools once
			CreatePool(this);
		// A new Timer is needed on each start because stop() cancels the previous one, and a
		// cancelled Timer cannot schedule again.
		timer = new Timer();
		stopped = false;
		tables = null;
		int i = 0;
		try
		{
			// We recuperer la list des actions du service Datalogging.
			IMultiData config = (IMultiData) getData(DL_ACTIONS);
			// Each start resets the error state to level 1, owned by the service index.
			CurrentError = RUN_STATE;
			BigestErrorTable = ERROR_SERVICE_INDEX;
			if (config != null)
			{
				// On crée l'iterateur qui va nous permettre d'extraire les
				// actions une par une
				Iterator input = config.getMap().keySet().iterator();
				final int conflen = config.getMap().size();
				// In both error cases tables stays null, which skips every global backup and purge
				// block below.
				if (conflen > MAX_TABLES)
					errorOccured(TOO_MANY_TABLES, "TOO MANY TABLES");
				else if (conflen == 0)
					errorOccured(NO_TABLE_DEFINED, "NO TABLE DEFINED");
				else
				{
					debug(new StringBuffer("start() number of actions read : ")
							.append(conflen).toString());
					tables = new Table[conflen];
					String actName = null;
					i = 0;
					// tables has at most MAX_TABLES entries, so the iterator always runs out
					// before this bound is reached.
					while (input.hasNext() && (i <= MAX_TABLES))
					{
						// save the name of the action under reading
						actName = (String) (input.next());
						debug(new StringBuffer("start() name of the action : ")
								.append(actName).toString());
						Configurator param = (Configurator) config.getData(actName); // On
																		// recupere
						// tous les attributs de la table (isPeriodic,
						// backup_criterion, trigerValue ..." dans l'ordre en
						// utilisant les attributs de la Vector MapAction qui
						// donnent le nom des attributs.
						boolean isTriger = false;
						String trigerValue = "";
						String trigerType = "";
						// This local shadows the isPeriodic field. The global periodic backup
						// after the loop reads the field set in init(), not this per-table flag.
						boolean isPeriodic = false;
						String timerValue = "";
						String timerType = "";
						boolean isTableErase = false;
						boolean isTableEraseMem = false;
						boolean isTableTimestamp = false;
						boolean isOptimized = false;
						String Table_id = ""; // n° pour appropriation du
												// media
						String Statbkp = "";
						String Statprg = "";
						String Statftp = "";
						boolean isFtpTriger = false;
						String ftpTrigerType = "";
						String ftpUrl = "";
						String ftpUserName = "";
						String ftpPass = "";
						String ftpTriger = "";
						String maxRecord = "";
						String statusValue = "";
						String index;
						int mediaIndex = 0;
						int maxcsv = MaxCsvFiles;
						String isEnabledTrigger = null;
						String intervalBackup = null;
						String intervalUnitBackup = null;
						String triggerBackup = null;
						String triggerTypeBackup = null;
						String triggerPurge = null;
						String triggerTypePurge = null;

						String actionName = actName;
						// Max number of csv files
						if (param.getString(TABLE_MAX_CSV_FILES) != null)
							maxcsv = Integer.parseInt(param
									.getString(TABLE_MAX_CSV_FILES));

						// Backup info
						if (GlobalBackup == false
								&& param.getString(TABLE__BACKUP_CRITERION) != null)
						{
							if (param.getString(TABLE__BACKUP_CRITERION)
									.equals("triggered"))
							{
								triggerBackup = param
										.getString(TABLE__BACKUP_TRIGGER);
								triggerTypeBackup = param
										.getString(TABLE__BACKUP_TRIGGER_TYPE);
								debug(new StringBuffer("Trigered media:")
										.append(triggerBackup).append(
												" media type=").append(
												triggerTypeBackup).toString());
							}
							else
							{
								if (param.getString(TABLE__BACKUP_CRITERION)
										.equals("periodic"))
								{
									intervalBackup = param
											.getString(TABLE__BACKUP_INTERVAL);
									intervalUnitBackup = param
											.getString(TABLE__BACKUP_INTERVAL_UNIT);
									debug(new StringBuffer(
											"Periodic media interval :").append(
											intervalBackup).append(" unit=")
											.append(intervalUnitBackup)
											.toString());
								}
								else
									debug(new StringBuffer(
											"start() backup table:").append(
											actionName).append(
											" is not triggered nor periodic... Check your parameters")
											.toString());
							}
						}

						triggerPurge = param.getString(TABLE__PURGE_TRIGGER);
						if (triggerPurge != null)
						{
							// A purge trigger name shorter than 2 characters counts as no purge
							// trigger.
							if (triggerPurge.length() < 2)
								triggerPurge = null;
							else
							{
								triggerTypePurge = param
										.getString(TABLE__PURGE_TRIGGER_TYPE);
								debug(new StringBuffer(" start() prg table:")
										.append(actionName).append(" =").append(
												triggerPurge).toString());
							}
						}

						// With no media type, or an empty one, the table uses media 0. Any value
						// given must be a valid column of MediaList.
						if ((index = param
								.getString(TABLE_MEDIA_TARGET_TYPE)) != null)
							if (index.length() != 0)
								mediaIndex = Integer.parseInt(index);
						Statbkp = param
								.getString(Datalogging.TABLE_STATUS_BKP);
						Statftp = param
								.getString(Datalogging.TABLE_STATUS_FTP);
						Statprg = param
								.getString(Datalogging.TABLE_STATUS_PRG);

						// The enable-trigger name is kept only when the table is enabled with the
						// exact string "true". Otherwise it stays null.
						if ((index = param
								.getString(Datalogging.TABLE_IS_ENABLED)) != null)
							if (index.equals("true"))
								isEnabledTrigger = param
										.getString(Datalogging.TABLE_ENABLED_TRIGGER);

						if (param.getString(TABLE_IS_TRIGGERED) != null)
							if (param.getString(TABLE_IS_TRIGGERED).equals(
									"true"))
								isTriger = true;
						trigerValue = param.getString(TABLE_TRIGGER);
						trigerType = param.getString(TABLE_TRIGGER_TYPE);
						if (param.getString(TABLE_IS_PERIODIC) != null)
							if (param.getString(TABLE_IS_PERIODIC).equals(
									"true"))
								isPeriodic = true;
						// The parse only checks the value. A missing interval also lands here,
						// since parsing null throws NumberFormatException, so the table falls back
						// to "1".
						try
						{
							timerValue = param.getString(TABLE_TIMER_INTERVAL);
							Integer.parseInt(timerValue);
						}
						catch (NumberFormatException nfe)
						{
							timerValue = "1";
						}
						timerType = param.getString(TABLE_TIMER_UNIT);

						if (param.getString(TABLE_ERASE) != null)
							if (param.getString(TABLE_ERASE).equals("true"))
								isTableErase = true;
						if (param.getString(TABLE_ERASE_MEM) != null)
							if (param.getString(TABLE_ERASE_MEM)
									.equals("true"))
								isTableEraseMem = true;
						if (param.getString(TABLE_TIMESTAMP_ENABLED) != null)
							if (param.getString(TABLE_TIMESTAMP_ENABLED)
									.equals("true"))
								isTableTimestamp = true;
						// TimeFormat is static and read from the service attribute rather than
						// from the table. Every table therefore sets the same value, and the last
						// one read wins. The table flag above uses the same key string,
						// "TABLE_TIMESTAMP".
						String Format = (String) getObject(TABLE_TIMESTAMP);
						if (Format == null)
							TimeFormat = 0;
						else if (Format.equalsIgnoreCase("International"))
							TimeFormat = TS_INTERNATIONAL_FORMAT;
						else if (Format.equalsIgnoreCase("American"))
							TimeFormat = TS_AMERICAN_FORMAT;
						else if (Format.equalsIgnoreCase("European"))
							TimeFormat = TS_EUROPEAN_FORMAT;
						else
							TimeFormat = 0;
						if (param.getString(TABLE_OPTIMIZED_LOG_FORMAT) != null)
							if (param.getString(TABLE_OPTIMIZED_LOG_FORMAT)
									.equals("true"))
								isOptimized = true;
						ftpTriger = param.getString(TABLE_FTP_TRIGGER);
						maxRecord = param.getString(TABLE_MAX_RECORDS);
						statusValue = param.getString(TABLE_STATUS_VARIABLE);

						if (param.getString(TABLE_IS_FTP_TRIGGERED) != null)
							if (param.getString(TABLE_IS_FTP_TRIGGERED)
									.equals("true"))
								isFtpTriger = true;
						ftpTrigerType = param.getString(TABLE_FTP_TRIGGER_TYPE);
						ftpUrl = param.getString(TABLE_FTP_URL);
						ftpUserName = param.getString(TABLE_FTP_LOGIN);
						ftpPass = param.getString(TABLE_FTP_PASSWORD);

						// Recuperation des Variables de l'action
						IMultiData tmpCon = (IMultiData) param
								.getData(TABLE_VARIABLE_LIST);
						String[] TableAlias = null;
						if (tmpCon != null)
						{ // si la variable est non vide :
							Map tab = tmpCon.getMap();
							// Added code to deal with a Map that does not
							// necessarily
							// start with the index 1 BUT
							// still goes from 1 to N

							try
							{
								// Put both the elements and the associated keys
								// into vectors
								// there are no checks done of content
								Vector aliasVect = new Vector(tab.values());
								Vector indexVect = new Vector(tab.keySet());

								int varCount = indexVect.size();
								String[] vIndex = new String[varCount];
								String[] vAlias = new String[varCount];
								indexVect.copyInto(vIndex);

								DLVarMap temptableVar[] = new DLVarMap[varCount];
								for (int i2 = 0; i2 < temptableVar.length; i2++)
									temptableVar[i2] = new DLVarMap();
								for (int i2 = 0; i2 < varCount; i2++)
								{
									temptableVar[i2].dlvarSetIndex(vIndex[i2]);

									vAlias[i2] = ((IData) aliasVect.get(i2))
											.getString();

									temptableVar[i2].dlvarSetName(vAlias[i2]);
								}

								// Sorts numerically on the index keys, so aliases come out in
								// index order whatever the map's iteration order. Example: keys
								// "2", "10", "1" give 1, 2, 10, where a string sort would give 1,
								// 10, 2.
								Arrays.sort(temptableVar, new IndexComparator());
								TableAlias = new String[tmpCon.getMap().size()];

								for (int i2 = 0; i2 < varCount; i2++)
									TableAlias[i2] = temptableVar[i2]
											.dlvarGetName();

								indexVect = null; // releases the reference
								aliasVect = null; // releases the reference
								temptableVar = null; // releases the reference

							}
							catch (NullPointerException exc)
							{
								cat.error(new StringBuffer(" VECTOR").append(
										"::  NULL POINTER ").append(exc)
										.toString());
							}
							catch (NoSuchMethodError exc)
							{
								cat.error(new StringBuffer(" VECTOR").append(
										"::  NO SUCH METHOD").append(
										exc.getMessage()).toString());
							}
							catch (Exception exc)
							{
								cat.error(new StringBuffer(" VECTOR").append(
										":: EXCPETION ").append(exc)
										.toString());
							}
						}

						// Creation of a table class
						Table tab = new Table(actionName, isTriger, trigerValue,
								trigerType, isPeriodic, timerValue, timerType,
								isTableEraseMem, isTableTimestamp, isOptimized,
								ftpTriger, maxRecord, statusValue, isFtpTriger,
								ftpTrigerType, ftpUrl, ftpUserName, ftpPass,
								TableAlias,
								i++, MediaList[PATH][mediaIndex],
								Long.parseLong(MediaList[LOGMAX][mediaIndex]),
								this, Statbkp, Statprg, Statftp,
								isEnabledTrigger, maxcsv);
						tab.initTable(isTableErase);
						tables[i - 1] = tab;

						// If there is Triggered variable for this table, then
						// define and add a new Record RAM
						// Triggered Object according to the trigger type
						if (tab.useOfATrigger && TableAlias != null && TableAlias.length > 0)
						{
							TriggeredRecordRam triggeredRecordRam = new TriggeredRecordRam(
									this, tab);
							triggeredRecordRam.setErrorListener(this);
							subscribers.addElement(triggeredRecordRam.subscriber);
						}

						// If there is Periodic call variable for this table,
						// then define and add a new Record RAM
						// Periodic Object according to the time value and time
						// unit
						if (tab.useOfATimer && tab.timerValue != null
								&& TableAlias != null && TableAlias.length > 0)
						{
							PeriodicRecordRam periodicRecordRam = new PeriodicRecordRam(
									tab);
							periodicRecordRam.setErrorListener(this);
							int unit = Integer.parseInt(tab.timerType);
							long value = Integer.parseInt(tab.timerValue);
							// Table timer units index UNIT directly, with "0" meaning half
							// seconds. Example: interval "3" with unit "2" gives 3 * 60000 =
							// 180000 ms, and the first run also comes one full period after
							// scheduling.
							long delay = value * UNIT[unit];
							timer.schedule(periodicRecordRam, delay, delay);
							subscribers.addElement(periodicRecordRam.subscriber);
						}

						if (tab.useOfFtpTrigger && TableAlias != null && TableAlias.length > 0)
						{
							trf = new TriggeredRecordFtp(this, tab);
							trf.setErrorListener(this);
							subscribers.addElement(trf.subscriber);
						}

						// Creating trigger for CAT when archiving selected for
						// individual table
						if (GlobalBackup == false)
						{
							if (triggerBackup != null)
							{
								TriggeredRecordMedia triggeredRecordMedia = new TriggeredRecordMedia(
										this, triggerBackup, triggerTypeBackup,
										tab);
								triggeredRecordMedia.setErrorListener(this);
								subscribers.addElement(triggeredRecordMedia.subscriber);
							}
							else if (intervalBackup != null)
							// Creating trigger for CSV when archiving selected
							// for individual table (periodic criterion)
							{
								PeriodicRecordMedia periodicRecordMedia = new PeriodicRecordMedia(
										this, tab);
								periodicRecordMedia.setErrorListener(this);
								int unit = Integer
										.parseInt(intervalUnitBackup);
								long value = Integer.parseInt(intervalBackup);
								// Backup units sit one place higher in UNIT than table units, so a
								// backup unit of "0" means seconds and only "0" to "3" index
								// inside the array. Example: interval "5" with unit "1" uses
								// UNIT[2], giving 5 * 60000 = 300000 ms between runs.
								long delay = value * UNIT[unit + 1];
								timer.schedule(periodicRecordMedia, delay, delay);
							}

						}
						// Start a global trigger for Purge
						if (triggerPurge != null && tables != null)
						{
							TriggeredPurge triggeredPurge = new TriggeredPurge(
									this, triggerPurge, triggerTypePurge, tab);
							triggeredPurge.setErrorListener(this);
							subscribers.addElement(triggeredPurge.subscriber);
						}
					}
				}
			}
			else
				errorOccured(NO_TABLE_DEFINED, "NO TABLE DEFINED");
			// Starting the global backup
			if (isTriggered && tables != null)
			{
				TriggeredRecordMedia triggeredRecordMedia = new TriggeredRecordMedia(this,
						backupTrigger, triggerType, tables);
				triggeredRecordMedia.setErrorListener(this);
				subscribers.addElement(triggeredRecordMedia.subscriber);
			}
			// Starting the global backup
			if (isPeriodic && tables != null)
			{
				PeriodicRecordMedia periodicRecordMedia = new PeriodicRecordMedia(this,
						tables);
				periodicRecordMedia.setErrorListener(this);
				int unit = Integer.parseInt(backupIntervalUnit);
				long value = Integer.parseInt(backupInterval);
				// Same one-place offset as the per-table backup: the global backup unit "0"
				// selects UNIT[1], which is seconds.
				long delay = value * UNIT[unit + 1];
				timer.schedule(periodicRecordMedia, delay, delay);
			}

			// Start a global trigger for Purge
			if (isPurgeGlobal && tables != null)
			{
				TriggeredPurge triggeredPurge = new TriggeredPurge(this,
						purgeTrigger, purgeTriggerType, tables);
				triggeredPurge.setErrorListener(this);
				subscribers.addElement(triggeredPurge.subscriber);
			}
		}
		catch (Exception e)
		{
			cat.error(
					new StringBuffer("Datalogging::start()  Exception in start() : ")
							.append(e).toString(), e);
			// Stop all threads in case of Exception
			try
			{
				// This undoes the increment made at the top. The shared pools are cancelled only
				// when no other instance runs on them, so a later start() that finds the counter
				// at 0 builds them again.
				ServiceStartCounter--;
				timer.cancel();
				if (ServiceStartCounter == 0)
				{
					jobListRAM.cancel();
					jobListRAMAndMedia.cancel();
					jobListFtp.cancel();
				}
			}
			catch (Exception fe)
			{
				cat.error(new StringBuffer(
						"Datalogging::start() Cancel thread impossible : ")
						.append(fe).toString());
			}
			throw new TechnicalException(e);
		}
		// End of start method
		info("start() end of the start...");

	}

	/**
	 * Stop method clear all wekup points and wait the last grasp of the data
	 * values in the table.
	 */
	public void stop()
	{
		try
		{
			// Order matters here: the tables stop first, then the timer is cancelled. The pools
			// are cleared only by the last running instance, and waiting run() threads are
			// released only at the end.
			super.stop(); // Séquence d'arret normale
			ServiceStartCounter--;
			for (int i = 0; tables != null && i < tables.length; i++)
				tables[i].StopTable();
			timer.cancel();
			if (ServiceStartCounter == 0)
			{
				debug("STOP:: Flusing buffers");
				ClearPool(this);
			}
			for (int i = 0; i < subscribers.size(); i++)
				TFProcess.getProcess().getChannel().unSubscribe(
						(ISubscriber) subscribers.elementAt(i));
			synchronized (this)
			{
				// Wakes the thread blocked in run(), which then ends.
				stopped = true;
				notify();
			}
		}
		catch (Exception e)
		{
			cat.warn(new StringBuffer(
					"Datalogging::stop() Exception in stop() : ").append(e)
					.toString());
		}
		info("STOP:: end of the stop...");
	}

	/**
	 * Run method, called by the OS to start a thread
	 */
	public void run()
	{
		info("run() entering run...");
		try
		{
			synchronized (this)
			{
				// Blocks until stop() has been called. An interrupt also ends run(), without any
				// message.
				while (!stopped)
					wait();
			}
		}
		catch (InterruptedException e)
		{
		}
		info("run() end of run...");
	}

	/**
	 * Main error handler (ErrorListener interface)
	 */

	public void errorOccured(int error, String msg)
	{

		// Errors without a table are filed under the service index, 255.
		errorOccured(error, msg, ERROR_SERVICE_INDEX);
	}

	/**
	 * Main error handler (ErrorListener interface) additional event handler
	 */

	public void errorOccured(int error, String msg, int table)
	{
		debug(new StringBuffer("ERROR:: errorOccured error= ").append(error)
				.append(" Table= ").append(table).append(" current error= ")
				.append(CurrentError).append(" bigest= ")
				.append(BigestErrorTable).toString());
		// Error 11 (FTP transfer failure) is always handled, whatever the
		// current error
		if (((CurrentError >= error) && (error != COMERROR)))
		{
			// Error 0 from the table holding the current error: look for the
			// table with the highest remaining status
			if ((error == NO_ERROR) && (BigestErrorTable == table))
			{
				int tempError = 0, tempTable = 0;
				for (int i = 0; i < tables.length; i++)
					if (tables[i].status > tempError)
					{
						tempError = tables[i].status;
						tempTable = i;
						CurrentError = tempError;
						BigestErrorTable = tempTable;
					}
				// No table has a status above 0, so the service goes back to its idle state: level
				// 1, owned by the service index.
				if (tempError == NO_ERROR)
				{
					CurrentError = RUN_STATE;
					BigestErrorTable = ERROR_SERVICE_INDEX;
				}
				// Il faut demander la publication de l'erreur qui est occ
				setError(CurrentError);
			}
		}
		else
		{
			CurrentError = error;
			BigestErrorTable = table;
			// Il faut demander la publication de l'erreur qui est occ
			if (error == VAR_NOT_ACCESSIBLE || error == OLD_LOG_PRESENT)
				debug(new StringBuffer("Datalogging::errorOccured()")
						.append(" error: ").append(msg).toString());
			else
				cat.error(new StringBuffer("Datalogging::errorOccured()")
						.append(" error: ").append(msg).toString());
			// Refresh statistics parameters
			addStatistic(LAST_ERROR_STAT, "Last error", msg);// store this
																// error in
																// the
																// statistics
			addStatistic(TOTAL_ERROR_NUMBER_STAT,
					"Total error occured", new StringBuffer()
							.append(++totalErrorNumberStat).toString()); // Update
			// total
			// error
			// number
			setError(error);
			// Taking action : in case of a RAM Full error then
			// flush buffers
			if (error == RAM_FULL)
				try
				{
					for (int i = 0; i < tables.length; i++)
					{
						tables[i].flushBuff();
					}
					stop();
					// trf is set only when some table has an FTP trigger. It holds the last one
					// built.
					if (trf != null)// cancel the ftp pool
						jobListFtp.ftpFailure();
					try
					{
						Thread.sleep(10000);
						start(); // resart the service after 10s
					}
					catch (Exception e)
					{
						cat.error(new StringBuffer(
								"RAM_FULL: sleep/start ").append(e)
								.toString());
					}
				}
				catch (NullPointerException e)
				{
				}// in case the flush buffer was already executed
				catch (Exception e)
				{
					cat.error(new StringBuffer(
							" FLUSHING TABLE BUFFERS " + "EXCEPTION: ")
							.append(e).toString());
				}
			if (error == COMERROR)
			{
				// Permet de fermer la connection et de la retablir
				cat.error("*** Datalogging:: FTP file transfer failed. ***");
				// The FTP pool is told first, then the service is stopped and started again after
				// the same 10 s pause on the calling thread.
				jobListFtp.ftpFailure();
				addStatistic(LAST_ERROR_STAT,
						" Aborting file transfer", msg);
				stop(); // Fermeture de toutes les festures du service
						// sauf la notification de la var de status de
						// l'erreur
				try
				{
					Thread.sleep(10000);
					start(); // resart the service after 10s
				}
				catch (Exception e)
				{
					cat.error(new StringBuffer("COMErr: sleep/start ")
							.append(e).toString());
				}
			}
		}
		debug(new StringBuffer(" END errorOccured current error= ").append(
				CurrentError).append("bigest= ")
				.append(BigestErrorTable).toString());
	}

	/**
	 * Cette méthode écrit la trace/log.
	 * 
	 * @param info
	 *            le descriptif de l'information.
	 */
	public void info(String info)
	{
		if (cat.isInfoEnabled())
			cat.info(new StringBuffer("Datalogging::").append(info).toString());
	}

	/**
	 * Cette méthode écrit la trace/log.
	 * 
	 * @param info
	 *            le descriptif de l'information.
	 */
	public void debug(String info)
	{
		if (cat.isDebugEnabled())
			cat.debug(new StringBuffer("Datalogging::").append(info).toString());
	}

	public Table[] get_tables()
	{
		return tables;
	}

	/**
	 * Comparator implementation to sort out the incoming variable aliases when
	 * "sorted" vector propagation is not supported.
	 */
	private class IndexComparator implements java.util.Comparator
	{
		/**
		 * An index that is null or not numeric compares equal to everything. Arrays.sort on
		 * objects is stable, so such an entry keeps its relative order instead of failing the
		 * sort.
		 */
		public int compare(Object exist, Object n_alias)
		{
			int return_val = 0;

			try
			{
				int int1 = Integer.parseInt(((DLVarMap) exist).dlvarGetIndex());
				int int2 = Integer.parseInt(((DLVarMap) n_alias)
						.dlvarGetIndex());

				if (int1 > int2)
					return_val = 1;
				else if (int1 < int2)
					return_val = -1;

				return return_val;
			}
			catch (NullPointerException e)
			{
				return 0;
			}
			catch (NumberFormatException e_nfe)
			{

				return 0;
			}
		}
	}

}
