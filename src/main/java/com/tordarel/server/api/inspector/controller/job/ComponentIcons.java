/*
 * Resolves the URL of a component's icon image in one of three pixel sizes. getIconUrl checks the
 * requested size against IconSize and looks up the component descriptor in DescriptorRegistry.
 * resolveIconUrl then turns the descriptor's icon path into a file name and asks the owning plugin
 * descriptor for its URL. An unsupported size, an unknown component, an empty icon path or an
 * exception while building the URL all yield null instead of an error.
 */
package com.tordarel.server.api.inspector.controller.job;

import com.tordarel.commons.utils.StringUtils;
import com.tordarel.server.api.inspector.generated.v1.model.ComponentDescriptor;
import com.tordarel.server.connection.DescriptorRegistry;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.net.URL;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetel.plugin.PluginDescriptor;
import org.jetel.plugin.Plugins;

public class ComponentIcons {
	
	private static final Logger LOG = LogManager.getLogger(ComponentIcons.class);
	
	/**
	 * The Jackson annotations make a size serialize as its bare number and deserialize through
	 * fromSize.
	 */
	private enum IconSize {
		
		SIZE_16(16),
		SIZE_32(32),
		SIZE_64(64);
		
		private Integer size;
		
		IconSize(Integer size) {
			this.size = size;
		}
		
		@JsonValue
		public Integer getSize() {
			return size;
		}
		
		@Override
		public String toString() {
			return String.valueOf(size);
		}
		
		/**
		 * Gives null for any value other than 16, 32 or 64, including a null argument, because
		 * Integer.equals(null) is false.
		 */
		@JsonCreator
		public static IconSize fromSize(Integer size) {
			for (IconSize iconSize: values()) {
				if (iconSize.size.equals(size)) {
					return iconSize;
				}
			}
			return null;
		}
	}
	
	private static final String PNG_SUFFIX = ".png";
	private static final String GIF_SUFFIX = ".gif";
	
	public static URL getIconUrl(String componentId, Integer size) {
		
		IconSize iconSize = IconSize.fromSize(size);
		if (iconSize == null) {
			return null;
		}
		
		ComponentDescriptor descriptor = DescriptorRegistry.getComponentDescriptor(componentId);
		if (descriptor == null) {
			return null;
		}
		
		return resolveIconUrl(Plugins.getPluginDescriptor(descriptor.getPluginId()), descriptor.getIconPath(), iconSize);
	}
	
	private static URL resolveIconUrl(PluginDescriptor pluginDescriptor, String icon, IconSize size) {
		
		if (StringUtils.isEmpty(icon)) {
			LOG.warn("Icon is null");
			return null;
		}
		
		String fileName;
		if (isImageFile(icon)) {
			// the icon path ends with '.png' or '.gif' - just use the image 
			fileName = icon;
		} else {
			// base icon path: append the size and the png suffix
			fileName = String.format("%s-%sx%s%s", icon, size.getSize(), size.getSize(), PNG_SUFFIX).replace(" ", "%20");
		}
		
		try {
			return pluginDescriptor.getURL(fileName);
		} catch (Exception e) {
			LOG.error("Invalid icon url: " + fileName, e);
			return null;
		}
	}

	/**
	 * The suffix match is case-sensitive, so a path ending in ".PNG" is treated as a base path and
	 * gets a size suffix.
	 */
	private static boolean isImageFile(String icon) {
		return icon.endsWith(PNG_SUFFIX) || icon.endsWith(GIF_SUFFIX);
	}
}
