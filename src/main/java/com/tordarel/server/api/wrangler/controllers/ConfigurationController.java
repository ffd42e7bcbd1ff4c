/*
 * Serves the configuration endpoints of ConfigurationApi: charsets, locales, time zones, step
 * definitions, CTL functions and column format validation. Every endpoint passes its arguments
 * unchanged to the injected WranglerMetadataResource and returns that result with status 200. All
 * lookup and validation logic therefore lives in that service, and whatever it throws propagates
 * unchanged.
 */
package com.tordarel.server.api.wrangler.controllers;

import com.tordarel.server.api.wrangler.metadata.WranglerMetadataResource;
import com.tordarel.server.api.wrangler.generated.v1.ConfigurationApi;
import com.tordarel.server.api.wrangler.generated.v1.model.CTLFunction;
import com.tordarel.server.api.wrangler.generated.v1.model.Locale;
import com.tordarel.server.api.wrangler.generated.v1.model.PrimitiveType;
import com.tordarel.server.api.wrangler.generated.v1.model.StepDefinition;
import com.tordarel.server.api.wrangler.generated.v1.model.ValidateColumnFormatProperties;
import com.tordarel.server.api.wrangler.generated.v1.model.ValidateColumnFormatResult;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.validation.Valid;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * The mapping prefix comes from the openapi.cloverDX.base-path property and falls back to / when
 * that property is unset; the other wrangler controllers here use the same prefix.
 */
@Controller
@RequestMapping("${openapi.cloverDX.base-path:/}")
public class ConfigurationController implements ConfigurationApi {
	
	/**
	 * Must be injected through setConfigurationService before any request arrives; every endpoint
	 * dereferences it.
	 */
	private WranglerMetadataResource configurationService;

	@Override
	public ResponseEntity<List<String>> getCharsets() {
		List<String> result = configurationService.listCharsets();
		return new ResponseEntity<>(result, HttpStatus.OK);
	}

	@Override
	public ResponseEntity<Map<String, Locale>> getLocales(@Valid PrimitiveType type) {
		Map<String, Locale> result = configurationService.getLocales(type);
		return new ResponseEntity<>(result, HttpStatus.OK);
	}

	@Override
	public ResponseEntity<Map<String, String>> getTimezones() {
		Map<String, String> result = configurationService.getTimezones();
		return new ResponseEntity<>(result, HttpStatus.OK);
	}

	@Override
	public ResponseEntity<List<StepDefinition>> getSteps() {
		List<StepDefinition> result = configurationService.listStepDefinitions();
		return new ResponseEntity<>(result, HttpStatus.OK);
	}

	@Override
	public ResponseEntity<ValidateColumnFormatResult> validateColumnFormat(@Valid ValidateColumnFormatProperties validateColumnFormatProperties) {
		// The result is returned with 200 whatever it contains, so a rejection carried in the
		// result is reported in the body, not through the status.
		ValidateColumnFormatResult result = configurationService.validateColumnFormat(validateColumnFormatProperties);
		return new ResponseEntity<>(result, HttpStatus.OK);
	}

	@Override
	public ResponseEntity<List<CTLFunction>> getCTLFunctions() {
		List<CTLFunction> result = configurationService.getCTLFunctions();
		return new ResponseEntity<>(result, HttpStatus.OK);
	}

	/**
	 * Injected by the explicit bean name wranglerMetadataService, not by the setter's property
	 * name.
	 */
	@Resource(name = "wranglerMetadataService")
	public void setConfigurationService(WranglerMetadataResource configurationService) {
		this.configurationService = configurationService;
	}
}
