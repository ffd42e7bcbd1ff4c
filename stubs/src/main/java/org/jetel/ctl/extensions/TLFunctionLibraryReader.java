// Stand-in for the ETL engine's CTL reader of function declarations contributed by plugins:
// <function name returnType varArg wrangler><description>..</description><parameter name type/>..</function>
// inside an extension's definition; types are CTL type names (integer, string, list[string], ...).
package org.jetel.ctl.extensions;

import java.util.ArrayList;
import java.util.List;

import org.jetel.ctl.data.TLType;
import org.jetel.ctl.data.TLTypePrimitive;
import org.jetel.plugin.Extension;
import org.jetel.plugin.ExtensionParameter;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

final class TLFunctionLibraryReader {

	private TLFunctionLibraryReader() {
	}

	static List<TLFunctionDescriptor> read(Extension extension, boolean wranglerOnly) {
		List<TLFunctionDescriptor> result = new ArrayList<>();
		ExtensionParameter libraryParameter = extension.getParameter("libraryName");
		String library = libraryParameter == null ? extension.getPlugin().getId() : libraryParameter.getString();
		NodeList functions = extension.getXMLDefinition().getElementsByTagName("function");
		for (int i = 0; i < functions.getLength(); i++) {
			Element function = (Element) functions.item(i);
			if (wranglerOnly && !Boolean.parseBoolean(function.getAttribute("wrangler"))) {
				continue;
			}
			NodeList parameters = function.getElementsByTagName("parameter");
			TLType[] types = new TLType[parameters.getLength()];
			String[] names = new String[parameters.getLength()];
			for (int p = 0; p < parameters.getLength(); p++) {
				Element parameter = (Element) parameters.item(p);
				types[p] = parseType(parameter.getAttribute("type"));
				names[p] = parameter.hasAttribute("name") ? parameter.getAttribute("name") : null;
			}
			NodeList descriptions = function.getElementsByTagName("description");
			String description = descriptions.getLength() == 0 ? null : descriptions.item(0).getTextContent().trim();
			result.add(new TLFunctionDescriptor(library, function.getAttribute("name"), description, parseType(function.getAttribute("returnType")),
					types, names, Boolean.parseBoolean(function.getAttribute("varArg"))));
		}
		return result;
	}

	static TLType parseType(String text) {
		String t = text == null ? "" : text.trim();
		if (t.isEmpty()) {
			return TLType.UNKNOWN;
		}
		if (t.startsWith("list[") && t.endsWith("]")) {
			return TLType.createList(parseType(t.substring(5, t.length() - 1)));
		}
		if (t.startsWith("map[") && t.endsWith("]")) {
			String inner = t.substring(4, t.length() - 1);
			int comma = inner.indexOf(',');
			return TLType.createMap(parseType(inner.substring(0, comma)), parseType(inner.substring(comma + 1)));
		}
		switch (t) {
		case "integer":
			return TLTypePrimitive.INTEGER;
		case "long":
			return TLTypePrimitive.LONG;
		case "number":
		case "double":
			return TLTypePrimitive.DOUBLE;
		case "decimal":
			return TLTypePrimitive.DECIMAL;
		case "boolean":
			return TLTypePrimitive.BOOLEAN;
		case "string":
			return TLTypePrimitive.STRING;
		case "date":
			return TLTypePrimitive.DATETIME;
		case "byte":
		case "cbyte":
			return TLType.TLTypeByteArray.BYTEARRAY;
		case "variant":
			return TLType.TLTypeVariant.VARIANT;
		case "void":
			return TLType.VOID;
		case "object":
			return TLType.OBJECT;
		default:
			return TLType.UNKNOWN;
		}
	}
}
