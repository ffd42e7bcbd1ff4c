// Stand-in for the ETL engine's thread-bound context of the engine: which graph and component the current thread works
// for, and named parameters registered for it. Contexts nest; unregister restores the previous.
package org.jetel.graph;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

public final class ContextProvider {

	/** One registered context; handed back to unregister. */
	public static final class Context {
		private final TransformationGraph graph;
		private final Node node;
		private final Map<String, Object> parameters = new HashMap<>();

		private Context(TransformationGraph graph, Node node, Map<String, Object> inherited) {
			this.graph = graph;
			this.node = node;
			if (inherited != null) {
				parameters.putAll(inherited);
			}
		}

		public TransformationGraph getGraph() {
			return graph;
		}

		public Node getNode() {
			return node;
		}
	}

	private static final ThreadLocal<Deque<Context>> CONTEXTS = ThreadLocal.withInitial(ArrayDeque::new);

	private ContextProvider() {
	}

	private static Context current() {
		return CONTEXTS.get().peek();
	}

	public static Context registerGraph(TransformationGraph graph) {
		Context previous = current();
		Context context = new Context(graph, null, previous == null ? null : previous.parameters);
		CONTEXTS.get().push(context);
		return context;
	}

	public static Context registerNode(Node node) {
		Context previous = current();
		Context context = new Context(node == null ? null : node.getGraph(), node, previous == null ? null : previous.parameters);
		CONTEXTS.get().push(context);
		return context;
	}

	/** Sets a named parameter in the current context, creating an empty context if there is none. */
	public static void registerParameter(String name, Object value) {
		Context context = current();
		if (context == null) {
			context = new Context(null, null, null);
			CONTEXTS.get().push(context);
		}
		context.parameters.put(name, value);
	}

	public static Object getContextParameter(String name) {
		Context context = current();
		return context == null ? null : context.parameters.get(name);
	}

	/** Removes the given context and every context registered after it. */
	public static void unregister(Context context) {
		Deque<Context> stack = CONTEXTS.get();
		if (context == null || !stack.contains(context)) {
			return;
		}
		while (!stack.isEmpty()) {
			if (stack.pop() == context) {
				break;
			}
		}
		if (stack.isEmpty()) {
			CONTEXTS.remove();
		}
	}

	public static void unregisterAll() {
		CONTEXTS.remove();
	}

	public static boolean hasContext() {
		Context context = current();
		return context != null && (context.graph != null || context.node != null);
	}

	public static TransformationGraph getGraph() {
		Context context = current();
		return context == null ? null : context.graph;
	}

	public static Node getNode() {
		Context context = current();
		return context == null ? null : context.node;
	}
}
