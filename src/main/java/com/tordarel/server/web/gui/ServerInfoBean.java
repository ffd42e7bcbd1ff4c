/*
 * Exposes server-wide facts to the web GUI: flags from configuration properties, the instance
 * label and colour, the server time zone and current time in several formats, and license,
 * Wrangler and Data Manager figures from injected services. The boolean flags are parsed from
 * configuration strings on every call, so a missing value or any value other than "true" (ignoring
 * case) reads as false. The label, colour and time formatter are computed on first use and then
 * kept in the bean.
 */
package com.tordarel.server.web.gui;

import com.tordarel.server.config.CategoryStatus;
import com.tordarel.server.config.ConfigurationCategoryType;
import com.tordarel.server.datamanager.DataSetManager;
import com.tordarel.server.license.ServerLicenseManager;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.wrangler.WranglerService;

import java.text.SimpleDateFormat;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.annotation.Resource;
import javax.faces.context.FacesContext;

import org.jetel.util.string.UnicodeBlanks;

public class ServerInfoBean extends BaseController {
	
	private static final long serialVersionUID = -7657359125791705078L;

	private static final String DATETIME_FORMAT_KEY = "datetime_format_no_seconds_with_timezone";

	private static final String INSTANCE_COLOR_KEY = "webGui.instance.color";
	
	private static final String INSTANCE_LABEL_KEY = "webGui.instance.label";
	
	private transient ServerLicenseManager license;
	
	private transient WranglerService wranglerManager;

	private transient DataSetManager dataManager;

	private transient DateTimeFormatter timeFormatter;
	
	private String instanceLabel;
	private String instanceColor;

	/**
	 * Only these four names are accepted as the instance colour; any other configured value
	 * becomes an empty string.
	 */
	private static final List<String> VALID_INSTANCE_COLORS = Collections.unmodifiableList(Arrays.asList("green", "yellow", "blue", "red"));
	
	public ServerInfoBean() {
		super();
	}
	
	/**
	 * Returns current license details.
	 * 
	 * @return current license details
	 */
	public ServerLicenseManager getLi() {
		return license;
	}
	
	public boolean isDisplayLicenseHeader() {
		String val = (String) serverFacade.getConfigProperties().get("license.display_header");
		
		return Boolean.parseBoolean(val);
	}
	
	public boolean isInDevelopment() {
		String val = serverFacade.getConfigProperties().get("clover.inDevelopment");
		return Boolean.parseBoolean(val);
	}
	
	public boolean isServerSwitchModeEnabled() {
		String val = serverFacade.getConfigProperties().get("gui.section.execution.serverSwitchMode.enabled");
		return Boolean.parseBoolean(val);
	}
	
	public boolean isRuntimeModeEnabled() {
		String val = serverFacade.getConfigProperties().get("runtime.embedded.enabled");
		return Boolean.parseBoolean(val);
	}
	
	public boolean isInExecutionView() {
		return "/gui/executions.xml".equals(FacesContext.getCurrentInstance().getViewRoot().getViewId());
	}
	
	/**
	 * True only for a commercial license whose DATABASE configuration category carries an
	 * MSG_DB_NOT_CONFIGURED message. The search stops at the first DATABASE category found.
	 */
	public boolean isCommercialLicenseWithEmbeddedDatabase() {
		if (getLi().isCommercial()) {
			for (CategoryStatus category : requestScopeController.getConfigurationStatus()) {
				if (category.getCategoryType() == ConfigurationCategoryType.DATABASE) {
					// found database category status -> look for DB_NOT_CONFIGURED message
					for (Message message : category.getMessages()) {
						if (message.getMessageKey().equals("MSG_DB_NOT_CONFIGURED")) {
							return true;
						}
					}
					break;
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns the color of the current server instance, configured in TordaRel configuration.
	 * 
	 * @return the color
	 */
	public String getInstanceColor() {
		// The empty string also marks the colour as resolved, so configuration is read only once.
		// For example, "purple" logs a warning and yields "" from then on.
		if (instanceColor == null) {
			final String colorCodeFromConfig = serverFacade.getConfigProperties().get(INSTANCE_COLOR_KEY);
			if (colorCodeFromConfig == null) {
				instanceColor = "";
			} else if (!VALID_INSTANCE_COLORS.contains(colorCodeFromConfig)) {
				LOG.warn("Invalid value '" + colorCodeFromConfig + "' set for property: '" + INSTANCE_COLOR_KEY + "'");
				instanceColor = "";
			} else {
				instanceColor = colorCodeFromConfig;
			}
		}
		return instanceColor;
	}
	
	/**
	 * Returns the label of the current server instance, configured in TordaRel configuration.
	 * 
	 * @return the label
	 */
	public String getInstanceLabel() {
		// As with the colour, a missing label is cached as "" so configuration is not read again.
		if (instanceLabel == null) {
			instanceLabel = serverFacade.getConfigProperties().get(INSTANCE_LABEL_KEY);
			if (instanceLabel == null) {
				instanceLabel = "";
			}
		}
		return instanceLabel;
	}
	
	/**
	 * Takes current instance label (see getInstanceLabel()) and returns its first letter.
	 * It can be empty.
	 */
	public String getInstanceLabelInitial() {
		String label = getInstanceLabel();
		// A blank label gives ""; otherwise the result is its first UTF-16 character.
		return UnicodeBlanks.isBlank(label) ? "" : label.substring(0, 1);
	}
	
	public String getTimezoneCode() {
		// Formats only the short zone name of the server's default time zone in the viewer's
		// locale.
		SimpleDateFormat dateFormat = new SimpleDateFormat("z", FacesContext.getCurrentInstance().getViewRoot().getLocale());
		dateFormat.setTimeZone(TimeZone.getDefault());
		return dateFormat.format(new Date());
	}
	
	public String getTimezone() {
		return TimeZone.getDefault().getID();
	}
	
	public String getTimezoneName() {
		return TimeZone.getDefault().getDisplayName();
	}
	
	public long getCurrentServerTime() {
		return System.currentTimeMillis();
	}

	public Date getCurrentServerTimeDate() {
		return new Date(System.currentTimeMillis());
	}

	public String getCurrentServerTimeAndTimezoneOffset() {
		final TimeZone timeZone = TimeZone.getDefault();
		final long currentTime = System.currentTimeMillis();
		// Joins the epoch milliseconds and the zone's offset in milliseconds at that moment; a
		// zone two hours ahead of UTC gives "<millis>|7200000".
		return currentTime + "|" + timeZone.getOffset(currentTime);
	}
	
	public String getCurrentFormatedServerTime() {
		ZonedDateTime now = ZonedDateTime.now();
		if (timeFormatter == null) {
			try {
				// Each "z" in the message pattern is replaced by "XXX" so the zone prints as an
				// offset such as +02:00. If resolving or parsing fails, "" is returned and the
				// formatter stays null, so the next call tries again.
				String pattern = serverFacade.getTextMessageResolver().getMessage(DATETIME_FORMAT_KEY, null, null);
				pattern = pattern.replaceAll("z", "XXX"); // replace zone names with offsets
				timeFormatter = DateTimeFormatter.ofPattern(pattern);
			} catch (Exception e) {
				return "";
			}
		}
		return now.format(timeFormatter);
	}
	
	public String getSecuredParamReplacement() {
		return "*****";
	}
	
	public boolean isSimpleHttpApiEnabled() {
		String val = serverFacade.getConfigProperties().get("http.api.enabled");
		
		return Boolean.parseBoolean(val);
	}

	/**
	 * Returns number of Wrangler users for current server.
	 * 
	 * @return number of Wrangler users for current server
	 */
	public int getWranglerUsers() {
		return wranglerManager.getWorkspaceCount();
	}

	/**
	 * Returns number of Data Manager users for current server.
	 *
	 * @return number of Data Manager users for current server
	 */
	public int getDataManagerUsers() {
		return dataManager.getRecordLimit();
	}


	@Resource
	public void setLoginController(LoginController loginController) {
		this.loginController = loginController;
	}
	
	@Resource
	public void setLi(ServerLicenseManager license) {
		this.license = license;
	}
	
	@Resource
	public void setWranglerManager(WranglerService wranglerManager) { this.wranglerManager = wranglerManager; }

	@Resource
	public void setDataSetManager(DataSetManager dataManager) { this.dataManager = dataManager; }

}
