// Stand-in for the ETL engine's factory of components by type. SUBGRAPH gives a subgraph component; every other type a
// generic component. The first constructor argument is the component id; a DataRecordTransform
// among the arguments becomes the component's transformation and other text arguments are kept
// as attributes "arg1", "arg2", ... in their order. The component types the engine knows are those its loaded plugins
// describe (<ETLComponent type> of their "component" extensions).
package org.jetel.component;

import org.jetel.graph.Node;
import org.jetel.graph.SubgraphComponent;
import org.jetel.graph.TransformationGraph;
import org.jetel.plugin.Extension;
import org.jetel.plugin.Plugins;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class ComponentFactory {

	private ComponentFactory() {
	}

	public static Node createComponent(TransformationGraph graph, String componentType, Object[] arguments, Class<?>[] argumentTypes) {
		if (arguments == null || arguments.length == 0 || !(arguments[0] instanceof String)) {
			throw new IllegalArgumentException("Component of type " + componentType + " needs its id as the first argument");
		}
		if (argumentTypes != null && argumentTypes.length != arguments.length) {
			throw new IllegalArgumentException("Component of type " + componentType + ": " + arguments.length + " arguments but "
					+ argumentTypes.length + " argument types");
		}
		String id = (String) arguments[0];
		Node node;
		if (SubgraphComponent.COMPONENT_TYPE.equalsIgnoreCase(componentType)) {
			node = new SubgraphComponent(id);
		} else {
			// Every type but SUBGRAPH becomes a GenericComponent here; the engine instead
			// instantiates the class its plugin registers for the type.
			GenericComponent component = new GenericComponent(id, componentType);
			for (int i = 1; i < arguments.length; i++) {
				if (arguments[i] instanceof DataRecordTransform) {
					component.setTransform((DataRecordTransform) arguments[i]);
				} else if (arguments[i] != null) {
					component.getAttributes().setProperty("arg" + i, String.valueOf(arguments[i]));
				}
			}
			node = component;
		}
		node.setGraph(graph);
		return node;
	}

	/** True when a loaded plugin describes the component type. */
	public static boolean isComponentTypeKnown(String componentType) {
		for (Extension extension : Plugins.getExtensions("component")) {
			NodeList descriptions = extension.getXMLDefinition().getElementsByTagName("ETLComponent");
			for (int i = 0; i < descriptions.getLength(); i++) {
				if (((Element) descriptions.item(i)).getAttribute("type").equalsIgnoreCase(componentType)) {
					return true;
				}
			}
		}
		return false;
	}
}
