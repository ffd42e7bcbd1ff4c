/*
 * Shared rules for JVMs that pick a collector with -XX:+Use...GC flags, set stack size with -Xss
 * and limit soft references with SoftRefLRUPolicyMSPerMB; subclasses add only GC logging.
 */
package com.tordarel.server.worker.jvm;

import java.util.Collections;
import java.util.List;

public abstract class AbstractGcJvmOptions extends AbstractJvmOptions {
	
	private static final String SOFT_REF_POLICY_OPTION = "-XX:SoftRefLRUPolicyMSPerMB";

	@Override
	public boolean hasGcSelection(List<String> jvmOptions) {
		// Needs a whole-option match: "-XX:+UseG1GC" matches, while "-XX:-UseG1GC" and
		// "-XX:+UseG1GC=x" do not.
		return JvmOptionUtils.hasOptionMatching(jvmOptions, "^-XX:\\+Use\\w+GC$");
	}
	
	@Override
	public List<String> createStackSizeOptions(String stackSize) {
		return Collections.singletonList("-Xss" + stackSize);
	}
	
	@Override
	public boolean hasSoftRefThresholdOption(List<String> jvmOptions) {
		return JvmOptionUtils.containsOptionPrefix(jvmOptions, SOFT_REF_POLICY_OPTION);
	}
	
	@Override
	public List<String> createSoftRefOptions() {
		// Produces "-XX:SoftRefLRUPolicyMSPerMB=1".
		return Collections.singletonList(SOFT_REF_POLICY_OPTION + "=1");
	}
	
}
