/*
 * Base for simple HTTP operations. The constructor pulls the message source and the server facade
 * from the Spring web context. Helpers read either the request parameter map, whose values are
 * cast to String, or multipart FileItem lists. They fall back to defaults or throw
 * BadParameterException. formatError and formatMessages build the plain-text bodies that
 * operations send back. getParameters returns paramDefinitions, which stays null unless a subclass
 * assigns it.
 */
package com.tordarel.server.api.simplehttp;

import com.tordarel.server.facade.api.ServerFacade;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.jetel.util.string.UnicodeBlanks;
import org.springframework.context.MessageSource;
import org.springframework.web.context.WebApplicationContext;

public abstract class AbstractOperation implements Operation2 {

	/**
	 * Chooses how formatError renders a failure: MESSAGE gives the chain of exception messages,
	 * and FULL adds the stack trace.
	 */
	public static enum Verbose {
		MESSAGE, FULL
	}

	protected static final String VERBOSE_PARAM = "verbose";
	protected static final String DEFAULT_VERBOSE = Verbose.MESSAGE.toString();

	protected static final Object NEWLINE = "\n";

	protected WebApplicationContext webContext = null;
	protected MessageSource messageSource = null;
	protected OperationParameter[] paramDefinitions = null;
	protected ServerFacade serverFacade = null;

	public AbstractOperation(WebApplicationContext webContext) {
		this.webContext = webContext;
		// Both beans are looked up by name, so the web context must define
		// "resourceBundleMessageSource" and "serverFacade", or construction fails.
		messageSource = (MessageSource) webContext.getBean("resourceBundleMessageSource");
		serverFacade = (ServerFacade) webContext.getBean("serverFacade");
	}

	@Override
	public void handleUpload(List<FileItem> items, HttpServletRequest request, HttpServletResponse response, String sessionToken) throws Exception {
		// nothing
	}
	
	@Override
	public OperationParameter[] getParameters() {
		return paramDefinitions;
	}

	/**
	 * A missing key makes Long.parseLong(null) throw NumberFormatException, so missing and
	 * non-numeric values both give the default. For example, "abc" gives defaultValue and "42"
	 * gives 42.
	 */
	protected long parseLongParam(Map<String, Object> params, String key, long defaultValue) {
		long result = 0;
		String paramValue = (String) params.get(key);
		try {
			result = Long.parseLong(paramValue);
		} catch (NumberFormatException e) {
			result = defaultValue;
		}
		return result;
	}

	/**
	 * A missing value is also reported as PARAM_IS_NOT_A_NUMBER, because parseLong(null) fails the
	 * same way as a non-numeric string.
	 */
	protected long getRequiredLongParam(Map<String, Object> params, String key) {
		long result = 0;
		String paramValue = (String) params.get(key);
		try {
			result = Long.parseLong(paramValue);
		} catch (NumberFormatException e) {
			throw new BadParameterException(BadParameterException.Type.PARAM_IS_NOT_A_NUMBER, key, paramValue);
		}
		return result;
	}

	/**
	 * Only null or empty strings give the default. Otherwise Boolean.parseBoolean is true only for
	 * "true" in any case, so "yes" yields false, not the default.
	 */
	protected Boolean getBooleanParam(Map<String, Object> params, String key, Boolean defaultValue) {
		Boolean result = false;
		String paramValue = (String) params.get(key);
		if (paramValue == null || paramValue.length() == 0) {
			return defaultValue;
		}
		try {
			result = Boolean.parseBoolean(paramValue);
		} catch (NumberFormatException e) {
			result = defaultValue;
		}
		return result;
	}

	/**
	 * The first form field with this name and a non-blank value wins; blank fields and file parts
	 * of the same name are skipped.
	 */
	protected Boolean getBooleanFormField(List<FileItem> items, String name, Boolean defaultValue) {
		for (FileItem item : items) {
			if (name.equals(item.getFieldName()) && item.isFormField()) {
				if (!UnicodeBlanks.isBlank(item.getString())) {
					return Boolean.parseBoolean(item.getString());
				}
			}
		}
		return defaultValue;
	}

	/**
	 * Unlike the other lookups, this collects every part with the name, including file parts and
	 * blank values, in list order. It returns an empty list when none match.
	 */
	protected List<String> getFormFieldValues(List<FileItem> items, String name) {
		List<String> values = new ArrayList<String>();
		for (FileItem item : items) {
			if (name.equals(item.getFieldName())) {
				values.add(item.getString());
			}
		}
		return values;
	}

	/**
	 * Same rule as getBooleanFormField: the first non-blank form field with the name is returned
	 * as text, and otherwise the default.
	 */
	protected String getFormFieldValue(List<FileItem> items, String name, String defaultValue) {
		for (FileItem item : items) {
			if (name.equals(item.getFieldName()) && item.isFormField()) {
				if (!UnicodeBlanks.isBlank(item.getString())) {
					return item.getString();
				}
			}
		}
		return defaultValue;
	}

	/**
	 * Returns the stream of the first file part (not a form field) with the name, or null. The
	 * stream is not closed here.
	 */
	protected InputStream getFileStream(List<FileItem> items, String name) throws IOException {
		for (FileItem item : items) {
			if (name.equals(item.getFieldName()) && !item.isFormField()) {
				return item.getInputStream();
			}
		}
		return null;
	}

	protected FileItem getFileItem(List<FileItem> items, String name) {
		for (FileItem item : items) {
			if (name.equals(item.getFieldName()) && !item.isFormField()) {
				return item;
			}
		}
		return null;
	}

	/**
	 * The long is narrowed with a plain cast, so values outside the int range wrap; for example
	 * 4294967297 becomes 1.
	 */
	protected int getIntParam(Map<String, Object> params, String key, long defaultValue) {
		return (int) parseLongParam(params, key, defaultValue);
	}

	/**
	 * An empty string counts as missing, so "" yields defaultValue.
	 */
	protected String getStringParam(Map<String, Object> params, String key, String defaultValue) {
		String result;
		String paramValue = (String) params.get(key);
		if (paramValue != null && paramValue.length() != 0) {
			result = paramValue;
		} else {
			result = defaultValue;
		}
		return result;
	}

	/**
	 * A new SimpleDateFormat is made per call. With its default lenient parsing, out-of-range
	 * fields roll over instead of failing. Only a ParseException becomes PARAM_HAS_A_BAD_FORMAT,
	 * carrying the key, the raw text and the expected pattern.
	 */
	protected Date getDateParam(Map<String, Object> params, String key, Date defaultValue, String datePattern) {
		String dateString = getStringParam(params, key, null);
		if (dateString == null) {
			return defaultValue;
		}

		SimpleDateFormat sdf = new SimpleDateFormat(datePattern);
		Date value = null;
		try {
			value = sdf.parse(dateString);
		} catch (ParseException e) {
			throw new BadParameterException(BadParameterException.Type.PARAM_HAS_A_BAD_FORMAT, key, dateString, datePattern);
		}

		return value;
	}

	/**
	 * Creates error message according to <b>verbose</b> flag. If it is
	 * FULL, stack trace is included in the error as well.
	 */
	protected String formatError(String message, Throwable e, Verbose verbose) {
		// FULL output is the message, a blank line, then the stack trace when e is given.
		if (verbose == Verbose.FULL) {
			StringWriter swriter = new StringWriter();

			swriter.write(message);
			swriter.write("\n\n");

			if (e != null) {
				PrintWriter writer = new PrintWriter(swriter);
				e.printStackTrace(writer);
			}

			return swriter.toString();
		} else {

			// MESSAGE output walks e and its causes, each message on its own " => " line. For
			// example, "Failed" with e "A" caused by "B" gives "Failed\n => A\n => B". This branch
			// reads e, so it expects a non-null throwable.
			StringBuilder sb = new StringBuilder();
			sb.append(message);
			sb.append("\n => ");
			sb.append(e.getMessage());
			Throwable t = e.getCause();
			while (t != null) {
				sb.append("\n => ");
				sb.append(t.getMessage());
				t = t.getCause();
			}

			return sb.toString();
		}
	}

	/**
	 * Transforms message parameters before localization.
	 */
	abstract static class ParamsTransformer {
		/**
		 * Takes parameters of localized message (before localization), returns
		 * transformed parameter values.
		 */
		abstract Object[] transformArgs(Object args[]);

		/**
		 * Takes a single parameter value (before localization), returns
		 * transformed value.
		 */
		abstract Object transformValue(Object arg);
	}

	/**
	 * Same as the three-argument form with no parameter transformation.
	 */
	protected <U> String formatMessages(Response<U> result, Locale locale) {
		return formatMessages(result, locale, null);
	}

	/**
	 * Localizes messages with message key set (using attached parameters),
	 * returns text of all other messages.
	 */
	protected <U> String formatMessages(Response<U> result, Locale locale, ParamsTransformer transformer) {
		// Each message becomes one line. Literal text takes precedence; otherwise the message key
		// is localized through messageSource with its parameters; failing both, the message's
		// toString is used.
		List<Message> messages = result.getMessages();

		StringBuilder sb = new StringBuilder();
		for (Message message : messages) {
			Object[] params = message.getParams();
			// The transformer is applied only when the message has parameters, and its
			// transformArgs result replaces them before localization.
			if (transformer != null && params != null) {
				params = transformer.transformArgs(params);
			}

			if (message.getMessageText() != null) {
				sb.append(message.getMessageText());
			} else if (message.getMessageKey() != null) {
				sb.append(messageSource.getMessage(message.getMessageKey(), params, locale));
			} else {
				sb.append(message.toString());
			}
			sb.append(NEWLINE);
		}

		return sb.toString();
	}

}
