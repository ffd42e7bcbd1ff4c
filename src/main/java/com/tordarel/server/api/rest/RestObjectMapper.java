package com.tordarel.server.api.rest;

import com.tordarel.server.api.rest.generated.v1.model.Identity;
import com.tordarel.server.api.rest.generated.v1.model.Reference;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.util.DefaultIndenter;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.datatype.jsr310.deser.InstantDeserializer;
import com.fasterxml.jackson.datatype.jsr310.ser.OffsetDateTimeSerializer;

import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import org.openapitools.jackson.nullable.JsonNullableModule;

/**
 * REST JSON object mapper with customized modules and serializers/deserializers for the server REST API.
 */
public class RestObjectMapper extends ObjectMapper {

	private static final long serialVersionUID = -5501561198506060860L;

	/**
	 * Always writes milliseconds and an offset, for example "14:05:09.123+02:00". Values are
	 * rendered in the server's default zone, so the offset depends on the host setting.
	 */
	private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter
			.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").withZone(ZoneId.systemDefault());
	
	private static final String INDENT = "  ";
	private static final String LF = "\n";

	/**
	 * Configured JSON object mapper for REST.
	 */
	public RestObjectMapper() {

		// disable auto-detection of fields, getters and setters
		this.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE);

		// include only non-null fields in output
		this.setSerializationInclusion(JsonInclude.Include.NON_NULL);

		// register module for serialization and deserialization of {@link JsonNullable} instances
		this.registerModule(new JsonNullableModule());

		// register module for serialization and deserialization of Java Time API types
		this.registerModule(newJavaTimeModule());
		
		// disable date serialization as timestamps
		this.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
		
	    // disable type info of {@link Identity} and {@link Reference} classes
		this.addMixIn(Identity.class, OverrideTypeInfo.class);
		// The mix-in's NONE type info replaces any polymorphic type handling declared on these
		// models, so no type property is written or required when reading.
		this.addMixIn(Reference.class, OverrideTypeInfo.class);

		// everything pretty-printed
	    this.enable(SerializationFeature.INDENT_OUTPUT);
		// A custom printer is needed because Jackson's default one indents arrays on a single
		// line; this one uses two spaces and "\n" for both arrays and objects on every platform.
		DefaultPrettyPrinter printer = new DefaultPrettyPrinter();
		DefaultIndenter indenter = new DefaultIndenter(INDENT, LF);
		printer.indentArraysWith(indenter);
		printer.indentObjectsWith(indenter);
		this.setDefaultPrettyPrinter(printer);
	}

	private JavaTimeModule newJavaTimeModule() {
		JavaTimeModule module = new JavaTimeModule();
		
		// serialize OffsetDateTime without nanoseconds
		module.addSerializer(OffsetDateTime.class, new RestDateTimeSerializer());
		
		// deserialize OffsetDateTime without nanoseconds
		module.addDeserializer(OffsetDateTime.class, new RestDateTimeDeserializer());
		
		// The custom OffsetDateTime handlers replace the module's defaults because they are added
		// to the same module before it is registered.
		return module;
	}
	
	/**
	 * Only used through its annotation as a mix-in target; it is never instantiated.
	 */
	@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
	private abstract class OverrideTypeInfo {
	}
	
	/**
	 * Serializes {@link OffsetDateTime} without nanoseconds.
	 */
	private static class RestDateTimeSerializer extends OffsetDateTimeSerializer {
		
		private static final long serialVersionUID = 8995680809690360824L;

		public RestDateTimeSerializer() {
			// Based on the default instance, with timestamps off, so output always follows
			// DATE_TIME_FORMATTER whatever the mapper features say.
			super(OffsetDateTimeSerializer.INSTANCE, false, DATE_TIME_FORMATTER);
		}

	}

	/**
	 * Deserializes {@link OffsetDateTime} without nanoseconds.
	 */
	private static class RestDateTimeDeserializer extends InstantDeserializer<OffsetDateTime> {
		
		private static final long serialVersionUID = 6617823962792876316L;

		public RestDateTimeDeserializer() {
			// Parsing uses the same pattern as writing, so text must carry exactly three fraction
			// digits and an offset.
			super(InstantDeserializer.OFFSET_DATE_TIME, DATE_TIME_FORMATTER);
		}

	}

}
