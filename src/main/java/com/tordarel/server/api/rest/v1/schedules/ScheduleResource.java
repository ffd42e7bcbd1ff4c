/*
 * Serves schedule operations for the REST API by calling the server facade with the current
 * session token and turning the returned triggers into generated model objects. Reads go through
 * lookupSchedule, which maps a null result to ConflictException and a security failure to
 * ResourceException, both carrying the schedule's reference. Listing, enabling and resetting
 * return converted Schedule objects. Delete returns nothing but raises MessageException when the
 * facade reports an error. The converters build each model from a ScheduleReference, copy name,
 * enabled flag and status, and attach GUI links from SchedulingUrlBuilder.
 */
package com.tordarel.server.api.rest.v1.schedules;

import com.tordarel.server.api.common.rest.exception.ConflictException;
import com.tordarel.server.api.common.rest.exception.MessageException;
import com.tordarel.server.api.common.rest.exception.ResourceException;
import com.tordarel.server.api.rest.generated.v1.model.HealthCheckReference;
import com.tordarel.server.api.rest.generated.v1.model.MonitorableExternalLinks;
import com.tordarel.server.api.rest.generated.v1.model.MonitorableReference;
import com.tordarel.server.api.rest.generated.v1.model.Schedule;
import com.tordarel.server.api.rest.generated.v1.model.ScheduleCollection;
import com.tordarel.server.api.rest.v1.monitorables.AbstractMonitorableStatusBuilder;
import com.tordarel.server.api.rest.v1.monitorables.urls.SchedulingUrlBuilder;
import com.tordarel.server.facade.api.ServerFacade;
import com.tordarel.server.facade.api.ServerFacadeInternal;
import com.tordarel.server.facade.api.exceptions.CloverSecurityException;
import com.tordarel.server.facade.api.listing.ScheduleFilter;
import com.tordarel.server.facade.api.listing.ScheduleOrder;
import com.tordarel.server.healthmonitor.TriggerKey;
import com.tordarel.server.monitor.TriggerWrapper;
import com.tordarel.server.persistent.Trigger;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;

public class ScheduleResource extends AbstractMonitorableStatusBuilder {

	/**
	 * Status entries link to the reset-status URL of the trigger's own id.
	 */
	@Override
	protected String getTriggerLink(Trigger trigger) {
		return new ScheduleResetStatus(trigger.getId()).getUrl();
	}
	

	/**
	 * A missing id ends in ConflictException through lookupSchedule, before any conversion runs.
	 */
	public Schedule getSchedule(long scheduleId) {
		return toSchedule(getScheduleWrapper(scheduleId));
	}
	
	public ScheduleCollection listSchedules() {
		try {
			ScheduleFilter filter = new ScheduleFilter();
			// Lists with a default filter, ordered by description.
			ScheduleOrder order = new ScheduleOrder(ScheduleOrder.OrderBy.description, false);
			
			List<TriggerWrapper> schedules = getServerFacade().findScheduleWrappers(getSessionToken(), filter, order);
			
			return toScheduleCollection(schedules);
		} catch (CloverSecurityException e) {
			throw new ResourceException("Could not list schedules", e);
		}
	}
	
	public void deleteSchedule(long id) {
		ScheduleReference scheduleRef = new ScheduleReference(id);
		// The same message is used for a facade error and for a security failure, so clients see
		// one text for either path.
		String message = "Cannot delete schedule #" + id + ".";
		try {
			// Looking the schedule up first means a missing id fails with ConflictException before
			// any delete is attempted.
			com.tordarel.server.persistent.Schedule schedule = findSchedule(id);
			if (getServerFacade().deleteSchedule(getSessionToken(), schedule).isError()) {
				throw new MessageException(message, scheduleRef);
			}
		} catch (CloverSecurityException e) {
			throw new ResourceException(message, scheduleRef, e);
		}
	}

	public Schedule setScheduleEnabled(long id, boolean enabled) {
		try {
			return toSchedule(getServerFacade().enableSchedule(getSessionToken(), id, enabled));
		} catch (CloverSecurityException e) {
			throw new ResourceException("Could not update schedule", e);
		} catch (NoSuchElementException e) {
			// Here a missing schedule arrives from the facade as NoSuchElementException and is
			// reported as ConflictException.
			throw new ConflictException("Schedule was not found", e);
		}
	}

	public Schedule resetScheduleStatus(long id) {
		try {
			TriggerWrapper wrapper = getServerFacade().resetScheduleHealthState(getSessionToken(), TriggerKey.createSchedule(id));
			// Unlike enableSchedule, the reset call reports a missing schedule by returning null
			// rather than throwing.
			if (wrapper == null) {
				throw new ConflictException("Schedule was not found");
			}
			return toSchedule(wrapper);
		} catch (CloverSecurityException e) {
			throw new ResourceException("Could not reset schedule status", e);
		}
	}
	
	public com.tordarel.server.persistent.Schedule findSchedule(long id) {
		return lookupSchedule(ServerFacade::findSchedule, id);
	}
	
	public TriggerWrapper getScheduleWrapper(long id) {
		return lookupSchedule(ServerFacadeInternal::findScheduleWrapper, id);
	}
	
	/**
	 * Shared lookup: resolve receives the facade, the session token and the id. A null value
	 * becomes ConflictException and CloverSecurityException becomes ResourceException, and both
	 * attach the schedule reference.
	 */
	private <T> T lookupSchedule(ScheduleLookup<T> resolve, long id) throws ResourceException, ConflictException {
		ScheduleReference scheduleRef = new ScheduleReference(id);
		
		try {
			T value = resolve.apply(getServerFacade(), getSessionToken(), id);
			if (value == null) {
				throw new ConflictException("Schedule was not found", scheduleRef);
			}
			return value;
		} catch (CloverSecurityException e) {
			throw new ResourceException("Could not read schedule", scheduleRef, e);
		}
	}
	
	/**
	 * Lets the two lookups pass facade method references; apply declares no checked exception, and
	 * ServerFacade::findSchedule fits the ServerFacadeInternal parameter.
	 */
	@FunctionalInterface
	private interface ScheduleLookup<T> {
		T apply(ServerFacadeInternal facade, String sessionToken, long id);
	}
	
	/**
	 * The reference's name comes from the trigger description, and its status is built from the
	 * optional result passed in.
	 */
	public MonitorableReference toMonitorableReference(com.tordarel.server.persistent.Schedule trigger, Optional<String> result) {
		MonitorableReference monitorableReference = new ScheduleReference(trigger.getId()).createMonitorableReference();
		monitorableReference.setName(trigger.getDescription());
		monitorableReference.setEnabled(trigger.isEnabled());
		monitorableReference.setAlertLevel(toMonitorableLevel(trigger.getAlertLevel()));
		monitorableReference.setStatus(buildStatus(trigger, result));
		monitorableReference.setAtExternalLinks(toExternalLinks(trigger));
		return monitorableReference;
	}

	/**
	 * Status uses the wrapper's error message, and triggerDescription takes the wrapper's name
	 * rather than the trigger's.
	 */
	public HealthCheckReference toHealthCheckReference(com.tordarel.server.persistent.Schedule trigger, TriggerWrapper wrapper) {
		HealthCheckReference monitorableReference = new ScheduleReference(trigger.getId()).createHealthCheckReference();
		monitorableReference.setName(trigger.getDescription());
		monitorableReference.setEnabled(trigger.isEnabled());
		monitorableReference.setStatus(buildStatus(trigger, wrapper.getErrorMessage()));
		monitorableReference.setAtExternalLinks(toExternalLinks(trigger));
		monitorableReference.setTriggerDescription(wrapper.getName());
		return monitorableReference;
	}

	public Schedule toSchedule(TriggerWrapper wrapper) {
		Trigger trigger = wrapper.getTrigger();
		Schedule schedule = new ScheduleReference(trigger.getId()).createSchedule();
		schedule.setName(trigger.getName());
		schedule.setEnabled(trigger.isEnabled());
		schedule.setAlertLevel(toMonitorableLevel(trigger.getAlertLevel()));
		schedule.setStatus(buildStatus(trigger, wrapper.getErrorMessage()));
		// The related sandbox is set only when the trigger has one; otherwise that field is left
		// unset.
		if (trigger.getSandboxOfTask().isPresent()) {
			schedule.setRelatedSandbox(getSandboxService().toReference(trigger.getSandboxOfTask().get()));
		}
		schedule.setTriggerDescription(wrapper.getName());
		schedule.setAtExternalLinks(toExternalLinks(trigger));
		return schedule;
	}
	
	/**
	 * Detail and history GUI links are both derived from the same trigger.
	 */
	private MonitorableExternalLinks toExternalLinks(Trigger trigger) {
		MonitorableExternalLinks links = new MonitorableExternalLinks();
		SchedulingUrlBuilder urlBuilder = new SchedulingUrlBuilder(trigger);
		links.setGuiSelf(urlBuilder.getDetailUrl());
		links.setGuiHistory(urlBuilder.getHistoryUrl());
		return links;
	}
	
	public ScheduleCollection toScheduleCollection(List<TriggerWrapper> wrappers) {
		ScheduleCollection collection = new ScheduleReference().createScheduleCollection();
		
		List<Schedule> schedules = new ArrayList<>();
		for (TriggerWrapper wrapper : wrappers) {
			schedules.add(toSchedule(wrapper));
		}
		
		collection.setMembers(schedules);
		// The total equals the number of converted members, so an empty input list gives an empty
		// collection with total 0.
		collection.setAtTotalItems(schedules.size());
		return collection;
	}
	
}
