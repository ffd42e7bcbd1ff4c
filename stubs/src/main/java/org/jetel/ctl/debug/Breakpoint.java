// Stand-in for the ETL engine's CTL debugger: breakpoint on a line of a CTL source, with its condition and hit count.
package org.jetel.ctl.debug;

import java.io.Serializable;
import java.util.Objects;

public class Breakpoint implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String source;
	private final int line;
	private boolean enabled = true;
	private String expression;
	private int hitCount;
	private boolean valueChange;

	public Breakpoint(String source, int line) {
		this.source = source;
		this.line = line;
	}

	public String getSource() {
		return source;
	}

	public int getLine() {
		return line;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/** The condition (a CTL expression); null for an unconditional breakpoint. */
	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	public int getHitCount() {
		return hitCount;
	}

	public void setHitCount(int hitCount) {
		this.hitCount = hitCount;
	}

	/** Whether the condition means "its value changed" rather than "it is true". */
	public boolean isValueChange() {
		return valueChange;
	}

	public void setValueChange(boolean valueChange) {
		this.valueChange = valueChange;
	}

	/** Breakpoints are the same when they are on the same line of the same source. */
	@Override
	public boolean equals(Object o) {
		return o instanceof Breakpoint && line == ((Breakpoint) o).line && Objects.equals(source, ((Breakpoint) o).source);
	}

	@Override
	public int hashCode() {
		return Objects.hash(source, line);
	}

	@Override
	public String toString() {
		return source + ":" + line;
	}
}
