package com.tordarel.server.installer;

import com.tordarel.server.persistent.Sandbox;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SandboxConfigurationInstaller extends AbstractInstaller {

    private static final Logger logger = LogManager.getLogger(SandboxConfigurationInstaller.class);
    
    @Override
    public String getName() {
        return "SandboxConfigurationInstaller";
    }

    /**
     * Returns true only on the first start with an empty database.
     */
    @Override
    public boolean isInstallationNeccessary() {
        return super.isFirstStartOnTheEmptyDatabase();
    }

    /**
     * Upon server installation, this method iterates over all shared sandboxes, and imports their configuration from the
     * sandbox_configuration.xml file.
     */
    @Override
    protected void doInstall() {
    	int sharedSandboxesCount = 0;
    	
    	logger.info("Inspecting shared sandboxes for configuration import.");
    	
        // Every cached sandbox is visited, but only those with the shared distribution type get
        // their configuration imported; others are passed over silently and are not counted.
        for (Sandbox sandbox : sandboxManager.getSandboxes()) {
            if (Sandbox.DistributionType.shared == sandbox.getDistributionType()) {
                sandboxManager.importSandboxConfiguration(sandbox, "sandbox_configuration.xml");
                ++sharedSandboxesCount;
            }
        }
        
        // The count is of shared sandboxes whose import was attempted, not of those that actually
        // held a configuration file.
        logger.info("{} shared sandboxes inspected.", sharedSandboxesCount);
    }

}
