// Stand-in for the ETL engine's CTL interpreter: only its value comparison, which treats CTL values (numbers of any class,
// byte arrays, lists, maps) by content.
package org.jetel.ctl;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class TransformLangExecutor {

	private TransformLangExecutor() {
	}

	/** True when two CTL values are equal by content. */
	public static boolean equals(Object a, Object b) {
		if (a == b) {
			return true;
		}
		if (a == null || b == null) {
			return false;
		}
		if (a instanceof Number && b instanceof Number) {
			return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
		}
		if (a instanceof byte[] && b instanceof byte[]) {
			return Arrays.equals((byte[]) a, (byte[]) b);
		}
		if (a instanceof List && b instanceof List) {
			List<?> la = (List<?>) a;
			List<?> lb = (List<?>) b;
			if (la.size() != lb.size()) {
				return false;
			}
			Iterator<?> ia = la.iterator();
			Iterator<?> ib = lb.iterator();
			while (ia.hasNext()) {
				if (!equals(ia.next(), ib.next())) {
					return false;
				}
			}
			return true;
		}
		if (a instanceof Map && b instanceof Map) {
			Map<?, ?> ma = (Map<?, ?>) a;
			Map<?, ?> mb = (Map<?, ?>) b;
			if (ma.size() != mb.size()) {
				return false;
			}
			for (Map.Entry<?, ?> e : ma.entrySet()) {
				if (!mb.containsKey(e.getKey()) || !equals(e.getValue(), mb.get(e.getKey()))) {
					return false;
				}
			}
			return true;
		}
		return Objects.equals(a, b);
	}
}
