/*
 * Immutable snapshot of one initialization step: a display text and a rounded progress percentage.
 * asMap exposes them under the keys text and progress, with progress boxed as a Long.
 */
package com.tordarel.server.init;

import java.util.HashMap;
import java.util.Map;

public class InitStep {

    private static final String PROGRESS_KEY = "progress";

	private static final String TEXT_KEY = "text";

	private final Object text;
	
	private final long progress;


	/**
	 * Takes progress first so that its signature differs from the public String-and-long
	 * constructor.
	 */
	private InitStep(long progress, Object text) {
		this.progress = progress;
		this.text = text;
	}
	
	public InitStep(String text, long progress) {
		this(progress, text);
	}
	
	public Object getText() {
		return this.text;
	}
	
	public long getProgress() {
		return this.progress;
	}
	
	public Map<String, Object> asMap() {
		final Map<String, Object> map = new HashMap<String, Object>();
		map.put(TEXT_KEY, this.text);
		map.put(PROGRESS_KEY,this.progress);
		return map;
	}
}
