/*
 * Answers the wrangler editor's metadata queries: charsets, step definitions, locales, time zones,
 * CTL function signatures, and validation of a column's format settings. Locales and CTL functions
 * are built on first use and kept in volatile fields without locking, while time zones are rebuilt
 * under cacheLock once a ten-minute lifetime has passed, so offsets follow daylight-saving
 * changes. validateColumnFormat reuses getLocales and getTimezones, so a locale or zone is valid
 * only if it appears in those same lists. Map results are LinkedHashMaps whose order is the
 * display order.
 */
package com.tordarel.server.api.wrangler.metadata;

import com.tordarel.server.api.wrangler.base.WranglerResourceBase;
import com.tordarel.server.api.wrangler.generated.v1.model.CTLFunction;
import com.tordarel.server.api.wrangler.generated.v1.model.CTLFunctionParameter;
import com.tordarel.server.api.wrangler.generated.v1.model.Locale;
import com.tordarel.server.api.wrangler.generated.v1.model.PrimitiveType;
import com.tordarel.server.api.wrangler.generated.v1.model.StepDefinition;
import com.tordarel.server.api.wrangler.generated.v1.model.StepPropertyDefinition;
import com.tordarel.server.api.wrangler.generated.v1.model.ValidateColumnFormatProperties;
import com.tordarel.server.api.wrangler.generated.v1.model.ValidateColumnFormatResult;
import com.tordarel.server.wrangler.FunctionSignature;

import java.nio.charset.Charset;
import java.text.DecimalFormatSymbols;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.jetel.ctl.data.TLType;
import org.jetel.ctl.data.TLTypePrimitive;
import org.jetel.util.MiscUtils;
import org.jetel.util.formatter.DateFormatterFactory;
import org.jetel.util.formatter.NumericFormatterFactory;
import org.jetel.util.string.StringUtils;
import org.jetel.wrangler.job.persistence.step.StepDescriptor;
import org.jetel.wrangler.job.persistence.step.StepDescriptorProperty;
import org.jetel.wrangler.job.persistence.step.StepPropertyEnumOption;

public class WranglerMetadataResource extends WranglerResourceBase {
	
	/**
	 * Ten minutes in nanoseconds, compared against System.nanoTime differences, which do not jump
	 * when the wall clock is reset.
	 */
	private static final long ZONE_CACHE_TTL_NANOS = TimeUnit.MINUTES.toNanos(10);
	
	/**
	 * Full locale map keyed by MiscUtils locale names and sorted by English label; volatile so a
	 * map built by one thread is seen complete by the others.
	 */
	private volatile Map<String,Locale> localeCache;
	
	// Note synchronization lock object is never modified after initialization
	private Object cacheLock = new Object();
	/**
	 * Starts at construction time; the first getTimezones call still loads because timezoneCache
	 * is null.
	 */
	private long lastTimezoneRefresh = System.nanoTime();
	private Map<String,String> timezoneCache;
	
	/**
	 * Sorted, unmodifiable function list, loaded once with the session of the first caller and
	 * then shared by all later calls.
	 */
	private volatile List<CTLFunction> ctlFunctionCache;

	public List<String> listCharsets() {
    	// Charset.availableCharsets returns a map sorted by canonical name, so the copied list
    	// keeps that order.
    	return new ArrayList<>(Charset.availableCharsets().keySet()); 
    }

	public List<StepDefinition> listStepDefinitions() {
		List<StepDescriptor> descriptors = getServerFacade().listWranglerStepDescriptors(getSessionToken());
		List<StepDefinition> result = new ArrayList<>();
		for (StepDescriptor descriptor : descriptors) {
			result.add(convertStepDescriptor(descriptor));
		}
		return result;
	}

	private StepDefinition convertStepDescriptor(StepDescriptor descriptor) {
		StepDefinition res = new StepDefinition();
		res.setType(descriptor.getType());
		res.setLabel(descriptor.getLabel());
		res.setShortDescription(descriptor.getShortDescription());
		res.setLongDescription(descriptor.getLongDescription());
		res.setCategory(descriptor.getCategory());
		res.setSupportsCondition(descriptor.isSupportsCondition());
		res.setApplicableColumnTypes(convertColumnTypes(descriptor.getApplicableColumnTypes()));
		res.setKeywords(new ArrayList<>(descriptor.getKeywords()));
		List<StepPropertyDefinition> properties = new ArrayList<>();
		for (StepDescriptorProperty property : descriptor.getProperties()) {
			StepPropertyDefinition prop = new StepPropertyDefinition();
			// The property type's toString is lowercased for the API, so a constant STRING would
			// be sent as "string".
			prop.setType(property.getType().toString().toLowerCase());
			prop.setName(property.getName());
			prop.setLabel(property.getLabel());
			prop.setDescription(property.getDescription());
			prop.setRequired(property.isRequired());
			prop.setDefaultValue(property.getDefaultValue());
			prop.setDefaultHint(property.getDefaultHint());
			if (property.getEnumOptions() != null) {
				List<com.tordarel.server.api.wrangler.generated.v1.model.StepPropertyEnumOption> options = new ArrayList<>();
				for (StepPropertyEnumOption option : property.getEnumOptions()) {
					com.tordarel.server.api.wrangler.generated.v1.model.StepPropertyEnumOption opt = new com.tordarel.server.api.wrangler.generated.v1.model.StepPropertyEnumOption();
					// Options without a label show their value instead, so the client always has
					// text to display.
					if (StringUtils.isEmpty(option.getLabel())) {
						opt.setLabel(option.getValue());
					} else {
						opt.setLabel(option.getLabel());
					}
					opt.setValue(option.getValue());
					options.add(opt);
				}
				prop.setEnumOptions(options);
				// Editable is sent only for properties with enum options; for the others the field
				// stays unset.
				prop.setEditable(property.isEditable());
			}
			properties.add(prop);
		}
		res.setProperties(properties);
		return res;
	}

	private List<PrimitiveType> convertColumnTypes(List<String> applicableColumnTypes) {
		List<PrimitiveType> res = new ArrayList<>();
		for (String type : applicableColumnTypes) {
			// Each type string must be one of the five lowercase names parsePrimitiveType accepts;
			// any other value throws IllegalArgumentException and fails the whole step listing.
			res.add(parsePrimitiveType(type));
		}
		return res;
	}
	
	public Map<String, Locale> getLocales(PrimitiveType primitiveType) {
		// Built lazily without a lock; concurrent first calls may each build a map, and the
		// volatile write publishes whichever finishes last.
		if (localeCache == null) {
			Map<String, java.util.Locale> locales = MiscUtils.getAvailableLocales();
			Map<String,Locale> res = new HashMap<>();
			for (Map.Entry<String, java.util.Locale> entry : locales.entrySet()) {
				res.put(entry.getKey(), convertLocale(entry.getValue()));
			}
			localeCache = Collections.unmodifiableMap(sortLocales(res));
		}
		// Any type other than INTEGER or DECIMAL, null included, gets the full cached map; numeric
		// types get a short list of locales with distinct separators, rebuilt on each call.
		if (primitiveType != PrimitiveType.INTEGER && primitiveType != PrimitiveType.DECIMAL) {
			return localeCache;
		}
		return getLocalesForType(primitiveType);
	}

	// Offers a few sample locales with distinct separators, plus the JVM default locale
	private Map<String, Locale> getLocalesForType(PrimitiveType primitiveType) {
		// Candidates are tried in this order, and a later one is dropped if its separators match
		// one already kept, so the US locale is always kept when present.
		java.util.Locale[] targetLocales = {
				java.util.Locale.US, 
				java.util.Locale.GERMANY, 
				java.util.Locale.FRANCE
		};
		// Decimals need both separators to differ, while integers only use grouping, so only the
		// grouping separator counts there; US (',' grouping, '.' decimal) and Germany ('.'
		// grouping, ',' decimal) both stay for either type.
		boolean checkDecimalSeparator = primitiveType == PrimitiveType.DECIMAL;
		HashMap<String, Locale> res = new HashMap<>();
		for (java.util.Locale targetLocale : targetLocales) {
			String localeName = MiscUtils.localeToString(targetLocale);
			Locale locale = localeCache.get(localeName);
			String groupingSeparator = locale.getGroupingSeparator();
			String decimalSeparator = locale.getDecimalSeparator();
			boolean unique = true;
			for (Locale alreadyLocale : res.values()) {
				if (checkDecimalSeparator) {
					if (groupingSeparator.equals(alreadyLocale.getGroupingSeparator()) && decimalSeparator.equals(alreadyLocale.getDecimalSeparator())) {
						unique = false;
						break;
					}
				} else if (groupingSeparator.equals(alreadyLocale.getGroupingSeparator())) {
					unique = false;
					break;
				}
			}
			if (unique) {
				res.put(localeName, locale);
			}
		}
		// The JVM default locale is added after the uniqueness filter, so it appears even if its
		// separators repeat a sample's, and it replaces an entry with the same name.
		String currentJvmLocaleName = MiscUtils.localeToString(java.util.Locale.getDefault());
		Locale currentJvmLocale = localeCache.get(currentJvmLocaleName);
		if (currentJvmLocale != null) {
			res.put(currentJvmLocaleName, currentJvmLocale);
		}
		
		return sortLocales(res);
	}

	private Locale convertLocale(java.util.Locale src) {
		Locale res = new Locale();
		// The label is the English display name, which is also the sort key used by sortLocales.
		res.setLabel(src.getDisplayName(java.util.Locale.ENGLISH));
		DecimalFormatSymbols decimalSymbols = DecimalFormatSymbols.getInstance(src);
		res.setDecimalSeparator(Character.toString(decimalSymbols.getDecimalSeparator()));
		res.setGroupingSeparator(Character.toString(decimalSymbols.getGroupingSeparator()));
		return res;
	}
	
	/**
	 * Putting entries into a LinkedHashMap in label order makes iteration, and so the response,
	 * follow that order.
	 */
	private LinkedHashMap<String, Locale> sortLocales(Map<String, Locale> res) {
		LinkedHashMap<String, Locale> sorted = new LinkedHashMap<>();
		res.entrySet().stream()
				.sorted(new LocaleLabelComparator())
				.forEachOrdered(entry -> sorted.put(entry.getKey(), entry.getValue()));
		return sorted;
	}
	
	private static class LocaleLabelComparator implements Comparator<Object> {
		public int compareEntriesByLabel(Map.Entry<String,Locale> e1, Map.Entry<String,Locale> e2) {
			// Plain String.compareTo, so the ordering is case-sensitive by character code.
			return e1.getValue().getLabel().compareTo(e2.getValue().getLabel());
		}
		@Override
		public int compare(Object o1, Object o2) {
			return compareEntriesByLabel((Map.Entry<String,Locale>)o1, (Map.Entry<String,Locale>)o2);
		}
	}
	
	public Map<String, String> getTimezones() {
		// The age check, reload and timestamp update run under one lock, so two callers never
		// reload at once and none sees a cache paired with the wrong timestamp.
		synchronized (cacheLock) {
			long elapsed = System.nanoTime() - lastTimezoneRefresh;
			if (timezoneCache == null || elapsed > ZONE_CACHE_TTL_NANOS) {
				timezoneCache = loadTimezones();
				lastTimezoneRefresh = System.nanoTime();
			}
			
			return timezoneCache;
		}
	}
	
	private Map<String, String> loadTimezones() {
        Set<String> availableZoneIds = ZoneId.getAvailableZoneIds();
        // Each zone's offset is the one in effect at the current local date and time, so a
        // daylight-saving zone shows its summer or winter offset depending on when the cache was
        // loaded.
        LocalDateTime now = LocalDateTime.now();

        List<ZoneEntry> zones = new ArrayList<>(availableZoneIds.size());
        for (String zoneId : availableZoneIds) {
        	ZoneId zone = ZoneId.of(zoneId);
            ZoneOffset currentOffset = zone.getRules().getOffset(now);
            ZoneEntry ze = new ZoneEntry();
            ze.zoneId = zone.toString();
            ze.offset = currentOffset;
            zones.add(ze);
        }
        Collections.sort(zones);

        Map<String, String> result = new LinkedHashMap<>();
        for (ZoneEntry zone : zones) {
        	String offset = zone.offset.getId();
        	// ZoneOffset.UTC has the id "Z"; replacing it keeps every label in the "+hh:mm" form,
        	// as in "+00:00 (UTC)".
        	if (offset.equals("Z")) {
        		offset = "+00:00";
        	}
            String entry = offset 
                    + " (" + zone.zoneId + ")";
            // Keys are zone ids, which validateColumnFormat checks against; values are display
            // labels such as "+01:00 (Europe/Paris)" in winter.
            result.put(zone.zoneId, entry);
        }
        return result;
	}
	
    private static class ZoneEntry implements Comparable {
    	private String zoneId;
        private ZoneOffset offset;
        
        // orders by offset (as ZoneOffset compares), then by zone id
        public int compareZones(ZoneEntry that) {
            // ZoneOffset's natural order puts larger offsets first, so comparing that against this
            // reverses it into west-to-east order: "-05:00" zones come before "+01:00" zones, and
            // equal offsets fall back to zone id order.
            int v = that.offset.compareTo(this.offset);
            if (v != 0) {
                return v;
            }

            return zoneId.compareTo(that.zoneId);
        }
        
        @Override
		public int hashCode() {
			return Objects.hash(this.zoneId, this.offset);
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) { 
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			ZoneEntry other = (ZoneEntry) obj;
			return Objects.equals(this.zoneId, other.zoneId) && Objects.equals(this.offset, other.offset);
		}

		@Override
		public int compareTo(Object o) {
			return compareZones((ZoneEntry)o);
		}
    }

	public ValidateColumnFormatResult validateColumnFormat(ValidateColumnFormatProperties properties) {
		ValidateColumnFormatResult result = new ValidateColumnFormatResult();
		// Starts valid; only addError clears the flag, and errors accumulate instead of stopping
		// at the first.
		result.setValid(true);

		PrimitiveType primitiveType = properties.getPrimitiveType();
		String format = properties.getFormat();
		String locale = properties.getLocale();
		String timezone = properties.getTimezone();

		if (primitiveType == null) {
			addError(result, "Required parameter 'primitiveType' is missing.");
		} else {
			switch (primitiveType) {
			case DATE:
				// Date columns are checked against the full locale list, since getLocales filters
				// only the numeric types.
				checkLocale(primitiveType, properties.getLocale(), result);
				if (timezone == null) {
					addError(result, "Parameter 'timezone' is required for '" + PrimitiveType.DATE.getValue() + "' primitiveType.");
				} else {
					// Only zone ids from the cached getTimezones map are accepted, so a raw offset
					// such as "+02:00" is rejected.
					if (!getTimezones().containsKey(timezone)) {
						addError(result, "Invalid timezone '" + timezone + "'.");
					}
				}
				// The formatter is built only when every earlier check passed and a format was
				// given; a null format counts as valid.
				if (result.getValid() && format != null) {
					try {
						DateFormatterFactory.getFormatter(format, locale, timezone);
					} catch (IllegalArgumentException e) {
						addError(result, e.getMessage());
					}
				}
				break;
			case DECIMAL:
			case INTEGER:
				// Numeric locales must come from the short sample list getLocalesForType returns,
				// not from the full locale list.
				checkLocale(primitiveType, properties.getLocale(), result);
				if (timezone != null) {
					addError(result, "Parameter 'timezone' is intended only for '" + PrimitiveType.DATE.getValue() + "' primitiveType.");
				}
				if (result.getValid() && format != null) {
					try {
						NumericFormatterFactory.getFormatter(format, locale);
					} catch (IllegalArgumentException e) {
						addError(result, e.getMessage());
					}
				}
				break;
			// STRING and BOOLEAN columns have no format settings, so they land here and are
			// reported as invalid.
			default:
				addError(result, "Invalid primitiveType '" + primitiveType.getValue() + "'.");
				break;
			}
		}
		return result;
	}

	private void checkLocale(PrimitiveType primitiveType, String locale, ValidateColumnFormatResult result) {
		if (locale == null) {
			addError(result, "Required parameter 'locale' is missing.");
		} else if (!getLocales(primitiveType).containsKey(locale)) {
			addError(result, "Invalid locale '" + locale + "'.");
		}
	}

	/**
	 * Joins messages with newlines, so a missing locale and a missing timezone give "Required
	 * parameter 'locale' is missing." then a newline and the timezone message, with valid set to
	 * false.
	 */
	private void addError(ValidateColumnFormatResult result, String error) {
		result.setValid(false);
		if (result.getError() == null) {
			result.setError(error);
		} else {
			result.setError(result.getError() + "\n" + error);
		}
	}

	public List<CTLFunction> getCTLFunctions() {
	    // Same lazy, lock-free caching as the locale map; later callers get the list fetched with
	    // the first caller's session token.
	    if (ctlFunctionCache == null) {
	        
	        List<FunctionSignature> signatures = getServerFacade().getWranglerCTLFunctions(getSessionToken());
	        ArrayList<CTLFunction> functions = new ArrayList<CTLFunction>(signatures.size());
	        for (FunctionSignature signature : signatures) {
	            functions.add(convertCTLFunction(signature));
	        }
	        Collections.sort(functions, new CTLFunctionComparator());
	        ctlFunctionCache = Collections.unmodifiableList(functions);
	    }
	    return ctlFunctionCache;
	}

    private static class CTLFunctionComparator implements Comparator {
        public int compareFunctions(CTLFunction f1, CTLFunction f2) {
            int v;
            // Orders by name ignoring case, then by parameter count, then by parameter type text
            // pair by pair; after the count check both lists have the same size, so indexing f2
            // stays in range.
            v = f1.getName().compareToIgnoreCase(f2.getName());
            if (v != 0) {
                return v;
            }
            
            v = Integer.compare(f1.getParameters().size(), f2.getParameters().size());
            if (v != 0) {
                return v;
            }
            
            for (int i = 0; i < f1.getParameters().size(); i++) {
                v = f1.getParameters().get(i).getType().compareTo(f2.getParameters().get(i).getType());
                if (v != 0) {
                    return v;
                }
            }

            return 0;
        }
        @Override
        public int compare(Object o1, Object o2) {
            return compareFunctions((CTLFunction)o1, (CTLFunction)o2);
        }
    }

    private CTLFunction convertCTLFunction(FunctionSignature signature) {
        CTLFunction function = new CTLFunction();
        function.setName(signature.getName());
        function.setDescription(signature.getDescription());
        function.setReturnType(typeName(signature.getReturnType()));
        function.setParameters(new ArrayList<CTLFunctionParameter>());
        // Parameters keep the iteration order of the signature's map.
        for (Map.Entry<String,TLType> param : signature.getParameters().entrySet()) {
            CTLFunctionParameter parameter = new CTLFunctionParameter();
            parameter.setName(param.getKey());
            parameter.setType(typeName(param.getValue()));
            function.addParametersItem(parameter);
        }
        if (signature.isVariadic()) {
            // A variadic function marks its last parameter by appending "..." to its type text, so
            // a last type "T" becomes "T...".
            CTLFunctionParameter parameter = function.getParameters().get(function.getParameters().size() - 1);
            parameter.setType(parameter.getType() + "...");
        }
        return function;
    }
    
    private String typeName(TLType type) {
    	TLType dataType = type;
    	// Double and long are reported under the decimal and integer names, matching the primitive
    	// types the API offers.
    	if (dataType.isDouble()) {
    		dataType = TLTypePrimitive.DECIMAL;
    	}
    	if (dataType.isLong()) {
    		dataType = TLTypePrimitive.INTEGER;
    	}
        // Lists and maps recurse on their element, key and value types, so a list of maps prints
        // as "list[map[K, V]]", with each part named by this same method.
        if (dataType instanceof TLType.TLTypeList) {
            return "list[" + typeName(((TLType.TLTypeList)dataType).getElementType()) + "]";
        } else if (dataType instanceof TLType.TLTypeMap) {
            TLType.TLTypeMap mapType = (TLType.TLTypeMap)dataType;
            return "map[" + typeName(mapType.getKeyType()) + ", " + typeName(mapType.getValueType()) + "]";
        }
        
        return dataType.name();
    }


}
