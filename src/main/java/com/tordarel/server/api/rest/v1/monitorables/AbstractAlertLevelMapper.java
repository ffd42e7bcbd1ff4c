/*
 * Translates persistent trigger alert levels into the REST alert level enum through a fixed lookup
 * table shared by its subclasses.
 */
package com.tordarel.server.api.rest.v1.monitorables;

import com.tordarel.server.api.common.rest.BaseRestController;
import com.tordarel.server.api.rest.generated.v1.model.MonitorableAlertLevelEnum;
import com.tordarel.server.persistent.Trigger.AlertLevel;

import java.util.EnumMap;
import java.util.Map;

/**
 * Conversion from {@link AlertLevel} to {@link MonitorableAlertLevelEnum}.
 *
 */
public abstract class AbstractAlertLevelMapper extends BaseRestController {

    /**
     * This map is filled once in the static block below and only read afterwards.
     */
    private static final Map<AlertLevel, MonitorableAlertLevelEnum> ALERT_LEVEL_MAP;

    static {
        ALERT_LEVEL_MAP = new EnumMap<>(AlertLevel.class);
        ALERT_LEVEL_MAP.put(AlertLevel.CRITICAL, MonitorableAlertLevelEnum.CRITICAL);
        ALERT_LEVEL_MAP.put(AlertLevel.HIGH, MonitorableAlertLevelEnum.HIGH);
        ALERT_LEVEL_MAP.put(AlertLevel.MEDIUM, MonitorableAlertLevelEnum.MEDIUM);
        ALERT_LEVEL_MAP.put(AlertLevel.LOW, MonitorableAlertLevelEnum.LOW);
        ALERT_LEVEL_MAP.put(AlertLevel.VERY_LOW, MonitorableAlertLevelEnum.VERY_LOW);
    }

    /**
     * EnumMap.get returns null for a null level or for any level not put in the map, so callers
     * receive null in those cases.
     */
    protected MonitorableAlertLevelEnum toMonitorableLevel(final AlertLevel alertLevel) {
        return ALERT_LEVEL_MAP.get(alertLevel);
    }
}
