/*
 * Reads the JNDI namespace into a tree of JndiNode objects wrapped in a Response. fetchJndiTree
 * opens an InitialContext and may look up a starting context. It then calls loadBindings, which
 * adds a typed child node for each binding and descends into subcontexts, with getObjectNodeType
 * choosing each node's type. A type filter keeps only matching leaves and the contexts above them.
 * Failures become message keys in the Response rather than exceptions. fetchJndiObjectsList
 * flattens a filtered tree of java:comp/env into a list.
 */
package com.tordarel.server.worker.commons.jndi;

import static com.tordarel.server.worker.commons.utils.ReflectionUtils.instanceOf;

import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.worker.commons.facade.api.Response.MessageType;
import com.tordarel.server.worker.commons.facade.api.resp.JndiNode;
import com.tordarel.server.worker.commons.facade.api.resp.JndiNode.NodeType;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.jetel.util.string.UnicodeBlanks;

public class JndiHelper {

	public static final String BEAN_NAME = "jndiHelper";

	/**
	 * Message keys added to the Response: the first when the starting name is not a context, the
	 * second when loading throws.
	 */
	public static final String MSG_JNDI_STARTING_CONTEXT_NOT_CONTEXT = "MSG_JNDI_STARTING_CONTEXT_NOT_CONTEXT";
	public static final String MSG_JNDI_TREE_LOADING_ERROR = "MSG_JNDI_TREE_LOADING_ERROR";

	private static final Logger log = Logger.getLogger(JndiHelper.class);
	
	/**
	 * Loads the full java:comp/env tree filtered by type, then gathers the matching nodes at any
	 * depth. If loading fails, the bean is null and the list is empty.
	 */
	public List<JndiNode> fetchJndiObjectsList(NodeType type) {
		List<JndiNode> result = new ArrayList<JndiNode>();
		Response<JndiNode> tree = fetchJndiTree(new Properties(), "java:comp/env", false, type);
		
		if (tree.getBean() != null) {
			collectNodesOfType(tree.getBean(), type, result);
		}

		return result;
	}
	
	/**
	 * Descends into every CONTEXT child and adds each child of the asked type. When the type is
	 * CONTEXT, contexts are both added and descended into.
	 */
	private void collectNodesOfType(JndiNode nodeToProcess, NodeType type, List<JndiNode> target) {
		for (JndiNode child : nodeToProcess.getChildren()) {
			if (child.getType() == NodeType.CONTEXT) {
				collectNodesOfType(child, type, target);
			}
			if (child.getType() == type) {
				target.add(child);
			}
		}
	}

	public Response<JndiNode> fetchJndiTree(Properties jndiProperties, String startingContextName, boolean singleDepth) {
		return fetchJndiTree(jndiProperties, startingContextName, singleDepth, null);
	}

	/**
	 * A blank starting name lists the initial context itself under a root with the name "". If the
	 * starting name is not a context, the Response holds only an error message. The bean is set
	 * only when a starting context was found or the root got children, so an empty default tree
	 * leaves it null.
	 */
	public Response<JndiNode> fetchJndiTree(Properties jndiProperties, String startingContextName, boolean singleDepth, NodeType treeFilter) {

		Response<JndiNode> resp = new Response<JndiNode>();
		Context startingContext = null;
		Context ctx = null;
		try {
			// Closed in finally. The looked-up starting context is not closed separately.
			ctx = new InitialContext(jndiProperties);
			Object so = null;

			if (!UnicodeBlanks.isBlank(startingContextName)) {
				so = ctx.lookup(startingContextName);

				if (!(so instanceof Context)) {
					resp.addMessage(Message.createKeyMsg(MessageType.error, MSG_JNDI_STARTING_CONTEXT_NOT_CONTEXT));
					return resp;
				}

				startingContext = (Context) so;
			}
			JndiNode root = new JndiNode();
			root.setType(NodeType.CONTEXT);
			root.setName("");

			if (startingContext != null) {
				root.setName(startingContextName);
				root.setFullName(startingContextName);
			}

			// Full names are built as the context name plus "/" plus the binding name. For
			// example, starting at "java:comp/env" a binding "jdbc" gets the full name
			// "java:comp/env/jdbc", and with a null start it gets "/jdbc".
			loadBindings((startingContext != null ? startingContext : ctx), startingContextName!=null? startingContextName : "", root, !singleDepth, treeFilter);
			if (startingContext != null || root.hasChildren()) {
				resp.setBean(root);
			}
		} catch (Exception e) {
			resp.addMessage(Message.createKeyMsg(MessageType.error, MSG_JNDI_TREE_LOADING_ERROR, e));
		} finally {
			if (ctx != null) {
				try {
					ctx.close();
				} catch (NamingException e) {
					log.error("Could not close JNDI context", e);
				}
			}
		}
		return resp;
	}

	/**
	 * Context is checked before the resource types, so a bound subcontext is always CONTEXT. The
	 * resource checks go by class name through instanceOf. Null and unrecognized objects are NODE.
	 */
	public static NodeType getObjectNodeType(Object jndiObject) {
		if (jndiObject == null) {
			return NodeType.NODE;
		}
		if (jndiObject instanceof Context) {
			return NodeType.CONTEXT;
		}
		if (instanceOf(jndiObject, "javax.sql.DataSource") || instanceOf(jndiObject, "javax.sql.XADataSource")) {
			return NodeType.DATA_SOURCE;
		}
		if (jndiObject instanceof URL) {
			return NodeType.URL;
		}
		if (instanceOf(jndiObject, "javax.jms.ConnectionFactory") || instanceOf(jndiObject, "javax.jms.XAConnectionFactory")) {
			return NodeType.JMS_CONNECTION_FACTORY;
		}
		if (instanceOf(jndiObject, "javax.mail.Session")) {
			return NodeType.MAIL_SESSION;
		}
		if (instanceOf(jndiObject, "javax.jms.Queue")) {
			return NodeType.JMS_QUEUE;
		}
		if (instanceOf(jndiObject, "javax.jms.Topic")) {
			return NodeType.JMS_TOPIC;
		}
		if (instanceOf(jndiObject, "javax.resource.cci.ConnectionFactory")) {
			return NodeType.JCA_CONNECTION_FACTORY;
		}
		if (instanceOf(jndiObject, "javax.transaction.UserTransaction")) {
			return NodeType.JTA_TRANSACTION;
		}
		return NodeType.NODE;
	}

	protected void loadBindings(Context ctx, String contextName, JndiNode parent, boolean recurse, NodeType treeFilter)
			throws NamingException {
		// Lists with an empty name, so the bindings are those directly under ctx.
		NamingEnumeration<Binding> bindingEnum = ctx.listBindings("");

		while (bindingEnum.hasMoreElements()) {
			Object jndiObject = null;
			Binding binding;
			try {
				binding = bindingEnum.nextElement();
			} catch (Exception e) {
				// A binding that fails to load is skipped, and listing goes on with the rest.
				continue;
			}
			if (binding == null) {
				continue;
			}
			// Contexts pass the filter so that matching entries below them can be reached. A
			// context with no match is still kept as an empty node.
			if (treeFilter != null && getObjectNodeType(binding.getObject()) != treeFilter && getObjectNodeType(binding.getObject()) != NodeType.CONTEXT) {
				continue;
			}
			JndiNode child = new JndiNode();
			child.setName(binding.getName());
			child.setClassName(binding.getClassName());
			child.setType(getObjectNodeType(binding.getObject()));
			child.setFullName(contextName + "/" + binding.getName());
			parent.addChild(child);

			// recurse is false for a single-depth fetch. A failure inside a subcontext is logged,
			// and the children already added to its node are kept.
			if (recurse && binding.getObject() instanceof Context) {
				jndiObject = (Context) binding.getObject();
				try {
					loadBindings((Context) jndiObject, contextName + "/" + binding.getName(), child, recurse,
							treeFilter);
				} catch (Exception e) {
					log.warn("Error while fetching chilren of " + contextName, e);
				}
			}

		}
	}

}
