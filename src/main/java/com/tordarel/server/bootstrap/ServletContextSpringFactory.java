/*
 * Builds the Spring application context for an embedded run from META-INF/applicationContext.xml,
 * giving its beans the servlet context and config passed to the constructor. initContext also
 * creates a child web context and publishes it as the servlet context's root web application
 * context. getContext returns the context stored by initContext and throws until initContext has
 * run.
 */
package com.tordarel.server.bootstrap;

import com.tordarel.server.PostInitThread;

import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.web.context.ServletConfigAware;
import org.springframework.web.context.ServletContextAware;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.GenericWebApplicationContext;
import org.springframework.web.context.support.ServletContextAwareProcessor;

public class ServletContextSpringFactory implements PostInitThread.ISpringContextFactory {
    
    protected ServletConfig servletConfig;
    protected ServletContext servletContext;
    protected ApplicationContext context;
    

    public ServletContextSpringFactory(ServletContext servletContext, ServletConfig servletConfig) {
        this.servletContext = servletContext;
        this.servletConfig = servletConfig;
    }

    @Override
    public ApplicationContext getContext() {
        // The context stays null until initContext assigns it.
        if (context == null) {
            throw new IllegalStateException("Context not initialized yet");
        }
        
        return context;
    }

    @Override
    public ApplicationContext initContext(List<String> addres) {
        // The ClassPathXmlApplicationContext constructor refreshes at once, and refresh calls
        // createBeanFactory, so the servlet hooks are in place before any XML bean is created.
        context = new ClassPathXmlApplicationContext("classpath:/META-INF/applicationContext.xml") {
            @Override
            protected DefaultListableBeanFactory createBeanFactory() {
                DefaultListableBeanFactory defaultListableBeanFactory = super.createBeanFactory();
                // Beans that implement ServletContextAware or ServletConfigAware get the servlet
                // context and config through this post-processor.
                defaultListableBeanFactory.addBeanPostProcessor(new ServletContextAwareProcessor(servletContext, servletConfig));
                // This lets beans refer to the servlet context by the bean name servletContext.
                defaultListableBeanFactory.registerSingleton("servletContext", servletContext);
                // Autowiring skips these aware setters, so only the post-processor above fills
                // them.
                defaultListableBeanFactory.ignoreDependencyInterface(ServletContextAware.class);
                defaultListableBeanFactory.ignoreDependencyInterface(ServletConfigAware.class);
                return defaultListableBeanFactory;
            }
        };
        // Servlets the server starts itself (the worker callbacks' exporters) take their beans from the
        // servlet context's root web application context, which a container's ContextLoader sets.
        GenericWebApplicationContext webContext = new GenericWebApplicationContext(servletContext);
        // With the main context as parent, bean lookups through the web context fall back to the
        // beans built above.
        webContext.setParent(context);
        webContext.refresh();
        // Each initContext call builds new contexts and replaces this attribute.
        servletContext.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, webContext);
        return context;
    }
}
