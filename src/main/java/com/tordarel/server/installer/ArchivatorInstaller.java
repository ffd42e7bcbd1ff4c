/*
 * Creates two recurring archivator schedules, owned by the admin user, from installer properties
 * on the first start against an empty database. doInstall passes three things to
 * installArchivators: the inherited properties, the persistence service and the user from
 * findAdminUser. installArchivators fills each Schedule, attaches its TaskArchivator, lets
 * HealthConfigurationCreator add its settings and then persists the schedule. getStartTime turns
 * an optional delay property into an absolute start time.
 */
package com.tordarel.server.installer;

import com.tordarel.server.dao.HealthConfigurationCreator;
import com.tordarel.server.dao.PersistenceService;
import com.tordarel.server.persistent.Schedule;
import com.tordarel.server.persistent.TaskArchivator;
import com.tordarel.server.persistent.User;

import java.util.Date;
import java.util.Properties;

import org.apache.log4j.Logger;

public class ArchivatorInstaller extends AbstractInstaller {
	
	private static Logger log = Logger.getLogger(ArchivatorInstaller.class);

	/**
	 * The main archivator is built and persisted before the temp-file cleaner. An exception in the
	 * first part therefore leaves the second schedule uncreated, for example an archivatorType
	 * value that names no ArchiveType constant.
	 */
	public static void installArchivators(Properties installerProperties, PersistenceService persistenceService, User adminUser) {
		
		
		// Create task archivator shedule
		
		String archivatorDescription = installerProperties.getProperty("installer.archivator.description");
		Schedule archivatorSchedule = new Schedule();
		archivatorSchedule.setStartTime(getStartTime(installerProperties, "installer.archivator.startDelay"));
		// Interval periodicity is off and the schedule is not one-time, which leaves the cron
		// expression set on the next line as its timing.
		archivatorSchedule.setIntervalPeriodicity(false);
		archivatorSchedule.setCronExpression(installerProperties.getProperty("installer.archivator.cronExpression"));
		archivatorSchedule.setDescription(archivatorDescription);
		archivatorSchedule.setFireMisfired(false);
		archivatorSchedule.setOnetime(false);
		archivatorSchedule.setOwner(adminUser);
		
		TaskArchivator archivatorTask = new TaskArchivator();
		archivatorTask.setArchiveOlderThen(getInt(installerProperties, "installer.archivator.archiveOlderThenMinutes"));
		// Enum.valueOf needs the exact, case-sensitive constant name. A missing property gives
		// null, and valueOf then throws NullPointerException.
		archivatorTask.setArchiveType(TaskArchivator.ArchiveType.valueOf(installerProperties.getProperty("installer.archivator.archivatorType")));
		archivatorTask.setIncludeRunRecords(true);
		archivatorTask.setIncludeTaskLogs(true);
		
		String outputPath = installerProperties.getProperty("installer.archivator.outputPath");
		archivatorTask.setOutputPath(outputPath);
		
		// The task is attached before HealthConfigurationCreator.create and createSchedule run, so
		// both receive the complete schedule.
		archivatorSchedule.setTask(archivatorTask);
		HealthConfigurationCreator.create(archivatorSchedule);
		persistenceService.createSchedule(archivatorSchedule);
		log.info("Created task archivator shedule " + installerProperties.getProperty("installer.archivator.description"));
		
		// Create debug files cleaner shedule

		String debugArchivatorDescription = installerProperties.getProperty("installer.debug.archivator.description");
		Schedule debugArchivatorSchedule = new Schedule();
		debugArchivatorSchedule.setStartTime(getStartTime(installerProperties, "installer.debug.archivator.startDelay"));
		debugArchivatorSchedule.setIntervalPeriodicity(false);
		debugArchivatorSchedule.setCronExpression(installerProperties.getProperty("installer.debug.archivator.cronExpression"));
		debugArchivatorSchedule.setDescription(debugArchivatorDescription);
		debugArchivatorSchedule.setFireMisfired(false);
		debugArchivatorSchedule.setOnetime(false);
		debugArchivatorSchedule.setOwner(adminUser);
		
		TaskArchivator debugArchivatorTask = new TaskArchivator();
		debugArchivatorTask.setArchiveOlderThen(getInt(installerProperties, "installer.debug.archivator.archiveOlderThenMinutes"));
		// Unlike the main archivator, the archive type here is fixed to delete whatever the
		// properties say. Only temp files are included, and no output path is set.
		debugArchivatorTask.setArchiveType(TaskArchivator.ArchiveType.delete);
		debugArchivatorTask.setIncludeRunRecords(false);
		debugArchivatorTask.setIncludeTaskLogs(false);
		debugArchivatorTask.setIncludeTempFiles(true);
		
		debugArchivatorSchedule.setTask(debugArchivatorTask);
		HealthConfigurationCreator.create(debugArchivatorSchedule);
		persistenceService.createSchedule(debugArchivatorSchedule);
		log.info("Created debug archivator shedule " + installerProperties.getProperty("installer.debug.archivator.description"));

	}


	/**
	 * The delay is added to System.currentTimeMillis, so it is read as milliseconds: 60000 starts
	 * the schedule one minute from now. A missing key leaves the delay at 0, meaning now. The
	 * containsKey check keeps getLong from being called for an absent property.
	 */
	public static Date getStartTime(Properties installerProperties, String delayPropertyName) {
		long delay = 0;
		if(installerProperties.containsKey(delayPropertyName)) {
			delay = getLong(installerProperties, delayPropertyName);
		}
		
		return new Date(System.currentTimeMillis() + delay);
	}

	@Override
	public String getName() {
		return "ArchivatorInstaller";
	}

	@Override
	public boolean isInstallationNeccessary() {
		return isFirstStartOnTheEmptyDatabase();
	}

	@Override
	protected void doInstall() {
		installArchivators(installerProperties, persistenceService, findAdminUser());
	}


}
