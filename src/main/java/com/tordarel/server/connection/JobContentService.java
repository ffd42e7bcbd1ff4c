/*
 * Serves job content and metadata propagation by building a new JobContentBuilder for each call,
 * with collaborators injected through @Resource setters. For a run, it returns the run's own
 * stored document only for a wrangler subgraph in a workspace sandbox. Every other run falls back
 * to the job file currently in the sandbox.
 */
package com.tordarel.server.connection;

import com.tordarel.server.api.inspector.generated.v1.model.JobContent;
import com.tordarel.server.api.inspector.generated.v1.model.PropagationResponse;
import com.tordarel.server.execution.ExecutionHelper;
import com.tordarel.server.execution.MetadataPropagationOperation;
import com.tordarel.server.execution.TransformationGraphLoader;
import com.tordarel.server.job.JobManager;
import com.tordarel.server.persistent.RunRecord;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.User;
import com.tordarel.server.sandbox.SandboxManager2;
import com.tordarel.server.security.SecurityService;

import javax.annotation.Resource;

import org.jetel.graph.JobType;

public class JobContentService {

    private TransformationGraphLoader transformationGraphManager;
    private SandboxManager2 sandboxManager;
    private ExecutionHelper executionHelper;
    private JobManager executionManager;
    private MetadataPropagationOperation metadataPropagationManager;
    private SecurityService security;

    public JobContent loadJobContent(User user, String sandboxCode, String jobPath) {
        return new JobContentBuilder(sandboxManager, transformationGraphManager, executionHelper,
                metadataPropagationManager, security, user, sandboxCode, jobPath).getJobContent();
    }

    public JobContent loadJobContentForRun(User user, RunRecord runRecord) {
        JobContent result;
        Sandbox sandbox = runRecord.getSandbox();
        // Only runs in a workspace sandbox whose parent run is a wrangler job use the run's stored
        // document; all others load the sandbox file named by the run record.
        if (sandbox.getDistributionType() == Sandbox.DistributionType.workspace && isWranglerSubgraphRun(runRecord)) {
            result = new JobContentBuilder(sandboxManager, transformationGraphManager, executionHelper, executionManager,
                    metadataPropagationManager, security, user, runRecord).getWranglerSubgraphContent();
        } else {
            result = loadJobContent(user, runRecord.getSandboxCode(), runRecord.getJobFile());
        }
        return result;
    }

    /**
     * False when there is no parent run id or the parent record cannot be found; otherwise true
     * only for a parent of type WRANGLER_JOB.
     */
    private boolean isWranglerSubgraphRun(RunRecord runRecord) {
        Long parentRunId = runRecord.getParentRunId();
        if (parentRunId == null) {
            return false;
        } else {
            RunRecord parentRecord = executionManager.tryToFindRunRecord(parentRunId);
            return parentRecord != null && parentRecord.getJobType() == JobType.WRANGLER_JOB;
        }
    }

    /**
     * Always uses the design constructor, so propagation runs on the job file as currently stored
     * in the sandbox.
     */
    public PropagationResponse propagateMetadata(User user, String sandboxCode, String jobPath) {
        return new JobContentBuilder(sandboxManager, transformationGraphManager, executionHelper,
                metadataPropagationManager, security, user, sandboxCode, jobPath).propagateMetadata();
    }

    @Resource
    public void setSandboxManager(SandboxManager2 sandboxManager) {
        this.sandboxManager = sandboxManager;
    }

    @Resource
    public void setTransformationGraphManager(TransformationGraphLoader transformationGraphManager) {
        this.transformationGraphManager = transformationGraphManager;
    }

    @Resource
    public void setExecutionHelper(ExecutionHelper executionHelper) {
        this.executionHelper = executionHelper;
    }

    @Resource
    public void setExecutionManager(JobManager executionManager) {
        this.executionManager = executionManager;
    }

    @Resource
    public void setMetadataPropagationManager(MetadataPropagationOperation metadataPropagationManager) {
        this.metadataPropagationManager = metadataPropagationManager;
    }

    @Resource
    public void setSecurity(SecurityService security) {
        this.security = security;
    }

}
