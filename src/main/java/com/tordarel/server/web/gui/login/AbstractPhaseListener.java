package com.tordarel.server.web.gui.login;

import javax.faces.event.PhaseEvent;
import javax.faces.event.PhaseId;
import javax.faces.event.PhaseListener;

/**
 * Base of the GUI's phase listeners. Both callbacks do nothing here, so a listener overrides only
 * the one it needs; {@link #getPhaseId()} is left to the listener.
 */
public abstract class AbstractPhaseListener implements PhaseListener {

	/**
	 * PhaseListener is Serializable, and the fixed id keeps stored listeners readable across
	 * recompiles.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Nothing happens before the phase unless a subclass overrides this.
	 */
	@Override
	public void beforePhase(PhaseEvent event) {
	}

	/**
	 * Nothing happens after the phase unless a subclass overrides this.
	 */
	@Override
	public void afterPhase(PhaseEvent event) {
	}

	/**
	 * Chooses the phase the callbacks run for. PhaseId.ANY_PHASE means every phase.
	 */
	@Override
	public abstract PhaseId getPhaseId();

}
