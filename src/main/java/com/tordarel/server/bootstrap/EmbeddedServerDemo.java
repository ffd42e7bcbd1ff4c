/*
 * Starts the server application outside a servlet container, using an embedded servlet context and
 * config, then uses the server facade as a client. A background PostInitThread builds the Spring
 * context while main polls until that thread ends. Main then logs in, starts a graph job
 * asynchronously and queries its status. It lists the run records whose parent is that job, then
 * the sandboxes, logging each response.
 */
package com.tordarel.server.bootstrap;

import com.tordarel.server.PostInitThread;
import com.tordarel.server.PreContextInitInitializer;
import com.tordarel.server.init.InitializationLogger;
import com.tordarel.server.facade.api.ServerFacade;
import com.tordarel.server.facade.api.commands.GraphExecutionCommand;
import com.tordarel.server.facade.api.listing.RunRecordFilter;
import com.tordarel.server.persistent.RunRecord;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.util.List;

import org.apache.log4j.Logger;
import org.jetel.graph.Result;

public class EmbeddedServerDemo {
    
    private static Logger log = Logger.getLogger(EmbeddedServerDemo.class);
    
    public static void main(String[] args) {
        
        try {
            // Both of these run before any servlet or Spring object is created.
            new PreContextInitInitializer().initJobEventTypes();
            InitializationLogger.init();
            
            EmbeddedServletContext servletContext = new EmbeddedServletContext();
            EmbeddedServletConfig servletConfig = new EmbeddedServletConfig(servletContext);
            
            PostInitThread.ISpringContextFactory contextFactory = new ServletContextSpringFactory(servletContext, servletConfig);
            
            PostInitThread postInitThread = new PostInitThread(servletContext, contextFactory);
            
            postInitThread.start();
            
            // The context is read only after the thread ends.
            // ServletContextSpringFactory.getContext throws IllegalStateException while its
            // context is still null.
            while (postInitThread.isAlive()) {
                Thread.sleep(200);
            }
            
            log.info("JEE app initialization done");
            
            ServerFacade serverFacade = (ServerFacade)contextFactory.getContext().getBean("serverFacade");
            String ssid = serverFacade.login("clover", "clover", "*").getBean();
            // The returned RunRecord carries the run id that the status query and the child-record
            // filter below both use.
            Response<RunRecord> response = serverFacade.executeJobAsync(ssid, new GraphExecutionCommand("standaloneApp", null, "Examples", "graph/SubgraphsSimplifyingGraph.grf"));
            log.info(response);
            
            Response<RunRecord> currentStatus = serverFacade.getExecutionCurrentStatus(ssid, response.getBean().getId(), Result.FINISHED_OK, false, 60000L);
            log.info(currentStatus);

            RunRecordFilter filter = new RunRecordFilter();
            filter.setParentRunId(response.getBean().getId());
            List<RunRecord> records = serverFacade.findRunRecords(ssid, filter, null, 0, -1);
            log.info(records);
            
            List<?> sandboxes = serverFacade.getSandboxesList(ssid);
            log.info(sandboxes);

        } catch (Exception e) {
            // Any failure, including an interruption of the sleep loop, is logged here and main
            // then returns.
            log.error("app", e);
        }
    }
    
}
