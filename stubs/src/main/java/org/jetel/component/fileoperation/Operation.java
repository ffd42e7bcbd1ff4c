// Stand-in for the ETL engine's file operations: file operation kind with the URL schemes it works on, used to pick the handler.
package org.jetel.component.fileoperation;

import java.util.Arrays;
import java.util.Locale;

public class Operation {

	public enum Kind {
		READ, WRITE, INFO, LIST, RESOLVE, DELETE, CREATE, FILE, COPY, MOVE
	}

	public final Kind kind;
	private final String[] schemes;

	private Operation(Kind kind, String... schemes) {
		this.kind = kind;
		this.schemes = new String[schemes.length];
		for (int i = 0; i < schemes.length; i++) {
			this.schemes[i] = schemes[i] == null ? "file" : schemes[i].toLowerCase(Locale.ROOT);
		}
	}

	public String scheme() {
		return schemes[0];
	}

	public String scheme(int index) {
		return schemes[index];
	}

	public static Operation read(String scheme) {
		return new Operation(Kind.READ, scheme);
	}

	public static Operation write(String scheme) {
		return new Operation(Kind.WRITE, scheme);
	}

	public static Operation info(String scheme) {
		return new Operation(Kind.INFO, scheme);
	}

	public static Operation list(String scheme) {
		return new Operation(Kind.LIST, scheme);
	}

	public static Operation resolve(String scheme) {
		return new Operation(Kind.RESOLVE, scheme);
	}

	public static Operation delete(String scheme) {
		return new Operation(Kind.DELETE, scheme);
	}

	public static Operation create(String scheme) {
		return new Operation(Kind.CREATE, scheme);
	}

	public static Operation file(String scheme) {
		return new Operation(Kind.FILE, scheme);
	}

	public static Operation copy(String sourceScheme, String targetScheme) {
		return new Operation(Kind.COPY, sourceScheme, targetScheme);
	}

	public static Operation move(String sourceScheme, String targetScheme) {
		return new Operation(Kind.MOVE, sourceScheme, targetScheme);
	}

	@Override
	public String toString() {
		return kind + " " + Arrays.toString(schemes);
	}
}
