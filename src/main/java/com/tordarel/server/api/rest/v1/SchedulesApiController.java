/*
 * Maps schedule requests onto ScheduleResource to list, fetch, enable, disable, reset the status
 * of and delete schedules by id. Each method passes the id through unchanged; reads and state
 * changes answer 200 OK with the schedule the service returns, and deletion answers 204 with no
 * body. The service is injected through setScheduleService and is null until then.
 */
package com.tordarel.server.api.rest.v1;

import com.tordarel.server.api.rest.generated.v1.SchedulesApi;
import com.tordarel.server.api.rest.generated.v1.model.Schedule;
import com.tordarel.server.api.rest.generated.v1.model.ScheduleCollection;
import com.tordarel.server.api.rest.v1.schedules.ScheduleResource;

import javax.annotation.Resource;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("${openapi.cloverDX.base-path:/}")
public class SchedulesApiController implements SchedulesApi {

	private ScheduleResource scheduleService;

	@Override
	public ResponseEntity<ScheduleCollection> getAllSchedules() {
		ScheduleCollection result = scheduleService.listSchedules();
		return new ResponseEntity<>(result, HttpStatus.OK);
	}
		
	@Override
	public ResponseEntity<Schedule> getSchedule(@PathVariable("scheduleId") Long scheduleId) {
		Schedule result = scheduleService.getSchedule(scheduleId);
		return new ResponseEntity<>(result, HttpStatus.OK);
	}

	@Override
	public ResponseEntity<Schedule> enableSchedule(Long scheduleId) {
		// Enable and disable go through one service method, setScheduleEnabled, and differ only in
		// the boolean passed.
		Schedule result = scheduleService.setScheduleEnabled(scheduleId, true);
		return new ResponseEntity<>(result, HttpStatus.OK);
	}

	@Override
	public ResponseEntity<Schedule> disableSchedule(Long scheduleId) {
		Schedule result = scheduleService.setScheduleEnabled(scheduleId, false);
		return new ResponseEntity<>(result, HttpStatus.OK);
	}
	
	@Override
	public ResponseEntity<Schedule> resetScheduleStatus(@PathVariable("scheduleId") Long scheduleId) {
		Schedule result = scheduleService.resetScheduleStatus(scheduleId);
		return new ResponseEntity<>(result, HttpStatus.OK);
	}

	@Override
	public ResponseEntity<Void> deleteSchedule(Long scheduleId) {
		scheduleService.deleteSchedule(scheduleId);
		// Nothing is returned from deleteSchedule, so the 204 only means the call did not throw.
		return new ResponseEntity<>(HttpStatus.NO_CONTENT);
	}
	
	@Resource
	public void setScheduleService(ScheduleResource scheduleService) {
		this.scheduleService = scheduleService;
	}
	
}
