package com.tordarel.server.web.gui.el;

import javax.annotation.Nullable;
import javax.el.ELContext;
import javax.el.ELException;
import javax.el.PropertyNotWritableException;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.web.context.ConfigurableWebApplicationContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.jsf.FacesContextUtils;
import org.springframework.web.jsf.el.SpringBeanFacesELResolver;

/**
 * Resolves top-level EL names to Spring beans. A session-scoped bean is reported as resolved but
 * yields null when no usable session exists, so it is not created then.
 */
public final class SpringBeanELResolver extends SpringBeanFacesELResolver {

	private enum BeanStatus {
		OK,
		UNKNOWN,
		UNREACHABLE
	}

	@Override
	public Object getValue(ELContext context, Object base, Object property) throws ELException {
		if (base != null) {
			// We are only interested in base == null here.
			// Returning null means that either the variable doesn't exist or that the resolved is unable to resolve this case.
			return null;
		}

		ConfigurableWebApplicationContext wac = findWebContext(context);
		if (wac == null) {
			return null;
		}

		// The property must be non-null here.
		String beanName = property.toString();
		BeanStatus beanStatus = resolveBeanStatus(wac, beanName);
		if (beanStatus != BeanStatus.UNKNOWN) {
			// If the bean is known, mark the property as resolved even when it is unreachable.
			// If the bean is unknown, propertyResolved is left unset so that
			// other ELResolvers may handle the case.
			context.setPropertyResolved(true);
		}
		// The bean is fetched only for OK, so an unreachable session bean is never instantiated.
		return beanStatus == BeanStatus.OK ? wac.getBean(beanName) : null;
	}

	@Override
	public Class<?> getType(ELContext context, Object base, Object property) throws ELException {
		if (base != null) {
			// We are only interested in base == null here...
			return null;
		}

		ConfigurableWebApplicationContext wac = findWebContext(context);
		if (wac == null) {
			return null;
		}

		String beanName = property.toString();
		BeanStatus beanStatus = resolveBeanStatus(wac, beanName);
		if (beanStatus != BeanStatus.UNKNOWN) {
			context.setPropertyResolved(true);
		}
		return (beanStatus == BeanStatus.OK ? wac.getType(beanName) : null);
	}

	@Override
	public void setValue(ELContext context, Object base, Object property, Object value) throws ELException {
		if (base != null) {
			// We are only interested in base == null here...
			return;
		}

		ConfigurableWebApplicationContext wac = findWebContext(context);
		if (wac == null) {
			return;
		}

		String beanName = property.toString();
		// The property is claimed only for reachable beans. Assigning the very same instance
		// passes, and any other value throws.
		if (resolveBeanStatus(wac, beanName) == BeanStatus.OK) {
			// Beans in a BeanFactory are not writable...
			if (wac.getBean(beanName) != value) {
				throw new PropertyNotWritableException("Variable '" + beanName + "' is a Spring bean and as such is not writable");
			}
			context.setPropertyResolved(true);
		}
	}

	@Override
	public boolean isReadOnly(ELContext context, Object base, Object property) throws ELException {
		if (base != null) {
			// We are only interested in base == null here...
			return false;
		}

		ConfigurableWebApplicationContext wac = findWebContext(context);
		if (wac == null) {
			return false;
		}

		// Beans in a BeanFactory are not writable...
		return wac.containsBean(property.toString());
	}

	@Nullable
	protected ConfigurableWebApplicationContext findWebContext(ELContext context) {
		// The ELContext argument is not used; the context comes from the current FacesContext. The
		// result is null when no web context is registered.
		return (ConfigurableWebApplicationContext) FacesContextUtils.getWebApplicationContext(FacesContext.getCurrentInstance());
	}

	@Override
	@Nullable
	protected WebApplicationContext getWebApplicationContext(ELContext context) {
		return findWebContext(context);
	}

	/**
	 * Looks the name up directly, then through its aliases. If several aliases have definitions,
	 * the last one found wins. UNKNOWN means no definition at all.
	 */
	private BeanStatus resolveBeanStatus(ConfigurableWebApplicationContext wac, String beanName) {
		ConfigurableListableBeanFactory beanFactory = wac.getBeanFactory();
		BeanDefinition beanDefinition;

		if (beanFactory.containsBeanDefinition(beanName)) {
			beanDefinition = beanFactory.getBeanDefinition(beanName);
		} else {
			beanDefinition = null;
			for (String alias : beanFactory.getAliases(beanName)) {
				if (beanFactory.containsBeanDefinition(alias)) {
					beanDefinition = beanFactory.getBeanDefinition(alias);
				}
			}
		}

		if (beanDefinition == null) {
			return BeanStatus.UNKNOWN;
		}

		// Only the "session" scope is checked; request and other scopes always count as OK.
		if ("session".equals(beanDefinition.getScope()) && isSessionUnavailable()) {
			return BeanStatus.UNREACHABLE;
		}

		return BeanStatus.OK;
	}

	/**
	 * True when the existing session has been invalidated, because isNew throws then. Also true
	 * when there is no session and the response is already committed, since getSession(false)
	 * never creates one.
	 */
	private boolean isSessionUnavailable() {
		ExternalContext externalContext = FacesContext.getCurrentInstance().getExternalContext();
		Object sessionObj = externalContext.getSession(false);

		if (sessionObj instanceof HttpSession) {
			HttpSession session = (HttpSession) sessionObj;
			try {
				session.isNew();
			} catch (IllegalStateException e) {
				return true;
			}
		} else {
			sessionObj = externalContext.getResponse();
			if (sessionObj instanceof HttpServletResponse) {
				HttpServletResponse response = (HttpServletResponse) sessionObj;
				return response.isCommitted();
			}
		}

		// Can't reliably detect session availability when response is not a HttpServletResponse
		// => no invalidation attempt was detected => session should be available
		return false;
	}

}
