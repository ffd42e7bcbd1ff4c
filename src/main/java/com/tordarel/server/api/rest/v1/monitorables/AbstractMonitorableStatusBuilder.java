/*
 * Builds the REST status of a trigger. Subclasses supply the link for a trigger, and buildStatus
 * combines it with a resolved OK, WARN or FAIL state, an optional error message and the time the
 * trigger began failing. Alert level mapping is inherited, and a sandbox service is injected for
 * subclasses to use.
 */
package com.tordarel.server.api.rest.v1.monitorables;

import com.tordarel.server.api.rest.generated.v1.model.MonitorableStatus;
import com.tordarel.server.api.rest.generated.v1.model.MonitorableStatusEnum;
import com.tordarel.server.api.rest.generated.v1.model.MonitorableStatusLinks;
import com.tordarel.server.api.rest.v1.sandboxes.SandboxService;
import com.tordarel.server.persistent.Trigger;

import java.time.ZoneId;
import java.util.Optional;

import javax.annotation.Resource;

public abstract class AbstractMonitorableStatusBuilder extends AbstractAlertLevelMapper {

    private SandboxService sandboxService;


    protected abstract String getTriggerLink(Trigger trigger);

    protected SandboxService getSandboxService() {
        return this.sandboxService;
    }


    /**
     * Clamps negatives to zero, so -3 gives 0 and 5 stays 5.
     */
    protected int nonNegative(int number) {
        return number < 0 ? 0 : number;
    }

    protected MonitorableStatus buildStatus(final Trigger trigger, final Optional<String> errorMessage) {
        final MonitorableStatus status = new MonitorableStatus();
        status.setAtLinks(new MonitorableStatusLinks().reset(getTriggerLink(trigger)));

        final MonitorableStatusEnum mse = resolveStatus(trigger);
        status.setStatus(mse);

        // Only the FAIL and WARN states carry the message, and OK clears it. Any other enum value
        // throws, so a new state cannot pass through unhandled.
        switch (mse) {
            case OK:
                status.setErrorMessage(null);
                break;
            case FAIL:
            case WARN:
                status.setErrorMessage(errorMessage.isPresent() ? errorMessage.get() : null);
                break;
            default:
                throw new IllegalStateException("Unsupported state: " + mse);
        }

        // A null failure change leaves failingSince null. Otherwise the value is placed in the
        // server's default time zone to obtain an offset date-time.
        status.setFailingSince(Optional.ofNullable(trigger.getChangeToFailure())
                .map(failureChange -> failureChange.atZone(ZoneId.systemDefault())
                        .toOffsetDateTime())
                .orElse(null));

        return status;
    }

    private MonitorableStatusEnum resolveStatus(final Trigger trigger) {
        // A failing trigger reports FAIL even when it also has a warning.
        if (Trigger.State.FAILING == trigger.getState()) {
            // no WARNINGS for failing triggers
            return MonitorableStatusEnum.FAIL;
        } else {
            return trigger.hasWarning() ? MonitorableStatusEnum.WARN : MonitorableStatusEnum.OK;
        }
    }

    @Resource
    public void setSandboxService(SandboxService sandboxService) {
        this.sandboxService = sandboxService;
    }
}
