// Stand-in for the ETL engine's log layout that formats events with a pattern and hides sensitive text in the result.
package org.jetel.logger;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.layout.AbstractStringLayout;
import org.apache.logging.log4j.core.layout.PatternLayout;

public final class SafeLogLayout extends AbstractStringLayout {

	private final PatternLayout patternLayout;

	private SafeLogLayout(PatternLayout patternLayout, Charset charset) {
		super(charset);
		this.patternLayout = patternLayout;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public static final class Builder {
		private String pattern = PatternLayout.DEFAULT_CONVERSION_PATTERN;
		private Charset charset = StandardCharsets.UTF_8;

		public Builder withPattern(String pattern) {
			if (pattern != null) {
				this.pattern = pattern;
			}
			return this;
		}

		public Builder withCharset(Charset charset) {
			if (charset != null) {
				this.charset = charset;
			}
			return this;
		}

		public SafeLogLayout build() {
			return new SafeLogLayout(PatternLayout.newBuilder().withPattern(pattern).withCharset(charset).build(), charset);
		}
	}

	@Override
	public String toSerializable(LogEvent event) {
		return SafeLogUtils.obfuscateSensitiveInformation(patternLayout.toSerializable(event));
	}

	@Override
	public String getContentType() {
		return "text/plain; charset=" + getCharset().name();
	}
}
