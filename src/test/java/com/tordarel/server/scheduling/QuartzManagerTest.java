/*
 * Builds Quartz triggers from schedules with QuartzManager.createTriggerInstance and reads their
 * fire times directly, with no scheduler running. Every schedule starts at START. fireAfter first
 * lets the trigger compute its first fire time, then asks for the next fire time after a given
 * instant. The cases cover a periodic schedule with an end, a weekday cron expression and an
 * invalid cron expression.
 */
package com.tordarel.server.scheduling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tordarel.server.persistent.Schedule;

import java.text.ParseException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.quartz.CronTrigger;
import org.quartz.Trigger;
import org.quartz.spi.OperableTrigger;

/**
 * How a schedule becomes its Quartz trigger, periodic with an interval or cron,
 * which fire times follow from it, and the refusal of an invalid cron expression.
 */
public class QuartzManagerTest {

	/**
	 * A Monday, so the weekday cron case moves on to the next weekday.
	 */
	private static final Date START = date(2030, 1, 7, 10, 0);

	/**
	 * The month is 1-based, as in LocalDateTime, and the fields are read in the system default
	 * zone.
	 */
	private static Date date(int year, int month, int day, int hour, int minute) {
		return Date.from(LocalDateTime.of(year, month, day, hour, minute).atZone(ZoneId.systemDefault()).toInstant());
	}

	private static Schedule schedule(long id) {
		Schedule s = new Schedule();
		s.setId(id);
		s.setStartTime(START);
		return s;
	}

	/**
	 * With no scheduler involved, the trigger must compute its first fire time before
	 * getFireTimeAfter can answer; the null calendar excludes no times.
	 */
	private static Date fireAfter(Trigger trigger, Date after) {
		((OperableTrigger) trigger).computeFirstFireTime(null);
		return trigger.getFireTimeAfter(after);
	}

	@Test
	public void periodicScheduleRepeatsEveryIntervalUntilItsEnd() throws ParseException {
		Schedule s = schedule(5);
		s.setIntervalPeriodicity(true);
		s.setInterval(15);
		s.setIntervalUnit(TimeUnit.MINUTES);
		s.setEndTime(date(2030, 1, 7, 11, 0));

		Trigger trigger = new QuartzManager().createTriggerInstance(s, false);

		assertEquals("trigger_5", trigger.getKey().getName());
		assertEquals(5L, trigger.getJobDataMap().get("scheduleId"));
		// An interval of 15 minutes from 10:00 gives 10:15 as the first fire after the start. With
		// the end at 11:00 there is no fire after 11:00, so the result is null.
		assertEquals(date(2030, 1, 7, 10, 15), fireAfter(trigger, START));
		assertEquals(null, fireAfter(trigger, date(2030, 1, 7, 11, 0)));
	}

	@Test
	public void cronScheduleFiresAtTheExpressionTimesAndSkipsMissedOnes() throws ParseException {
		Schedule s = schedule(6);
		s.setCronExpression("0 30 8 ? * MON-FRI");

		Trigger trigger = new QuartzManager().createTriggerInstance(s, false);

		// Monday 7 Jan 2030 after 10:00 -> Tuesday 8:30; Friday evening -> Monday 8:30
		assertEquals(date(2030, 1, 8, 8, 30), fireAfter(trigger, START));
		assertEquals(date(2030, 1, 14, 8, 30), fireAfter(trigger, date(2030, 1, 11, 18, 0)));
		// Missed fire times are dropped, not run late.
		assertEquals(CronTrigger.MISFIRE_INSTRUCTION_DO_NOTHING, trigger.getMisfireInstruction());
	}

	@Test
	public void invalidCronExpressionIsRefused() {
		Schedule s = schedule(7);
		// Minute 61 is outside 0 to 59, so parsing fails with a ParseException that carries a
		// message.
		s.setCronExpression("0 61 * * * ?");
		try {
			new QuartzManager().createTriggerInstance(s, false);
			fail("an invalid cron expression must not give a trigger");
		} catch (ParseException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().length() > 0);
		}
	}

}
