/*
 * On the first start with an empty database, sets up a one-time schedule and a jobflow event
 * listener in the sandbox with code "testsandbox" for an OAuth2 token test over SMTP. The schedule
 * runs a jobflow about three seconds after installation. The listener runs a Groovy script
 * whenever that same jobflow finishes, so the script follows the scheduled run. On a cluster, only
 * nodes whose id contains "1" do this. Each step catches and logs its own failure, so a failed
 * schedule does not stop the listener from being created.
 */
package com.tordarel.server.installer;

import com.tordarel.server.dao.HealthConfigurationCreator;
import com.tordarel.server.persistent.JobflowEventListener;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.Schedule;
import com.tordarel.server.persistent.TaskExecuteGroovyCode;
import com.tordarel.server.persistent.TaskExecuteJobflow;
import com.tordarel.server.persistent.User;
import com.tordarel.server.persistent.enums.JobflowEventType;
import com.tordarel.server.worker.commons.utils.DateUtils;

import java.util.Date;

import org.apache.log4j.Logger;

/*
 * 
 * This is test installer for OAuth2 integration
 * 
 */
public class TestOAuth2Installer extends AbstractInstaller {


    private static final Logger logger = Logger.getLogger(TestOAuth2Installer.class);
    private static final String TEST_SANDBOX_CODE = "testsandbox";

    @Override
    protected void doInstall() {
        // For example, ids "node1" and "node10" both pass, while "node2" returns early; without a
        // cluster the setup always runs.
        if (clusterInfoGatherer.isClusterEnabled() && !clusterInfoGatherer.getNodeId().contains("1")) {
            //do installation only on nodes whose id contains '1'
            return;
        }
        // The same sandbox record is given to the schedule task, the listener and the Groovy task.
        Sandbox sandbox = sandboxManager.getCachedSandboxByCode(TEST_SANDBOX_CODE);
        scheduleTokenRefresh(sandbox);
        createTokenUploadListener(sandbox);
    }

    @Override
    public String getName() {
        return "TestOAuth2Installer";
    }

    @Override
    public boolean isInstallationNeccessary() {
        return isFirstStartOnTheEmptyDatabase();
    }

    private void scheduleTokenRefresh(Sandbox sandbox) {
        try {
            Schedule schedule = new Schedule();
            // The start time is 3000 ms after the current time; the schedule is one-time, not
            // periodic, with fire-misfired enabled.
            long startTime = DateUtils.getCurrentTime().getTime() + 3000l; //runs in three seconds
            schedule.setStartTime(new Date(startTime));
            schedule.setIntervalPeriodicity(false);
            schedule.setDescription("RefreshSMTPOAuth2Tokens");
            schedule.setFireMisfired(true);
            schedule.setOnetime(true);

            // If no user matches the username, the owner is left unset.
            for (User user : security.getUsersList()) {
                if (user.getUsername().equals("clover")) {
                    schedule.setOwner(user);
                }
            }

            TaskExecuteJobflow jobflowTask = new TaskExecuteJobflow();
            jobflowTask.setSandbox(sandbox);
            jobflowTask.setJobFile("graph/seleniumTests/refreshAzureToken.jbf");
            // No run record is saved for the scheduled jobflow run.
            jobflowTask.setSaveRunRecord(false);
            schedule.setTask(jobflowTask);
            
            // The health configuration is attached before the schedule is persisted.
            HealthConfigurationCreator.create(schedule);

            persistenceService.createSchedule(schedule);
        } catch (Exception e) {
            logger.error("Could not refresh OAuth2 tokens for SMTP test", e);
        }
    }

    private void createTokenUploadListener(Sandbox sandbox) {
        try {
            JobflowEventListener eventHandler = new JobflowEventListener();
            String name = "UploadSMTPOAuth2Tokens";
            eventHandler.setName(name);
            for (User user : security.getUsersList()) {
                if (user.getUsername().equals("clover")) {
                    eventHandler.setOwner(user);
                }
            }
            eventHandler.setEnabled(true);

            // The listener watches the same job file that the schedule runs, which chains the
            // upload script after each refresh run.
            eventHandler.setJobEventType(JobflowEventType.JOBFLOW_FINISHED);
            eventHandler.setSandbox(sandbox);
            eventHandler.setJobFile("graph/seleniumTests/refreshAzureToken.jbf");

            TaskExecuteGroovyCode groovyTask = new TaskExecuteGroovyCode();
            groovyTask.setSandbox(sandbox);
            groovyTask.setFilePath("scripts/uploadOAuth2SMTPTokens.groovy");
            eventHandler.setTask(groovyTask);
            
            // The same order is used as for the schedule: health configuration first, then
            // persistence; errors are logged and not rethrown.
            HealthConfigurationCreator.create(eventHandler);

            persistenceService.createEventListener(eventHandler);
        } catch (Exception e) {
            logger.error("Could not upload OAuth2 tokens for SMTP test", e);
        }
    }

}
