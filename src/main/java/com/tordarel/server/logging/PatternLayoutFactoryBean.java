package com.tordarel.server.logging;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.core.layout.PatternLayout;
import org.springframework.beans.factory.FactoryBean;

/**
 * Builds a log4j pattern layout from a pattern and a charset; usable as a Spring factory bean for
 * layouts of appenders defined in the context XML.
 */
public class PatternLayoutFactoryBean implements FactoryBean<PatternLayout> {

	private String pattern = PatternLayout.DEFAULT_CONVERSION_PATTERN;
	private Charset charset = StandardCharsets.UTF_8;

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	public String getPattern() {
		return pattern;
	}

	/**
	 * @param charset charset name, e.g. "UTF-8"
	 */
	public void setCharset(String charset) {
		// An unknown or illegal charset name throws here, while the bean is set up, not later when
		// logging.
		this.charset = Charset.forName(charset);
	}

	@Override
	public PatternLayout getObject() {
		return PatternLayout.newBuilder().withPattern(pattern).withCharset(charset).build();
	}

	@Override
	public Class<?> getObjectType() {
		return PatternLayout.class;
	}

	@Override
	public boolean isSingleton() {
		// Each reference to this bean gets its own layout instance.
		return false;
	}
}
