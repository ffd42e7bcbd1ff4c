// Stand-in for the ETL engine's graph analysis: base of graph providers: enabled components count; edges count unless they already
// buffer their records or join phases.
package org.jetel.graph.analyse;

import org.jetel.enums.EnabledEnum;
import org.jetel.graph.Edge;
import org.jetel.graph.EdgeTypeEnum;
import org.jetel.graph.Node;

public abstract class AbstractGraphProvider implements GraphProvider {

	@Override
	public boolean isAllowedComponent(Node node) {
		return node != null && node.getEnabled() != EnabledEnum.DISABLED && node.getEnabled() != EnabledEnum.NEVER_RUNNABLE;
	}

	private boolean isEdgeAllowed(Edge edge) {
		return edge != null && edge.getEdgeType() != EdgeTypeEnum.BUFFERED && edge.getEdgeType() != EdgeTypeEnum.PHASE_CONNECTION;
	}

	@Override
	public boolean isInputEdgeAllowed(Edge edge) {
		return isEdgeAllowed(edge) && isAllowedComponent(edge.getWriter());
	}

	@Override
	public boolean isOutputEdgeAllowed(Edge edge) {
		return isEdgeAllowed(edge) && isAllowedComponent(edge.getReader());
	}
}
