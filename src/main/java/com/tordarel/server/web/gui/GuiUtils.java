package com.tordarel.server.web.gui;

import com.tordarel.server.cache.Cache;
import com.tordarel.server.dao.PersistenceService;

import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.text.Collator;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.el.ELContext;
import javax.faces.component.UIComponent;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.faces.convert.ConverterException;
import javax.faces.event.PhaseId;
import javax.faces.event.ValueChangeEvent;
import javax.faces.model.SelectItem;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.xml.transform.Templates;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.primefaces.component.tabview.Tab;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Static helpers of the JSF GUI. Converters and other objects that JSF creates itself reach the
 * server's beans through them.
 */
public final class GuiUtils {

	private static final String CACHE_BEAN = "cache";
	private static final String PERSISTENCE_SERVICE_BEAN = "persistenceService";

	private GuiUtils() {
	}

	// ---------------------------------------------------------------- beans

	/**
	 * @return the bean of the given EL name (a Spring bean resolved by the EL resolver) in the
	 *         current JSF request
	 */
	public static Object getJsfBean(String name) {
		return getJsfBean(name, FacesContext.getCurrentInstance());
	}

	/**
	 * @return the bean of the given EL name; without a faces context the bean is taken from the
	 *         Spring web application context
	 */
	public static Object getJsfBean(String name, FacesContext facesContext) {
		if (facesContext != null) {
			ELContext elContext = facesContext.getELContext();
			return facesContext.getApplication().getELResolver().getValue(elContext, null, name);
		}
		// Without a faces context there is no servlet context to ask, so the context that Spring's
		// ContextLoader registered for the current thread's class loader is used.
		WebApplicationContext context = getWebApplicationContext(null);
		// containsBean is checked first, so an unknown name gives null instead of a
		// NoSuchBeanDefinitionException.
		return context != null && context.containsBean(name) ? context.getBean(name) : null;
	}

	public static Cache getCache() {
		return (Cache) getSpringBean(CACHE_BEAN);
	}

	public static PersistenceService getPersistenceService() {
		return (PersistenceService) getSpringBean(PERSISTENCE_SERVICE_BEAN);
	}

	/**
	 * Prefers the Spring context, where an unknown name throws. The EL lookup is used only when no
	 * Spring context is found.
	 */
	private static Object getSpringBean(String name) {
		WebApplicationContext context = getWebApplicationContext(FacesContext.getCurrentInstance());
		if (context != null) {
			return context.getBean(name);
		}
		return getJsfBean(name);
	}

	private static WebApplicationContext getWebApplicationContext(FacesContext facesContext) {
		ServletContext servletContext = facesContext != null
				? (ServletContext) facesContext.getExternalContext().getContext() : null;
		if (servletContext != null) {
			return WebApplicationContextUtils.getWebApplicationContext(servletContext);
		}
		return org.springframework.web.context.ContextLoader.getCurrentWebApplicationContext();
	}

	// ---------------------------------------------------------------- request

	public static HttpServletRequest getRequest() {
		return getRequest(FacesContext.getCurrentInstance());
	}

	public static HttpServletRequest getRequest(FacesContext facesContext) {
		return facesContext != null ? (HttpServletRequest) facesContext.getExternalContext().getRequest() : null;
	}

	/**
	 * @return the request parameter of the current JSF request, or null
	 */
	public static String getRequestParameter(String name) {
		FacesContext facesContext = FacesContext.getCurrentInstance();
		if (facesContext == null) {
			return null;
		}
		return facesContext.getExternalContext().getRequestParameterMap().get(name);
	}

	public static ServletContext getServletContext() {
		FacesContext facesContext = FacesContext.getCurrentInstance();
		if (facesContext == null) {
			return null;
		}
		ExternalContext externalContext = facesContext.getExternalContext();
		return (ServletContext) externalContext.getContext();
	}

	/**
	 * @return true if the current JSF request is in the render response phase
	 */
	public static boolean isRenderResponse() {
		FacesContext facesContext = FacesContext.getCurrentInstance();
		return facesContext != null && facesContext.getCurrentPhaseId() == PhaseId.RENDER_RESPONSE;
	}

	// ---------------------------------------------------------------- values

	/**
	 * Parses the id a converter gets from the view.
	 * 
	 * @throws ConverterException if the value is not a number
	 */
	public static long getNumericId(String value) {
		try {
			// trim accepts " 42 " as 42; null, "" and non-numbers all become a ConverterException.
			return Long.parseLong(value.trim());
		} catch (NumberFormatException | NullPointerException e) {
			throw new ConverterException("Invalid id: " + value, e);
		}
	}

	/**
	 * @return true if the event carries a value different from the old one
	 */
	public static boolean isActualChange(ValueChangeEvent event) {
		return event != null && isActualChange(event.getOldValue(), event.getNewValue());
	}

	/**
	 * Empty strings count as null, so a change from null to "" is no change.
	 */
	public static boolean isActualChange(Object oldValue, Object newValue) {
		return !Objects.equals(emptyToNull(oldValue), emptyToNull(newValue));
	}

	private static Object emptyToNull(Object value) {
		// Only the empty string counts as null; a blank " " is still a value.
		return (value instanceof String && ((String) value).isEmpty()) ? null : value;
	}

	// ---------------------------------------------------------------- tabs

	/**
	 * @return index of the tab with the given id among the tabs of the tab view, or -1 if there
	 *         is no such tab
	 */
	public static int getTabIndexByTabId(UIComponent tabView, String tabId) {
		if (tabView == null || tabId == null) {
			return -1;
		}
		int index = 0;
		// Only Tab children are counted, so with children [Tab a, Panel, Tab b] the id "b" gives
		// 1.
		for (UIComponent child : tabView.getChildren()) {
			if (child instanceof Tab) {
				if (tabId.equals(child.getId())) {
					return index;
				}
				index++;
			}
		}
		return -1;
	}

	/**
	 * Same as {@link #getTabIndexByTabId(UIComponent, String)}, but gives the first tab (0) when
	 * the tab is not found.
	 */
	public static int getTabIndexByTabIdSafe(UIComponent tabView, String tabId) {
		return Math.max(getTabIndexByTabId(tabView, tabId), 0);
	}

	// ---------------------------------------------------------------- select items

	/**
	 * @return select items of the charsets, the value and the label being the charset name
	 */
	public static List<SelectItem> getCharsetItems(List<Charset> charsets) {
		List<SelectItem> items = new ArrayList<>(charsets.size());
		for (Charset charset : charsets) {
			items.add(new SelectItem(charset.name(), charset.displayName()));
		}
		return items;
	}

	/**
	 * Sorts the items by their labels, as people expect in the locale of the request.
	 */
	public static void sortItemsByLabel(List<SelectItem> items) {
		FacesContext facesContext = FacesContext.getCurrentInstance();
		Collator collator = facesContext != null && facesContext.getViewRoot() != null
				? Collator.getInstance(facesContext.getViewRoot().getLocale()) : Collator.getInstance();
		// String.valueOf makes a null label sort as the text "null" instead of throwing. Without a
		// view root, the default locale's collator is used.
		items.sort((a, b) -> collator.compare(String.valueOf(a.getLabel()), String.valueOf(b.getLabel())));
	}

	// ---------------------------------------------------------------- XSL

	/**
	 * Transforms a job file (graph, metadata) into HTML with the XSL stylesheet of the web
	 * application at the given path.
	 */
	public static String transformGraphFile(InputStream graphFile, String xslPath) throws TransformerException {
		ServletContext servletContext = getServletContext();
		// Outside a JSF request, and when the path has no resource, the call fails with the same
		// TransformerException.
		InputStream xsl = servletContext != null ? servletContext.getResourceAsStream(xslPath) : null;
		if (xsl == null) {
			throw new TransformerException("Stylesheet not found: " + xslPath);
		}
		try {
			// The stylesheet is compiled on every call. graphFile is only read here; the caller
			// keeps and closes it.
			TransformerFactory factory = TransformerFactory.newInstance();
			Templates templates = factory.newTemplates(new StreamSource(xsl));
			StringWriter writer = new StringWriter();
			templates.newTransformer().transform(new StreamSource(graphFile), new StreamResult(writer));
			return writer.toString();
		} finally {
			// Runs whether or not the transformation threw, so close is always called on the
			// stylesheet stream.
			try {
				xsl.close();
			} catch (java.io.IOException e) {
				// closing a resource of the web application does not fail in a way worth reporting
			}
		}
	}

}
