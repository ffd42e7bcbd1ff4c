/*
 * Backs a settings form for editing one health trigger of type T: its alert level, its health
 * configuration and the monitors it watches. actionDetail stores two copies of the trigger and of
 * its health configuration. The "ToModify" pair is what the form edits. The "ToDetail" pair stays
 * untouched, so actionDiscardChanges can restore it. actionApply copies the edited state back onto
 * the trigger and hands it to the subclass's saveTrigger. Subclasses supply the failure-detection
 * choices, the save itself and a hook run after a successful save.
 */
package com.tordarel.server.web.gui;

import com.tordarel.server.dao.PersistenceService;
import com.tordarel.server.mail.SendMail;
import com.tordarel.server.mail.SendMail.EmailField;
import com.tordarel.server.mail.SendMailProvider;
import com.tordarel.server.persistent.Dashboard;
import com.tordarel.server.persistent.HealthConfiguration;
import com.tordarel.server.persistent.Monitor;
import com.tordarel.server.persistent.Trigger;
import com.tordarel.server.persistent.Trigger.AlertLevel;
import com.tordarel.server.resource.BrandingSupport;
import com.tordarel.server.web.gui.setup.SmtpController;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.worker.commons.facade.api.Response.MessageType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Resource;
import javax.faces.model.SelectItem;
import javax.faces.model.SelectItemGroup;
import javax.mail.MessagingException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections4.map.HashedMap;
import org.apache.log4j.Logger;

public abstract class AbstractHealthTriggerController<T extends Trigger> extends AbstractBean {

	private static final Logger LOG = Logger.getLogger(AbstractHealthTriggerController.class);

	/** Constants for message keys */
	protected static final String MAIL_NOT_CONFIGURED_MSG = "MSG_MAIL_NOT_CONFIGURED_SMTP";
	protected static final String ENTER_TEST_MAIL_RECIPIENT_MSG = "MSG_ENTER_TEST_MAIL_RECIPIENT";
	protected static final String HEALTH_SUCCESS_MSG = "MSG_HEALTH_SUCCESS";
	protected static final String ALERT_LEVEL_FAILED_MSG = "MSG_ALERT_LEVEL_FAILED";
	protected static final String ALERT_LEVEL_TYPE_PREFIX = "ALERT_LEVEL_TYPE_PREFIX_";
	/** Mapping between alert levels and severity icon classes */
	private static final Map<AlertLevel, String> ALERT_LEVEL_ICONS = new HashedMap<>();

	/**
	 * Message keys, not display text: getFailureRatioTimeUnit passes each one through
	 * formatMessage.
	 */
	private static final String TIME_UNIT_SECONDS = "seconds";
	private static final String TIME_UNIT_MINUTES = "minutes";
	private static final String TIME_UNIT_HOURS = "hours";
	/** List of all available monitors */
	private List<SelectItem> monitors;
	/** List of selected monitors from the UI */
	private List<Monitor> selectedMonitors;
	/** Health configuration being edited in the UI */
	protected HealthConfiguration healthConfigurationToModify;
	/** Health configuration of the loaded trigger (for discarding changes) */
	protected HealthConfiguration healthConfigurationToDetail;
	/** SMTP setup */
	protected SmtpController smtpController;
	/** Mail sender */
	protected SendMailProvider sendMailProvider;

	private List<SelectItem> alertLevelList;

	/**
	 * Working copy bound to the form. The alert level accessors read and write it directly, so
	 * they need actionDetail to have run first.
	 */
	protected T triggerToModify;

	/**
	 * Untouched snapshot of the loaded trigger, used only to restore triggerToModify on discard.
	 */
	private T triggerToDetail;

	private PersistenceService persistenceService;

	static {
		ALERT_LEVEL_ICONS.put(AlertLevel.CRITICAL, "icon-delete-circle fa-w-16 alert-color--CRITICAL");
		ALERT_LEVEL_ICONS.put(AlertLevel.HIGH, "fa fa-arrow-circle-up fa-w-10 alert-color--HIGH");
		ALERT_LEVEL_ICONS.put(AlertLevel.MEDIUM, "icon-subtract-circle fa-w-10 alert-color--MEDIUM");
		ALERT_LEVEL_ICONS.put(AlertLevel.LOW, "fa fa-arrow-circle-down fa-w-10 alert-color--LOW");
		ALERT_LEVEL_ICONS.put(AlertLevel.VERY_LOW, "icon-circle fa-w-10 alert-color--VERY_LOW");
	}

	protected abstract List<SelectItem> getFailureDetectionStrategy();

	protected abstract Response<T> saveTrigger(T trigger);

	protected abstract void onTriggerSaved();

	/**
	 * Load the trigger configuration into the UI.
	 */
	public void actionDetail(T trigger) {
		// Two separate copies are made, so that edits to triggerToModify never leak into the
		// snapshot that discard restores from.
		triggerToDetail = copyTrigger(trigger);
		triggerToModify = copyTrigger(trigger);
		// Monitors are read from the passed trigger and copied into a fresh list, so form
		// selections do not change the trigger's own set.
		loadSelectedMonitors(trigger.getMonitors());
		// Load trigger configuration and set displayed data
		healthConfigurationToDetail = trigger.getHealthConfiguration().createCopy();
		healthConfigurationToModify = healthConfigurationToDetail.createCopy();
	}

	/**
	 * Called if the user discards the current changes. It loads the stored trigger configuration into the UI again.
	 */
	public void actionDiscardChanges() {
		try {
			healthConfigurationToModify = healthConfigurationToDetail.createCopy();
			triggerToModify = copyTrigger(triggerToDetail);
			loadSelectedMonitors(triggerToDetail.getMonitors());
		} catch (Exception e) {
			messagesBean.addMessage(e);
		}
	}

	public String actionApply() {
		try {
			// The edited configuration object itself is attached, not a copy; actionDetail below
			// replaces both configuration fields after a save that returns a bean.
			triggerToModify.setHealthConfiguration(healthConfigurationToModify);
			// Monitors are rewritten only when the selection differs as a multiset (same elements
			// with the same counts), so an unchanged selection leaves the trigger's set untouched.
			if (!CollectionUtils.isEqualCollection(triggerToModify.getMonitors(), selectedMonitors)) {
				triggerToModify.getMonitors().clear();
				triggerToModify.getMonitors().addAll(selectedMonitors);
			}
			Response<T> response = saveTrigger(triggerToModify);
			// Whenever the save returns a bean, even on failure, the form reloads from it, so both
			// copies reflect what the server returned.
			if (response.getBean() != null) {
				actionDetail(response.getBean());
			}
			if (response.isOk()) {
				messagesBean.addMessage(Message.createKeyMsg(MessageType.info, HEALTH_SUCCESS_MSG));
				onTriggerSaved();
				// Reports the save as successful even without SMTP, but adds a warning, because
				// alerts cannot be mailed until SMTP is configured.
				if (!this.smtpController.isConfigureSmtp()) {
					messagesBean.addMessage(Message.createKeyMsg(MessageType.warn, MAIL_NOT_CONFIGURED_MSG));
				}
				// The returned strings serve as JSF navigation outcomes.
				return "success";
			} else {
				messagesBean.addMessages(response);
				return "error";
			}
		} catch (Exception e) {
			messagesBean.addMessage(e);
			return "error";
		}
	}

	/**
	 * Gets list of time units for failure ratio in the UI
	 *
	 * @return List of time units.
	 */
	public List<SelectItem> getFailureRatioTimeUnit() {
		List<SelectItem> timeUnits = new ArrayList<>();
		timeUnits.add(new SelectItem(TimeUnit.SECONDS, formatMessage(TIME_UNIT_SECONDS)));
		timeUnits.add(new SelectItem(TimeUnit.MINUTES, formatMessage(TIME_UNIT_MINUTES)));
		timeUnits.add(new SelectItem(TimeUnit.HOURS, formatMessage(TIME_UNIT_HOURS)));
		return timeUnits;
	}

	public void loadSelectedMonitors(Set<Monitor> monitors) {
		selectedMonitors = new ArrayList<>(monitors);
	}

	/**
	 * Gets list of all monitors.
	 *
	 * @return List of monitors.
	 */
	public List<SelectItem> getMonitors() {
		// Rebuilt from the server on every call, with one group per dashboard holding that
		// dashboard's monitors. If loading fails partway, the error is logged and the groups built
		// so far are returned.
		SelectItemGroup selectItemGroup;
		monitors = new ArrayList<SelectItem>();
		try {
			List<Dashboard> dashboards = serverFacadeInternal.findDashboards(loginController.getSessionToken());
			for (Dashboard dashboard : dashboards) {
				selectItemGroup = new SelectItemGroup(dashboard.getName());
				selectItemGroup.setSelectItems(dashboard.getMonitors().stream()
						.map(m -> new SelectItem(m, m.getName()))
						.toArray(SelectItem[]::new));
				monitors.add(selectItemGroup);
			}
		} catch (Exception e) {
			LOG.error("Unable to load monitors", e);
		}
		return monitors;
	}

	public void setMonitors(List<SelectItem> monitors) {
		this.monitors = monitors;
	}

	public List<Monitor> getSelectedMonitors() {
		return selectedMonitors;
	}

	public void setSelectedMonitors(List<Monitor> selectedMonitors) {
		this.selectedMonitors = selectedMonitors;
	}

	/**
	 * Turns the unit's enum name into a lowercase singular word by dropping its last character:
	 * SECONDS becomes "second", MINUTES "minute", HOURS "hour". Returns null when the
	 * configuration or its unit is null.
	 */
	public static String getDsHealthListenerToDetailRatioTimeUnit(HealthConfiguration healthConfiguration) {
		String result = null;
		if (healthConfiguration != null && healthConfiguration.getFailureRatioIntervalUnit() != null) {
			String timeUnit = healthConfiguration.getFailureRatioIntervalUnit().name();
			result = timeUnit.substring(0, timeUnit.length() - 1).toLowerCase();

		}
		return result;
	}

	public HealthConfiguration getHealthConfigurationToModify() {
		return healthConfigurationToModify;
	}

	public HealthConfiguration getHealthConfigurationToDetail() {
		return healthConfigurationToDetail;
	}

	/**
	 * Built once and cached. Each label key is ALERT_LEVEL_TYPE_PREFIX_ followed by the level's
	 * toString(), localized through formatMessage.
	 */
	public List<SelectItem> getAlertLevelList() {
		if (this.alertLevelList == null) {
			alertLevelList = Stream.of(AlertLevel.values()).map(m -> new SelectItem(m, formatMessage(ALERT_LEVEL_TYPE_PREFIX + m))).collect(Collectors.toList());
		}

		return alertLevelList;
	}

	/**
	 * Return the value of the alert level class, which is used to define the color of the severity icon
	 *
	 * @param level
	 *            AlertLevel
	 * @return String
	 */
	public String getAlertLevelClass(AlertLevel level) {
		// Returns null for a level that has no entry in the map, including null.
		return ALERT_LEVEL_ICONS.get(level);
	}

	public AlertLevel getAlertLevel() {
		return triggerToModify.getAlertLevel();
	}

	public void setAlertLevel(AlertLevel level) {
		triggerToModify.setAlertLevel(level);
	}

	/**
	 * Looked up lazily on first use and then cached in the field.
	 */
	protected PersistenceService getPersistenceService() {
		if (persistenceService == null) {
			persistenceService = GuiUtils.getPersistenceService();
		}
		return persistenceService;
	}

	/**
	 * The subject is the short product name followed by mailSubject. The sender address comes from
	 * the provider, based on the user's mail and the recipient.
	 */
	protected Response<?> sendTestMail(String emailAddress, String userMail, String mailSubject, String mailMessage) throws MessagingException {
		SendMail sendMail = sendMailProvider.createSendMail();
		Response response;

		Map<EmailField, String> emailData = new HashMap<>();
		emailData.put(EmailField.SENDER, sendMailProvider.getEmailSender(userMail, emailAddress));
		emailData.put(EmailField.RECIPIENT, emailAddress);
		emailData.put(EmailField.SUBJECT, BrandingSupport.getShortProductName() + mailSubject);
		emailData.put(EmailField.MESSAGE, mailMessage);

		// A send failure is logged and rethrown to the caller. The finally block disposes the
		// sender whether sending succeeded or threw.
		try {
			response = sendMail.send(emailData);
		} catch (Exception e) {
			LOG.error("Cannot send email", e);
			throw e;
		} finally {
			if (sendMail != null) {
				sendMail.dispose();
			}
		}
		return response;
	}

	private T copyTrigger(T trigger) {
		return (T) trigger.createCopy();
	}

	/**
	 * The three setters below are injection points for collaborators. sendTestMail needs
	 * sendMailProvider, and actionApply needs smtpController.
	 */
	@Resource
	public void setLoginController(LoginController loginController) {
		this.loginController = loginController;
	}

	@Resource
	public void setSendMailProvider(SendMailProvider sendMailProvider) {
		this.sendMailProvider = sendMailProvider;
	}

	@Resource
	public void setSmtpController(SmtpController setupController) {
		this.smtpController = setupController;
	}
}
