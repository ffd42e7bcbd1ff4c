/*
 * Stand-in for the ETL engine's PlatformUtils: the operating system, processor architecture,
 * JVM vendor and container the process runs in.
 */
package org.jetel.util.exec;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;

public final class PlatformUtils {

	/** Operating system families. */
	public enum PlatformType {
		WINDOWS, LINUX, MAC, SOLARIS, UNIX, UNKNOWN
	}

	private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
	private static final String OS_ARCH = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);

	private PlatformUtils() {
	}

	public static PlatformType getPlatformType() {
		if (OS_NAME.startsWith("windows")) {
			return PlatformType.WINDOWS;
		} else if (OS_NAME.startsWith("linux")) {
			return PlatformType.LINUX;
		} else if (OS_NAME.startsWith("mac") || OS_NAME.startsWith("darwin")) {
			return PlatformType.MAC;
		} else if (OS_NAME.startsWith("sunos") || OS_NAME.startsWith("solaris")) {
			return PlatformType.SOLARIS;
		} else if (OS_NAME.contains("nix") || OS_NAME.contains("aix") || OS_NAME.contains("bsd") || OS_NAME.contains("hp-ux")) {
			return PlatformType.UNIX;
		}
		return PlatformType.UNKNOWN;
	}

	public static boolean isWindowsPlatform() {
		return getPlatformType() == PlatformType.WINDOWS;
	}

	public static boolean isLinuxPlatform() {
		return getPlatformType() == PlatformType.LINUX;
	}

	public static boolean isMACPlatform() {
		return getPlatformType() == PlatformType.MAC;
	}

	/** Whether the processor is a 64-bit ARM (aarch64/arm64). */
	public static boolean isArchArchitecture() {
		return OS_ARCH.equals("aarch64") || OS_ARCH.equals("arm64");
	}

	/** Whether the JVM is IBM's (J9/Semeru). */
	public static boolean isIBM() {
		String vendor = System.getProperty("java.vendor", "").toLowerCase(Locale.ROOT);
		String vm = System.getProperty("java.vm.name", "").toLowerCase(Locale.ROOT);
		return vendor.contains("ibm") || vm.contains("j9") || vm.contains("openj9");
	}

	/** Whether the process runs in a Docker (or similar) container. */
	public static boolean isDocker() {
		if (Files.exists(Paths.get("/.dockerenv"))) {
			return true;
		}
		Path cgroup = Paths.get("/proc/1/cgroup");
		try {
			if (Files.isReadable(cgroup)) {
				String content = new String(Files.readAllBytes(cgroup));
				return content.contains("docker") || content.contains("kubepods") || content.contains("containerd");
			}
		} catch (java.io.IOException e) {
			return false;
		}
		return false;
	}
}
