/*
 * Base for the admin GUI's JSF backing beans. It holds the injected facades, the message bean, the
 * request-scoped overview controller, the login controller and the message source, and gives
 * subclasses shared helpers built on them. Status, sandbox, worker and data-table helpers delegate
 * to the request-scoped controller. Message formatting reads the locale of the current JSF view
 * and resolves the text through the server facade. Session serialization is blocked in both
 * directions by the Externalizable methods. A nested StreamedContent serves downloads backed by a
 * temporary file.
 */
package com.tordarel.server.web.gui;

import com.tordarel.server.facade.api.ServerFacade;
import com.tordarel.server.facade.api.ServerFacadeInternal;
import com.tordarel.server.facade.api.resp.ClusterInternalStatus;
import com.tordarel.server.facade.api.resp.LocalInternalStatus;
import com.tordarel.server.resource.BrandingSupport;
import com.tordarel.server.security.SecureParamEncryptorManager;
import com.tordarel.server.utils.stream.TempFileInputStream;
import com.tordarel.server.web.gui.listener.ChangeListener;
import com.tordarel.server.web.gui.listener.ChangeListenerManager;
import com.tordarel.server.worker.WorkerStatus;
import com.tordarel.server.worker.commons.facade.api.Response;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Externalizable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.annotation.Resource;
import javax.faces.context.FacesContext;
import javax.faces.model.SelectItem;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.apache.log4j.Logger;
import org.primefaces.PrimeFaces;
import org.primefaces.model.DefaultStreamedContent;
import org.primefaces.model.StreamedContent;
import org.primefaces.util.SerializableSupplier;
import org.springframework.context.support.ResourceBundleMessageSource;

abstract public class AbstractBean implements Externalizable, HttpSessionBindingListener {
	
	private static final long serialVersionUID = 5495238826737267619L;
	
	protected static final Logger LOG = Logger.getLogger(AbstractBean.class);
	
	/**
	 * These keys are used in pairs by insertExecutionLinks: each plain key is passed as the first
	 * argument of MessagesBean.insertLinkToMessage and its WITH_LINK counterpart as the second.
	 */
	private static final String MSG_GRAPH_EXECUTED_KEY = "MSG_GRAPH_EXECUTED";
	private static final String MSG_GRAPH_EXECUTED_WITH_LINK_KEY = "MSG_GRAPH_EXECUTED_WITH_LINK";
	private static final String MSG_GRAPH_EXECUTION_START_FAILED_KEY = "MSG_GRAPH_EXECUTION_START_FAILED";
	private static final String MSG_GRAPH_EXECUTION_START_FAILED_WITH_LINK_KEY = "MSG_GRAPH_EXECUTION_START_FAILED_WITH_LINK";

	/**
	 * Navigation outcomes for action methods; clearDataTableSelection returns SUCCESS_OUTCOME.
	 */
	protected static final String SUCCESS_OUTCOME = "success";
	protected static final String ERROR_OUTCOME = "error";

	/** use this to specify the default page size */
	protected static final int DEFAULT_PAGE_SIZE = 25;
	
	transient protected MessagesBean messagesBean;
	transient protected ServerFacade serverFacade;
	transient protected ServerFacadeInternal serverFacadeInternal;
	transient protected AdminOverviewBean requestScopeController;
	/**
	 * This field has no setter in this class, so subclasses inject it; getSessionToken
	 * dereferences it without a null check.
	 */
	protected LoginController loginController;
	protected UsersController sectionController;
	protected ChangeListenerManager controllerEventProcessor;
	protected ResourceBundleMessageSource messageSource;

	protected ChangeListenerManager getControllerEventProcessor() {
		return controllerEventProcessor;
	}

	/**
	 * Returns null while no ChangeListenerManager has been set, so callers must null-check the
	 * result.
	 */
	protected ChangeListener getOperationHandler() {
		if (controllerEventProcessor != null) {
			return controllerEventProcessor.getBroadcaster();
		}
		return null;
	}

	@Resource
	public void setMessagesBean(MessagesBean messagesBean) {
		this.messagesBean = messagesBean;
	}

	@Resource(name = "serverFacade")
	public void setServerFacade(ServerFacade serverFacade) {
		this.serverFacade = serverFacade;
	}

	@Resource
	public void setRequestScopeController(AdminOverviewBean requestScopeController) {
		this.requestScopeController = requestScopeController;
	}

	@Resource(name = "resourceBundleMessageSource")
	public void setMessageSource(ResourceBundleMessageSource messageSource) {
		this.messageSource = messageSource;
	}

	public void setControllerEventProcessor(ChangeListenerManager controllerEventProcessor) {
		this.controllerEventProcessor = controllerEventProcessor;
	}
	
	/**
	 * This uses the same resource name as setServerFacade, so the one bean named serverFacade must
	 * implement both ServerFacade and ServerFacadeInternal.
	 */
	@Resource(name = "serverFacade")
	public void setServerFacadeInternal(ServerFacadeInternal serverFacadeInternal) {
		this.serverFacadeInternal = serverFacadeInternal;
	}

	/**
	 * Hook for the activation of the section.
	 * Override it to add custom activation logic.
	 */
	public void onSectionActivated() {
		// do nothing by default
	}

	/**
	 * Delegates to the request-scoped controller, which must already be injected or this throws
	 * NullPointerException.
	 */
	public LocalInternalStatus getLocalInternalStatus() {
		return requestScopeController.getLocalInternalStatus();
	}

	public ClusterInternalStatus getClusterInternalStatus() {
		return requestScopeController.getClusterInternalStatus();
	}

	public List<SelectItem> getSandboxesList() {
		return requestScopeController.getSandboxesList();
	}
	
	/**
	 * Insert links into the graph execution messages.
	 */
	protected void insertExecutionLinks() {
		messagesBean.insertLinkToMessage(MSG_GRAPH_EXECUTED_KEY, MSG_GRAPH_EXECUTED_WITH_LINK_KEY);
		messagesBean.insertLinkToMessage(MSG_GRAPH_EXECUTION_START_FAILED_KEY, MSG_GRAPH_EXECUTION_START_FAILED_WITH_LINK_KEY);
	}
	
	protected String getMessage2(final String msgKey) {
		// The null varargs array makes the message resolve with no arguments.
		return formatMessage(msgKey, (Object[])null);
	}

	protected String formatMessage(String msgKey, Object ... args) {
		// This needs an active JSF request, because outside one getCurrentInstance returns null
		// and the next line throws NullPointerException.
		final FacesContext facesContext = FacesContext.getCurrentInstance();
		final Locale locale = facesContext.getViewRoot().getLocale();
		return serverFacade.getTextMessageResolver().getMessage(msgKey, args, locale);
	}

	@Override
	public void valueBound(HttpSessionBindingEvent event) {
		// do nothing
	}

	@Override
	public void valueUnbound(HttpSessionBindingEvent event) {
		// do nothing
	}

	/**
	 * This method will throw exception to prevent deserialization if session is deserialized.
	 */
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// Throwing aborts the restore of any session that holds one of these beans. Otherwise the
		// bean would come back with its transient injected fields left null.
		throw new UnsupportedOperationException(
				"Deserialization of HTTP session objects is not supported by " + BrandingSupport.getServerProductName() + " - disable the session passivation/replication for this web application.");
	}

	/**
	 * This method will throw exception to prevent serialization if session is serialized.
	 */
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// Throwing aborts writing the session, so no field of the bean, transient or not, is ever
		// serialized.
		throw new UnsupportedOperationException(
				"Serialization of HTTP session objects is not supported by " + BrandingSupport.getServerProductName() + " - disable the session passivation/replication for this web application.");
	}
	
	//-------------------------------------------------------------------------
	
	public boolean isWorkerEnabled() {
		return requestScopeController.isWorkerEnabled();
	}
	
	public boolean isWorkerError() {
		// A disabled worker never counts as being in error, and the early return skips reading the
		// local status.
		if (!isWorkerEnabled()) {
			return false;
		}
		List<WorkerStatus> statuses = getLocalInternalStatus().getLocalNodeInfo().getWorkerStatus();
		for (WorkerStatus status : statuses) {
			return status.isInErrorState();
		}
		return false;
	}
	
	protected String getSessionToken() {
		// Fails with NullPointerException if a subclass has not injected loginController.
		return loginController.getSessionToken();
	}
	
	public void addCallbackParam(String key, Object value) {
		// Outside an Ajax request, or with no current PrimeFaces context, the parameter is dropped
		// silently instead of failing.
		if (PrimeFaces.current() != null && PrimeFaces.current().isAjaxRequest()) {
			PrimeFaces.current().ajax().addCallbackParam(key, value);
		}
	}

	protected String clearDataTableSelection() {
		// Passing null clears every selected row key. The request-scoped data table must exist, or
		// this throws NullPointerException.
		requestScopeController.getDataTable().setSelectedRowKeys(null);
		return SUCCESS_OUTCOME;
	}
	
	/**
	 * @return {@code true} if master password is set, {@code false} otherwise
	 */
	protected boolean isMasterPasswordSet() {
		// A failed response counts as not set, and so does an OK response whose bean is null or
		// false.
		Response<Boolean> r = encryptor.isMasterPasswordSet();
		return r.isOk() && Boolean.TRUE.equals(r.getBean());
	}

	@Resource(name = "secureParamEncryptor")
	public void setEncryptor(SecureParamEncryptorManager encryptor) {
		this.encryptor = encryptor;
	}
	/**
	 * Injected through the setter above; only isMasterPasswordSet reads it.
	 */
	private transient SecureParamEncryptorManager encryptor;
	
	//-------------------------------------------------------------------------

	/**
	 * Serializable {@link StreamedContent} backed by a temporary file.
	 */
	@SuppressFBWarnings("SE_INNER_CLASS")
	protected static class TempFileContent implements Serializable, StreamedContent {
		
		private static final long serialVersionUID = 1L;

		private final DefaultStreamedContent content;
		private final File tempFile;

		public TempFileContent(File tempFile, String contentType) {
			// The download name is the temp file's own name. The supplier opens a new
			// TempFileInputStream on each call to get rather than holding one open stream.
			content = DefaultStreamedContent.builder()
					.stream(new SerializableSupplier<InputStream>() {
						private static final long serialVersionUID = 1L;
						@Override
						public InputStream get() {
							try {
								return new TempFileInputStream(tempFile);
							} catch (FileNotFoundException e) {
								// Supplier.get cannot throw checked exceptions, so a missing file
								// surfaces as UncheckedIOException when the stream is requested.
								throw new UncheckedIOException(e);
							}
						}
					})
					.contentType(contentType)
					.name(tempFile.getName())
					.build();
			this.tempFile = tempFile;
		}

		public File getTempFile() {
			return tempFile;
		}

		@Override
		public String getName() {
			return content.getName();
		}

		@Override
		public Supplier<InputStream> getStream() {
			return content.getStream();
		}

		@Override
		public Consumer<OutputStream> getWriter() {
			return content.getWriter();
		}

		@Override
		public String getContentType() {
			return content.getContentType();
		}

		@Override
		public String getContentEncoding() {
			return content.getContentEncoding();
		}

		@Override
		public Integer getContentLength() {
			return content.getContentLength();
		}

	}

}
