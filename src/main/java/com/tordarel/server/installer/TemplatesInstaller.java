/*
 * On every start, makes sure the email and JMS message templates listed in the key sets exist in
 * the database. Each key is a prefix for a group of installer properties, and stored templates are
 * matched by name against the key's ".name" value. Missing email templates are created and
 * existing ones are refilled from the properties, but they are written back only when something
 * changed. JMS templates are only created when they are missing. Bodies are read as UTF-8 from
 * servlet context resources.
 */
package com.tordarel.server.installer;

import com.tordarel.server.persistent.EmailTemplate;
import com.tordarel.server.persistent.JmsMessageTemplate;
import com.tordarel.server.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class TemplatesInstaller extends AbstractInstaller {

    private static Logger log = Logger.getLogger(TemplatesInstaller.class);
    
    
	@Override
	public String getName() {
		return "TemplatesInstaller";
	}
    
    /**
     * Templates are checked on every start.
     */
    @Override
	public boolean isInstallationNeccessary() {
        return true;
    }

    @Override
	protected void doInstall() {
        // Indexed by stored name; if two stored templates share a name, the later one in the list
        // wins.
        List<EmailTemplate> emailPatterns = persistenceService.getEmailPatterns();
        Map<String, EmailTemplate> emailPatternsMap = new HashMap<String, EmailTemplate>();
        for (EmailTemplate emailTemplate : emailPatterns) {
            emailPatternsMap.put(emailTemplate.getName(), emailTemplate);
        }
        
        for (String key : emailTemplateKeys) {
            String templateName = getTemplateName(key);
            // For example, the key "installer.emailTemplate.taskFailed" is matched under the value
            // of the property "installer.emailTemplate.taskFailed.name".
            if (!emailPatternsMap.containsKey(templateName)) {
            	createEmailTemplate(key);
            } else {
            	updateEmailTemplate(key, emailPatternsMap.get(templateName));
            }
        }
        
        List<JmsMessageTemplate> jmsMessagePatterns = persistenceService.getJmsMessagePatterns();
        Map<String, JmsMessageTemplate> jmsMessagePatternsMap = new HashMap<String, JmsMessageTemplate>();
        for (JmsMessageTemplate jmsMessageTemplate : jmsMessagePatterns) {
        	jmsMessagePatternsMap.put(jmsMessageTemplate.getName(), jmsMessageTemplate);
        }
        
        // Existing JMS templates are never changed here; only missing names are created.
        for (String key : jmsTemplateKeys) {
            String templateName = getTemplateName(key);
            if (!jmsMessagePatternsMap.containsKey(templateName)) {
            	createJmsTemplate(key);
            }
        }
    }

    /**
     * The copy is taken before refilling so isIdentic can compare the old and new state; an
     * unchanged template causes no database write.
     */
    private void updateEmailTemplate(String key, EmailTemplate emailTemplate) {
    	EmailTemplate clone = emailTemplate.createCopy();
		fillEmailTemplate(key, emailTemplate);
		if (!clone.isIdentic(emailTemplate)) {
			persistenceService.updateEmailTemplate(emailTemplate);
		}
	}

	/**
	 * Every field, the name included, is overwritten from the properties, and text content is
	 * cleared so only the HTML body remains. If the HTML file cannot be read, the error is logged
	 * and the HTML is not set, so an existing template keeps its previous HTML.
	 */
	private void fillEmailTemplate(String key, EmailTemplate emailTemplate) {
		String name = installerProperties.getProperty(key + ".name");
        emailTemplate.setName(name);
        emailTemplate.setTo(installerProperties.getProperty(key + ".to"));
        emailTemplate.setSender(installerProperties.getProperty(key + ".sender"));
        emailTemplate.setCc(installerProperties.getProperty(key + ".cc"));
        emailTemplate.setBcc(installerProperties.getProperty(key + ".bc"));
        emailTemplate.setSubject(installerProperties.getProperty(key + ".subject"));
        emailTemplate.setTextContent(null);

        try {
            InputStream is = servletContext.getResourceAsStream(installerProperties.getProperty(key + ".htmlContentFileUtf8"));
            emailTemplate.setHtmlContent(Utils.getStringFromStream(is, StandardCharsets.UTF_8, 0L));
        } catch (IOException e) {
            log.error("cannot load email pattern; using empty values", e);
        }
	}
	
    private String getTemplateName(String key) {
        return installerProperties.getProperty(key + ".name");
    }


	private void createEmailTemplate(String key) {
		EmailTemplate emailTemplate = new EmailTemplate();
		fillEmailTemplate(key, emailTemplate);
		// Filled exactly as on update, then flagged as a pattern before being stored.
		emailTemplate.setPattern(true);
		persistenceService.createEmailTemplate(emailTemplate);
	}

	/**
	 * A JMS template gets only a name and a UTF-8 text body from the ".textContentFileUtf8"
	 * resource; a read failure is logged and the template is still stored without text.
	 */
	private void createJmsTemplate(String key) {
		JmsMessageTemplate jmsMessageTemplate = new JmsMessageTemplate();
        String name = installerProperties.getProperty(key + ".name");
        jmsMessageTemplate.setName(name);
        try {
            InputStream is = servletContext.getResourceAsStream(installerProperties.getProperty(key + ".textContentFileUtf8"));
            jmsMessageTemplate.setTextContent(Utils.getStringFromStream(is, StandardCharsets.UTF_8, 0L));
        } catch (IOException e) {
            log.error("cannot load JMS message pattern; using empty values", e);
        }
		jmsMessageTemplate.setPattern(true);
		persistenceService.createJmsTemplate(jmsMessageTemplate);
	}
    
	/**
	 * HashSet iteration order is unspecified, so templates are checked and created in no fixed
	 * order.
	 */
	private static Set<String> emailTemplateKeys;
    static {
    	emailTemplateKeys = new HashSet<>();
    	emailTemplateKeys.add("installer.emailTemplate");
    	emailTemplateKeys.add("installer.emailTemplate.taskFailed");
    	emailTemplateKeys.add("installer.emailTemplate.userLockoutNotification");
    	emailTemplateKeys.add("installer.emailTemplate.dataServiceNotificationFailure");
    	emailTemplateKeys.add("installer.emailTemplate.dataServiceNotificationSingleFailure");
    	emailTemplateKeys.add("installer.emailTemplate.dataServiceNotificationWorking");
    	emailTemplateKeys.add("installer.emailTemplate.scheduleListenerNotificationFailure");
    	emailTemplateKeys.add("installer.emailTemplate.scheduleListenerNotificationSingleFailure");
    	emailTemplateKeys.add("installer.emailTemplate.scheduleListenerNotificationWorking");
    	emailTemplateKeys.add("installer.emailTemplate.userWelcomeEmail");
    	emailTemplateKeys.add("installer.emailTemplate.passwordChangeIsRequiredNotification");
    	emailTemplateKeys.add("installer.emailTemplate.passwordChangedNotification");
    }
    
    private static Set<String> jmsTemplateKeys;
    static {
    	jmsTemplateKeys = new HashSet<>();
    	jmsTemplateKeys.add("installer.jmsTemplate");
    	jmsTemplateKeys.add("installer.jmsXMLTemplate");
    	jmsTemplateKeys.add("installer.jmsTemplate.taskFailed");
    	jmsTemplateKeys.add("installer.jmsXMLTemplate.taskFailed");
    }

	
}
