/*
 * Resolves a MIME type for a file name. It asks the injected ServletContext first and falls back
 * to a small built-in table for the js and css extensions.
 */
package com.tordarel.server.dataservice.dataapp;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.ServletContext;

import org.apache.commons.io.FilenameUtils;
import org.jetel.util.string.UnicodeBlanks;

public class MimeTypeResolver {
	
	private ServletContext servletContext;
	
	private final Map<String, String> mimeTypes = new HashMap<>(2);
	
	public MimeTypeResolver() {
		mimeTypes.put("js", "text/javascript");
		mimeTypes.put("css", "text/css");
	}
	
	/**
	 * Blank names give null. If the container has no type for "app.js", the extension "js" gives
	 * "text/javascript". The table lookup is case-sensitive, so "APP.JS" would give null.
	 */
	public String resolveMimeType(String fileName) {
		String mimeType = null;
		if (!UnicodeBlanks.isBlank(fileName)) {
			mimeType = servletContext.getMimeType(fileName);
			if (mimeType == null) {
				 String ext = FilenameUtils.getExtension(fileName);
				 if (ext != null) {
					 mimeType = mimeTypes.get(ext);
				 }
			}
		}
		return mimeType;
	}

	@Resource
	public void setServletContext(ServletContext servletContext) {
		this.servletContext = servletContext;
	}
	
}
