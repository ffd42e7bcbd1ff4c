// Stand-in for the ETL engine's decimal value of a CTL or record field.
package org.jetel.data.primitive;

import java.math.BigDecimal;

public interface Decimal {

	BigDecimal getBigDecimal();
}
