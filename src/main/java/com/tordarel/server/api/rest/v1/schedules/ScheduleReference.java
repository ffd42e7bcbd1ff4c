/*
 * Builds the REST representations of schedules under the schedules path. Each constructor places a
 * reference below ROOT: at the whole collection, at one schedule id, or under a parent reference.
 * The create methods stamp a new generated model object with this reference's URL and a type name.
 * createSchedule also attaches enable and disable action links built from this same reference,
 * while createScheduleCollection uses the URL prefix. As a ReferenceProvider it hands out the
 * monitorable form.
 */
package com.tordarel.server.api.rest.v1.schedules;

import com.tordarel.server.api.common.rest.ReferenceProvider;
import com.tordarel.server.api.common.rest.ResourceReference;
import com.tordarel.server.api.rest.generated.v1.model.HealthCheckReference;
import com.tordarel.server.api.rest.generated.v1.model.MonitorableLinks;
import com.tordarel.server.api.rest.generated.v1.model.MonitorableReference;
import com.tordarel.server.api.rest.generated.v1.model.Reference;
import com.tordarel.server.api.rest.generated.v1.model.Schedule;
import com.tordarel.server.api.rest.generated.v1.model.ScheduleCollection;
import com.tordarel.server.api.rest.v1.monitorables.actions.DisableAction;
import com.tordarel.server.api.rest.v1.monitorables.actions.EnableAction;

public class ScheduleReference extends ResourceReference implements ReferenceProvider {
	private static final long serialVersionUID = 1L;
	public static final String SCHEDULES_PATH = "/schedules";
	/**
	 * Type strings are the simple class names of the generated models, so renaming those classes
	 * changes the type text clients receive.
	 */
	public static final String SCHEDULE_TYPE = Schedule.class.getSimpleName();
	public static final String SCHEDULE_COLLECTION_TYPE = ScheduleCollection.class.getSimpleName();

	public ScheduleReference() {
		super(ROOT, SCHEDULES_PATH);
	}
	
	public ScheduleReference(long id) {
		super(ROOT, SCHEDULES_PATH, id);
	}
	
	public ScheduleReference(Reference parent) {
		super(ROOT, SCHEDULES_PATH, parent);
	}
	
	public Schedule createSchedule() {
		Schedule schedule = new Schedule();
		schedule.setAtSelf(getUrl());
		schedule.setAtType(SCHEDULE_TYPE);
		
		MonitorableLinks links = new MonitorableLinks();
		// Both action links are built from this reference, so they follow whichever id or parent
		// it was constructed with.
		links.enable(new EnableAction(this).getUrl());
		links.disable(new DisableAction(this).getUrl());
		schedule.setAtLinks(links);
		return schedule;
	}
	
	public MonitorableReference createMonitorableReference() {
		MonitorableReference reference = new MonitorableReference();
		reference.setAtSelf(getUrl());
		reference.setAtType(SCHEDULE_TYPE);
		return reference;
	}

	public HealthCheckReference createHealthCheckReference() {
		HealthCheckReference reference = new HealthCheckReference();
		reference.setAtSelf(getUrl());
		reference.setAtType(SCHEDULE_TYPE);
		return reference;
	}

	public ScheduleCollection createScheduleCollection() {
		ScheduleCollection collection = new ScheduleCollection();
		// Uses getUrlPrefix rather than getUrl, unlike the single-item factories above.
		collection.setAtSelf(getUrlPrefix());
		collection.setAtType(SCHEDULE_COLLECTION_TYPE);
		return collection;
	}

	@Override
	public Reference getReference() {
		// Providers receive the plain monitorable form, without the enable and disable action
		// links that createSchedule adds.
		return createMonitorableReference();
	}
}
