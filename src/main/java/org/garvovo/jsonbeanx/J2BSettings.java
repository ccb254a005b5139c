package org.garvovo.jsonbeanx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Mutable settings for JSON and bean conversion; name keys are stored lowercased so lookups can
 * ignore case.
 */
public class J2BSettings {
	/**
	 * Logger for the instance
	 */
	private Logger logger;
	
	/**
	 * Map of the custom JSON field to bean setter method mappings.
	 */
	private Map<String,String> fieldMap = new HashMap<String,String>();
	
	/**
	 * Map of the custom bean getter method to JSON field mappings.
	 */
	private Map<String,String> methodMap = new HashMap<String,String>();

	private Map<Class,String> classPrefixes = new HashMap<Class,String>();
	
	private Set<String> unloggableFields = new HashSet<String>();
	
	private Map<Class,Set<String>> requiredFields = new HashMap<Class,Set<String>>();

	/**
	 * Flag whether an exception mapping an object property is fatal.
	 */
	private boolean mappingFailureFatal;
	
	/**
	 * Flag skipping null values instead of null out the setter.
	 */
	private boolean skipNullValues;
	
	/**
	 * Flag to allow field mappings to come through even if they have no corresponding
	 * JSON field.
	 */
	private boolean allowMappedDuplicates;
	
	/**
	 * Default date format.  Follows Java simple date format syntax.
	 */
	private String dateFormat;
	
	/**
	 * Set the Logger instance, a common mechanism to get Java log messages.
	 * @param logger Logger instance
	 */
	public void setLogger(Logger logger) {
		// Null is allowed and turns logging off, since log and isLoggable check for it.
		this.logger = logger;
	}

	/**
	 * Retrieves the active Logger instance.
	 * @return Active Logger instance.  May be null.
	 */
	public Logger getLogger() {
		return logger;
	}

	/**
	 * Logs a message to the active Logger instance, if available.
	 * @param level Logging level
	 * @param msg Message to log
	 * @param nested Throwable to pass in with the error
	 */
	public void log(Level level, String msg, Throwable nested) {
		if (logger != null) {
			logger.log(level, msg, nested);
		}
	}
	
	/**
	 * Does the Logger instance think it's loggable at the provided level?
	 * @param level Logging level to check
	 * @return True if the logger will log the item, false otherwise
	 */
	public boolean isLoggable(Level level) {
		if (logger != null) {
			return logger.isLoggable(level);
		}
		
		// With no logger, callers checking this can skip building messages that would be dropped.
		return false;
	}


	/**
	 * Add a field mapping override to the internal mapping.  The mapping will be used
	 * when trying to convert a specific JSON field.  If the field is not present in
	 * the custom mapping, the default field convention handling will be used.
	 * @param jsonFieldName Field in the JSON data
	 * @param setterMethodName Name of the setter method that should handle the value
	 */
	public void addFieldMapping(String jsonFieldName, String setterMethodName) {
		// Keys that differ only in case collide, and the last mapping wins. A null field name
		// throws NullPointerException.
		fieldMap.put(jsonFieldName.toLowerCase(), setterMethodName);
	}
	
	/**
	 * Get the custom field mappings.
	 * @return Map of JSON field to setter method name mappings.
	 */
	public Map<String, String> getFieldMap() {
		// This is the live map, so changes made by the caller change these settings.
		return this.fieldMap;
	}

	/**
	 * Add a method mapping override to the internal mapping.  The mapping
	 * will be used when trying to convert a specific property from POJO to
	 * a JSON convertible object.  If the getter method is not present in the
	 * custom mapping, the default convention handling will be used.
	 * @param getterMethodName Name of the getter method
	 * @param jsonFieldName Name of the resulting JSON field
	 */
	public void addMethodMapping(String getterMethodName, String jsonFieldName) {
		// As with field mappings, "getName" and "GETNAME" share one entry, and a null name throws.
		methodMap.put(getterMethodName.toLowerCase(), jsonFieldName);
	}
	
	/**
	 * Return the custom method mappings.
	 * @return Map of getter method to JSON field name mappings
	 */
	public Map<String,String> getMethodMap() {
		return this.methodMap;
	}
	
	/**
	 * Set if mapping failures should cause a fatal exception
	 * @param isFatal True if failures should be fatal, false if log and skip
	 */
	public void setMappingFailureFatal(boolean isFatal) {
		this.mappingFailureFatal = isFatal;
	}
	
	/**
	 * Check to see if exceptions mapping data to a POJO are fatal
	 * @return True if they should be, false if log and skip
	 */
	public boolean isMappingFailureFatal() {
		return this.mappingFailureFatal;
	}
	
	/**
	 * Determine if null values should be skipped or explicitly set to null
	 * @return True to skip setting values if null, false to set them to null.
	 */
	public boolean shouldSkipNullValues() {
		return this.skipNullValues;
	}
	
	/**
	 * Set if null values should be skipped or explicitly set to null
	 * @param skipNullValues True to skip setting values if null, false to set them to null.
	 */
	public void setSkipNullValues(boolean skipNullValues) {
		this.skipNullValues = skipNullValues;
	}
	
	/**
	 * Retrieve the assumed date format
	 * @return Date format to use when parsing if specified elsewhere, or null
	 */
	public String getDateFormat() { return dateFormat; }
	
	/**
	 * Set the default date format to use when parsing if one is not specified
	 * @param dateFormat A Java date format; see Java docs on SimpleDateFormat
	 */
	public void setDateFormat(String dateFormat) { this.dateFormat = dateFormat; }
	
	/**
	 * Add a JSON prefix for a SELECTED class in a collection that should be skipped when
	 * reading in a POJO out of a JSON blob.  For instance, if you have a collection of
	 * differing classes in a List, you may want to setup the mapping for where to find
	 * that class type in the JSON document.
	 * @param clazz Class to use in the prefix mapping
	 * @param fieldName JSON field to find the class identifier
	 */
	public void addJSONClassPrefix(Class clazz, String fieldName) {
		// A null class is ignored without error. A null field name is stored, and reads back the
		// same as no mapping.
		if (clazz != null) {
			classPrefixes.put(clazz, fieldName);
		}
	}
	
	/**
	 * Get the configured JSON field that holds a class identifier when converting
	 * JSON to POJO
	 * @param clazz Class to retrieve the mapping for 
	 * @return Field name holding the class identifier
	 */
	public String getJSONClassPrefix(Class clazz) {
		// Exact class match only; a subclass does not inherit its parent's prefix.
		return classPrefixes.get(clazz);
	}

	/**
	 * Determine if field setter mappings that don't have associated JSON fields should
	 * cause an error or not.
	 * @return True if it should go unreported/unmapped, false otherwise
	 */
	public boolean shouldAllowMappedDuplicates() {
		return allowMappedDuplicates;
	}
	
	/**
	 * Determine if field setter mappings that don't have associated JSON fields should
	 * be errors.
	 * @param allowMappedDuplicates True if they should be ignored, false if they should
	 * 		be treated as mapping errors
	 */
	public void setAllowMappedDuplicates(boolean allowMappedDuplicates) {
		this.allowMappedDuplicates = allowMappedDuplicates;
	}
	
	/**
	 * Add a field to the no-log list
	 * @param fieldname Field to NOT log
	 */
	public void addUnloggableField(String fieldname) {
		if (fieldname != null) {
			// Lowercased so isFieldLoggable matches regardless of case.
			unloggableFields.add(fieldname.toLowerCase());
		}
	}
	
	
	/**
	 * Remove a field from the no-log list
	 * @param fieldname Field to log
	 */
	public void removeUnloggableField(String fieldname) {
		if (fieldname != null) {
			unloggableFields.remove(fieldname.toLowerCase());
		}
	}
	
	/**
	 * Check to see if a field should be logged
	 * @param fieldname Field to check
	 * @return True if it is loggable, false if not
	 */
	public boolean isFieldLoggable(String fieldname) {
		if (fieldname != null) {
			return !unloggableFields.contains(fieldname.toLowerCase());
		} else {
			// Null names are treated as loggable because they can never be on the no-log list.
			return true;
		}
	}
	
	/**
	 * Add a field who's presence is required when processing the given object.
	 * An exception should be raised if the given field is not present in the JSON
	 * data.
	 * @param clazz Class running the validation
	 * @param fieldName Field to be found in the JSON input
	 */
	public void addRequiredField(Class clazz, String fieldName) {
		if (clazz != null && fieldName != null) {
			// A class with no entry yet gets a fresh set that is not stored, so the put below is
			// what keeps the first added field.
			Set<String> fields = getRequiredFields(clazz);
			fields.add(fieldName.toLowerCase());
			requiredFields.put(clazz, fields);
		}
	}
	
	/**
	 * Remove a field that was previously be required to be in the JSON
	 * @param clazz Class running the validation
	 * @param fieldName Field that should no longer be required
	 */
	public void removeRequiredField(Class clazz, String fieldName) {
		if (clazz != null && fieldName != null) {
			Set<String> fields = getRequiredFields(clazz);
			fields.remove(fieldName.toLowerCase());
			// For a class with no entry, this stores an empty set, which behaves the same as no
			// entry.
			requiredFields.put(clazz, fields);			
		}
	}
	
	/**
	 * Return the set of required fields for the object being processed
	 * @param clazz Class running the validation
	 * @return Set of required fields
	 */
	public Set<String> getRequiredFields(Class clazz) {
		// For a known class this is the live set; for an unknown class it is a new empty set, and
		// adding to it has no effect.
		Set<String> fields = requiredFields.get(clazz);
		if (fields == null) {
			fields = new HashSet<String>();
		}
		
		return fields;
	}
	
	/**
	 * Get the missing fields for the class of the given object and a Map containing the
	 * JSON object that should be analyzed
	 * @param subject Object whose class's required fields are checked
	 * @param map JSON data, in Map form
	 * @return List of the missing field names
	 */
	public List<String> getMissingFields(Object subject, Map map) {
		// A null subject throws here. A null map is safe only when the class has no required
		// fields, because of the early return.
		Set<String> fields = getRequiredFields(subject.getClass());
		List<String> missing = new ArrayList<String>();
		if (fields.size() == 0) {
			return missing;
		}
		
		// Required names are lowercased but JSON keys keep their case, so each key is compared
		// ignoring case; "email" matches "EMail". Non-string keys are compared by toString.
		Set keys = map.keySet();
		for (String field : fields) {
			boolean found = false;
			
			for (Object key : keys) {
				// A null key can never satisfy a required field.
				if (key == null) {
					// Don't bother, not valid anyway
					// Continue to next item in keys list
					continue;
				}
				
				if (field.equalsIgnoreCase(key.toString())) {
					// We found a match, good to go
					found = true;
					break;
				}
			}
			
			if (!found) {
				// Names are reported lowercased, in hash-set order rather than the order they were
				// added.
				missing.add(field);
			}
		}
		
		return missing;
	}
}
