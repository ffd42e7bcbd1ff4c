package com.tordarel.server.web.gui.setup;

import com.tordarel.commons.utils.StringUtils;
import com.tordarel.server.config.CommentedProperty;
import com.tordarel.server.config.ConfigurationCategoryType;
import com.tordarel.server.config.ConfigurationFileSource;
import com.tordarel.server.config.ServerConfiguration;
import com.tordarel.server.config.Status;
import com.tordarel.server.facade.api.exceptions.CloverServerException;
import com.tordarel.server.web.gui.BaseController;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response.MessageType;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Collections;

import javax.annotation.Resource;
import javax.faces.event.ActionEvent;
import javax.faces.event.ValueChangeEvent;

import org.apache.commons.io.FileUtils;
import org.primefaces.model.DefaultStreamedContent;
import org.primefaces.model.StreamedContent;

/**
 * Controller of the UI for configuration file manipulation.
 * 
 */
public class ConfigFileController extends BaseController implements SetupPage {

	private static final long serialVersionUID = 1L;
	
	static final String CONFIG_FILE_VIEW_PATH = "/WEB-INF/gui_includes/setup/pages/config_file_page.xml";
	
	private static final String MSG_COULD_NOT_READ_CONFIGURATION_FILE_KEY = "MSG_COULD_NOT_READ_CONFIGURATION_FILE";

	
	private transient ServerConfiguration configuration;
	
	private SetupController setupController;
    
    private String fileContent;
    
    private boolean unixLineEndings;
    
    private StreamedContent propertiesFile;

    // ------ GUI actions ------
    
    public void init() {
    	// Nothing is loaded when no config file source exists. fileContent then stays null.
    	if (configuration.getConfigFileSource() != null) {
    		String data = readConfigFile();
    		if (data != null) {
    			setFileContent(data);
    			// The line-ending style found in the file decides how saveFile converts the
    			// content back.
    			unixLineEndings = StringUtils.UNIX_LINE_ENDING.matcher(data).find();
    		}
    	}
    }
    
    /**
     * Reloads content of the configuration file and shows the result.
     * 
     * @return <code>null</code>
     */
    public String reloadFile() {
        String data = getConfigFileSource() != null ? readConfigFile() : null;
        if (data != null) {
            setFileContent(data);
            unixLineEndings = StringUtils.UNIX_LINE_ENDING.matcher(data).find();
        }
        // The pending mark is cleared even if the read failed and the old content was kept.
        setupController.clearCategoryPending(getType());
        return null;
    }
    
    /**
     * Updates file's status if it has been changed
     * 
     * @return <code>null</code>
     */
    public String updateStatus() {
    	setupController.reloadCategoryStatus(getType());
		// The file is reloaded only when the status is OK. Otherwise the edited content stays in
		// the text area. The map must hold an entry for this type.
		if (setupController.getCategoriesMap().get(getType()).getStatus().getStatusType() == Status.StatusType.OK) {
			// need to reload the file
			reloadFile();
		}
    	return null;
    }
    
    /**
     * Prepares the content of the configuration file for download by the client.
     * @param event
     */
    public void downloadFile(ActionEvent event) {
        if (getConfigFileSource() == null) {
        	messagesBean.addMessage(Message.createKeyMsg(MessageType.warn, "MSG_CONFIGURATION_FILE_MISSING"));
        	return;
        }
        try {
            propertiesFile = DefaultStreamedContent.builder()
            				.stream(() -> {
								try {
									return new FileInputStream(getConfigFileSource().getLocation());
								} catch (FileNotFoundException e) {
									throw new CloverServerException(e);
								}
							})
            				.contentType("text/x-properties")
            				.name(getConfigFileSource().getLocation().getName())
                            .build();
        } catch (Exception e) {
        	messagesBean.addMessage(e);
        }
    }
    
    /**
     * Saves the file content.
     * @return <code>null</code>
     */
    public String saveFile() {
    	// The text area content is converted back to the file's own line endings before it is
    	// stored.
    	String content = fileContent;
    	
    	// convert line endings
    	if (unixLineEndings) {
    		content = StringUtils.convertDosToUnix(fileContent);
    	} else {
    		content = StringUtils.convertUnixToDos(fileContent);
    	}
    	
    	// The whole file is sent as one "config.file" property.
    	if (setupController.updateCategory(getType(), Collections.singletonList(new CommentedProperty("config.file", content)))) {
    		// file isn't modified
    		setupController.clearCategoryPending(getType());
    	}
    		
    	return null;
    }
    
    /**
     * Listens in on the text area component and detects change events.
     * @param event
     */
    public void onValueChange(ValueChangeEvent event) {
    	// Only String values are compared. Old text from a DOS-style file is converted to Unix
    	// endings before the comparison, so changes in line endings alone do not mark the page
    	// pending.
    	if (event.getOldValue() instanceof String && event.getNewValue() instanceof String) {
    		String oldData = event.getOldValue().toString();
    		String newData = event.getNewValue().toString();
    		// normalize line endings of the old value before comparing
    		if (!this.unixLineEndings) {
    			oldData = StringUtils.convertDosToUnix(oldData);
    		}
    		if (!oldData.equals(newData)) {
    			setupController.markCategoryPending(getType());
    		}
    	}
    }
    
    @Override
    public void reloadSettings() {
        reloadFile();
    }
    
    // -----------------------

	/**
	 * Reads the content of the configuration file.
	 * 
	 * @return file data or <code>null</code> if an error occurs
	 */
	private String readConfigFile() {
		try {
			// ISO-8859-1 maps every byte to a character, so decoding never fails. On error the
			// message is shown and null returned, and callers keep the previous content.
			return FileUtils.readFileToString(configuration.getConfigFileSource().getLocation(), "ISO-8859-1");
		} catch (Exception e) {
			messagesBean.addMessage(Message.createKeyMsg(MessageType.error, MSG_COULD_NOT_READ_CONFIGURATION_FILE_KEY, e));
			return null;
		}
		
	}
	
	// --- Implementation of SetupPage ---
	
	/**
     * @see com.tordarel.server.web.gui.setup.SetupPage#getType()
     */
    @Override
	public ConfigurationCategoryType getType() {
		return ConfigurationCategoryType.CONFIG_FILE;
	}

    /**
     * @see com.tordarel.server.web.gui.setup.SetupPage#getViewPath()
     */
	@Override
	public String getViewPath() {
		return CONFIG_FILE_VIEW_PATH;
	}

	// ---

	/**
     * @return the configFileSource
     */
    public ConfigurationFileSource getConfigFileSource() {
        return configuration.getConfigFileSource();
    }

    /**
     * @return the fileContent
     */
    public String getFileContent() {
        return fileContent;
    }

    /**
     * @param fileContent the fileContent to set
     */
    public void setFileContent(String fileContent) {
        this.fileContent = fileContent;
    }
    
    /**
     * @return the propertiesFile
     */
    public StreamedContent getPropertiesFile() {
        return propertiesFile;
    }

    /**
     * @param propertiesFile the propertiesFile to set
     */
    public void setPropertiesFile(StreamedContent propertiesFile) {
        this.propertiesFile = propertiesFile;
    }
    
    @Resource
	public void setCloverConfiguration(ServerConfiguration confication) {
		this.configuration = confication;
	}
    
    @Resource
    public void setSetupController(SetupController setupController) {
		this.setupController = setupController;
	}

}
