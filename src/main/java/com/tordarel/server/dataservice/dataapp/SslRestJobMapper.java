/*
 * Extends RestJobMapper so enumeration parameters can take their options from another REST job at
 * mapping time. buildField lets the parent build the field. For an enumeration with a
 * dynamicValues setting, it parses the setting into a DynamicValuesSpec, picks a port with
 * findSslPort and sends a GET through the RestJobDispatcher, using MockRequest and
 * CapturingResponse. It then replaces the options with the returned JSON list.
 */
package com.tordarel.server.dataservice.dataapp;

import com.tordarel.server.dataservice.RestJobDispatcher;
import com.tordarel.server.facade.api.exceptions.CloverServerException;
import com.tordarel.server.persistent.SslConfiguration;
import com.tordarel.server.persistent.User;
import com.tordarel.server.sandbox.SandboxManager2;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.jetel.dataservice.parameters.DynamicEnumValue;
import org.jetel.graph.rest.jaxb.RequestParameter;
import org.jetel.util.DynamicValuesUtils;
import org.jetel.util.string.UnicodeBlanks;

public class SslRestJobMapper extends RestJobMapper {
	
	private static Logger log = Logger.getLogger(SslRestJobMapper.class);
	
	private String contextPath;
	
	private RestJobDispatcher httpExecutor;

	/**
	 * The parsed dynamicValues setting: an optional SSL configuration name and the request path of
	 * the job that supplies the values.
	 */
	private static class DynamicValuesSpec {
		
		private String sourceName;
		
		private String valuesKey;

		private DynamicValuesSpec(String sourceName, String valuesKey) {
			this.sourceName = sourceName;
			this.valuesKey = valuesKey;
		}

		public static DynamicValuesSpec parse(String dynamicValues) {
			if (UnicodeBlanks.isBlank(dynamicValues)) {
				// Guard for parsing null 
				throw new UnsupportedOperationException("Cannot parse dynamic values property, the property is empty.");
			}
			String sourceName = null;
			String values = null;
			// String.split drops trailing empty parts. "secure:/values" gives source "secure" and
			// key "/values". "/values" alone gives a null source. "secure:" gives key "secure"
			// with no source. More than one colon is rejected.
			String[] parts = dynamicValues.split(":");
			if (parts.length == 1) {
				values = parts[0];
			} else if (parts.length == 2) {
				sourceName = parts[0];
				values = parts[1];
			} else {
				throw new UnsupportedOperationException("Cannot parse dynamic values property: " + dynamicValues);
			}
			return new DynamicValuesSpec(sourceName, values);
		}

		public String getSourceName() {
			return sourceName;
		}

		public String getValuesKey() {
			return valuesKey;
		}

	}

	private SslRestJobMapper(String contextPath, String protocol, String host, int port, String path, List<SslConfiguration> sslConfigurations, User user, SandboxManager2 sandboxManager, RestJobDispatcher httpExecutor) {
		super(protocol, host, port, path, sslConfigurations, user, sandboxManager);
		this.contextPath = contextPath;
		this.httpExecutor = httpExecutor;
	}
	
	public static RestJobConverter create(String contextPath, String protocol, String host, int port, String path, List<SslConfiguration> sslConfigurations, User user, SandboxManager2 sandboxManager, RestJobDispatcher httpExecutor) {
		return new SslRestJobMapper(contextPath, protocol, host, port, path, sslConfigurations, user, sandboxManager, httpExecutor);
	}
	
	@Override
	protected ParameterInfo buildField(RequestParameter parameter) {
		ParameterInfo f = super.buildField(parameter);
		if (RequestParameter.Type.enumeration == parameter.getType() && UnicodeBlanks.isNotBlank(parameter.getDynamicValues())) {
			try {
				DynamicValuesSpec p = DynamicValuesSpec.parse(parameter.getDynamicValues());
				CapturingResponse cr = new CapturingResponse();
				MockRequest mr = new MockRequest(Map.of(), Map.of());
				// The port comes from the named SSL configuration, or from the mapper's own port
				// when no name is given.
				int localPort = findSslPort(p.getSourceName());
				mr.setLocalPort(localPort);
				mr.setRequestPath(p.getValuesKey());
				mr.setMethod("GET");
				// The dispatcher writes its answer into the CapturingResponse, which is read back
				// below.
				httpExecutor.execute(mr, cr, contextPath);
				List<DynamicEnumValue> dynamicValues = DynamicValuesUtils.getListOfDynamicValuesFromJson(cr.getContent());
				// Options change only on status 200. Otherwise the static options set by the
				// parent stay.
				if (cr.getStatus() == HttpServletResponse.SC_OK) {
					f.addProp(OPTIONS_KEY, dynamicValues.stream().map(v -> ParameterOption.from(v.getLabel(), v.getValue())).collect(Collectors.toList()));
				}
			} catch (Exception jiex) {
				log.error("Cannot obtain dynamic values", jiex);
			}
		}
		return f;
	}
	
	/**
	 * Picks the first SSL configuration whose name equals sourceName. An unknown name or a
	 * disabled connector throws CloverServerException. A blank name, such as the empty source
	 * parsed from ":/values", uses the port given to the constructor.
	 */
	private int findSslPort(String sourceName) {
		int port;
		if (UnicodeBlanks.isNotBlank(sourceName)) {
			Optional<SslConfiguration> sslConf = sslConfigurations.values().stream().filter(conf -> sourceName.equals(conf.getName())).findFirst();
			if (sslConf.isEmpty()) {
				throw new CloverServerException("Cannot find SSL configuration: " + sourceName);
			}
			if (!sslConf.get().isEnabled()) {
				throw new CloverServerException("HTTPS connector " + "'" + sourceName +"'" + " is disabled.");
			}
			port = sslConf.get().getPort();
		} else {
			port = this.port;
		}
		return port;
	}

}
