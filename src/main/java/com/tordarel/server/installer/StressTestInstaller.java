/*
 * Prepares a server for stress tests on every start. It deletes every schedule, checks that none
 * remain, then installs archivator schedules from its own property set, owned by the admin user.
 * When the catalina.base system property is set, it also adds a cron schedule that runs a shell
 * command deleting old files from the logs directory. Both stressTestInstallerProperties and
 * installerProperties must be set; the latter is needed for the admin lookup.
 */
package com.tordarel.server.installer;

import com.tordarel.server.dao.HealthConfigurationCreator;
import com.tordarel.server.facade.api.exceptions.CloverServerException;
import com.tordarel.server.facade.api.listing.ScheduleFilter;
import com.tordarel.server.persistent.Schedule;
import com.tordarel.server.persistent.TaskExecuteShellCommand;
import com.tordarel.server.persistent.User;

import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Server installer for stress tests. Removes all schedules and installs
 * archivators and a log cleaner.
 * 
 */
public class StressTestInstaller extends AbstractInstaller {

    static Logger log = Logger.getLogger(StressTestInstaller.class);

    private Properties stressTestInstallerProperties;

    @Override
    public String getName() {
        // This name forms the enabling key installer.TestStressTestInstaller.enabled.
        return "TestStressTestInstaller";
    }

    @Override
    public boolean isInstallationNeccessary() {
        return true;
    }

    @Override
    public void doInstall() {
        // remove all schedules
        List<Schedule> others = persistenceService.findScheduleList(new ScheduleFilter());
        for (Schedule s:others) {
            persistenceService.deleteSchedule(s);
        }

        ScheduleFilter filter = new ScheduleFilter();

        // A fresh query after the deletes verifies removal. Any remaining schedule makes the
        // installer throw instead of adding new ones.
        List<Schedule> schedules = persistenceService.findScheduleList(filter);

        if (schedules.isEmpty()) {

            log.info("All schedulers have been removed");

            User adminUser = findAdminUser();

            ArchivatorInstaller.installArchivators(stressTestInstallerProperties, persistenceService, adminUser);

            // Without catalina.base, only the archivators are installed and the log cleaner is
            // skipped.
            String catalinaBase = System.getProperty("catalina.base");

            /* Searching for the standard property "catalina.base"
             * in the launched java application. */
            if (catalinaBase != null) {
                String description = stressTestInstallerProperties.getProperty("installer.logCleaner.description");

                Schedule schedule = new Schedule();
                schedule.setStartTime(ArchivatorInstaller.getStartTime(stressTestInstallerProperties, "installer.logCleaner.startDelay"));
                schedule.setIntervalPeriodicity(false);
                schedule.setCronExpression(stressTestInstallerProperties
                        .getProperty("installer.logCleaner.cronExpression"));
                schedule.setDescription(description);
                schedule.setFireMisfired(true);
                schedule.setOnetime(false);
                schedule.setOwner(adminUser);

                TaskExecuteShellCommand taskExecuteShellCommand = new TaskExecuteShellCommand();
                String logsDir = catalinaBase + "/logs";

                // With catalina.base /srv/app and removeOlderThanDays 7, the command is find
                // /srv/app/logs -mtime +7 -delete. A missing or non-integer day count throws
                // NumberFormatException from getInt.
                taskExecuteShellCommand.setCommandLine(String.format("find %s -mtime +%d -delete",
                		logsDir, getInt(stressTestInstallerProperties, "installer.logCleaner.removeOlderThanDays")));

                taskExecuteShellCommand.setWorkingDirectory(logsDir);

                taskExecuteShellCommand.setTimeout(10000L);

                schedule.setTask(taskExecuteShellCommand);

                // Runs before createSchedule, so the schedule is stored with its health
                // configuration.
                HealthConfigurationCreator.create(schedule);
                persistenceService.createSchedule(schedule);

                log.info("Created task archivator shedule " + stressTestInstallerProperties.getProperty("installer.logCleaner.description"));
            }
        } 
        else
        {
            throw new CloverServerException("Unable to remove schedulers");
        }
    }

    public void setStressTestInstallerProperties(Properties stressTestInstallerProperties) {
        this.stressTestInstallerProperties = stressTestInstallerProperties;
    }

}
