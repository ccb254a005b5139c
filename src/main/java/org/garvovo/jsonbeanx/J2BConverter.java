package org.garvovo.jsonbeanx;

import com.ibm.commons.util.io.json.JsonGenerator;
import com.ibm.commons.util.io.json.JsonJavaFactory;
import com.ibm.commons.util.io.json.JsonParser;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

/**
 * J2BConverter creates beans from JSON data. Beans can be single objects or represent multiple records
 */
@SuppressWarnings("unchecked")
public class J2BConverter {
	
	/** Current version of J2BConverter */
	public static final String VERSION = "0.9.1";
	
	/** Value to display when unloggable data is found */
	public static final String UNLOGGABLE_FIELD_VALUE = "REDACTED";
	
	private J2BSettings settings;
	
	// Used for logging only
	private String currentField;
	
	private J2BConverter() {
		this(null);
	}
	private J2BConverter(J2BSettings config) {
		// Defaults replace a null config, so settings is non-null in every method below.
		this.settings = config == null ? new J2BSettings() : config;
	}
	
	/**
	 * Creates a bean or List of beans of type T from the provided json using default settings
	 * @param <T> The type of bean to be used
	 * @param beanClass The class of the bean to be used
	 * @param json JSON data representing one or more records
	 * @return List of beans created from the json data
	 * @throws J2BException if an invalid value or data type is encountered
	 */
	@SuppressWarnings("rawtypes")
	public static <T> List<T> jsonToBean(Class<T> beanClass, String json) throws J2BException {
		return jsonToBean(beanClass, json, null);
	}
	
	/**
	 * Creates a bean or List of beans of type T from the provided json using provided settings
	 * @param <T> The type of bean to be created
	 * @param beanClass The class of the bean to be created
	 * @param json JSON data representing one or more records
	 * @param settings Optional settings created to provide logging, error handling, and/or mapping classes and field names
	 * @return List of beans created from the json data
	 * @throws J2BException if an invalid value or data type is encountered
	 */
	@SuppressWarnings("rawtypes")
	public static <T> List<T> jsonToBean(Class<T> beanClass, String json, J2BSettings settings) throws J2BException {
		J2BConverter converter = new J2BConverter(settings);
		return converter.jsonToBeanImpl(beanClass, json);
	}
	
	/*
	 * Convert a JSON string into a bean or list of beans
	 */
	@SuppressWarnings({ "static-access", "rawtypes" })
	private <T> List<T> jsonToBeanImpl(Class<T> beanClass, String json) throws J2BException {
		// Object tree built with Lotus JSON parser
		T bean = null;
		Object parsedJson;

		// Create an instance of whatever type we're using for the bean
		try {
			bean = createInstance(beanClass);
		} catch( Exception e ) {
			throw handleError("Error creating instance of bean class: " + e.getLocalizedMessage(), e);
		}
			
		try {
			// Create a tree of Java objects using the Lotus json library
			parsedJson = JsonParser.fromJson(JsonJavaFactory.instance, json);
			// A top-level JSON string is rejected. Only an object or array tree can be mapped onto
			// beans.
			if (parsedJson instanceof String) {
				throw handleError("json could not be parsed", null);
			}
		} catch (Exception e) {
			throw handleError("Error parsing json: " + e.getLocalizedMessage(), e);
		}
		
		Object parsed = null;
		// Now create an object from the parsed JSON
		try {
			parsed = buildObjectFromJSON(bean, null, parsedJson);
			// A null result, from a JSON null or an empty object, maps to an empty list rather
			// than null.
			if (parsed == null) {
				return new ArrayList<T>();
			}
		} catch( Exception e ) {
			// See if we have a logger set. If not, it's possible that they'll enable
			// logging if they see full info, so tell them to enable it
			String noLoggerMessage = settings.getLogger() != null ? "" : 
				". Please add a logger to the J2BSettings used when calling this method to see additional information " + 
				"about the chain of events that occurred when this error happened.";
			throw handleError("Error creating bean: " + e.getLocalizedMessage() + noLoggerMessage, e);
		}
	
		try {
			// A top-level array comes back as a List of records, and a single object comes back as
			// the populated bean.
			if (parsed instanceof List) {
				return (List<T>)parsed;
			} else {
				List<T> list = new ArrayList<T>();
				list.add((T)parsed);
				return list;
			}
		} catch (Exception e) {
			throw handleError("Error casting parsed result to bean class: " + e.getLocalizedMessage(), e);
		}
	}
	
	/** Basic error handling. Any exceptions or error messages should be funneled here */
	private J2BException handleError(String message, Throwable t ) {
		// An existing J2BException is passed back unwrapped so nested failures keep one cause
		// chain. Only the new message is logged.
		if (t instanceof J2BException) {
			settings.log(Level.WARNING, message, null);
			return (J2BException)t;
		}
		J2BException j2be = new J2BException(message, t);
		// With no cause, the new exception is logged itself so the log still carries a stack
		// trace.
		settings.log(Level.WARNING, message, t == null ? j2be : t);
		return j2be;
	}
	
	
	/*
	 * Creates a string of converted values that can be logged. 
	 */
	private String getLoggableValue(String fieldName, Object value) {
		String loggableValue;
		
		if (value == null) {
			loggableValue = "null";
		// Pull out the keys for Java Maps, don't bother with anything crazier than that
		} else if (value instanceof Map) {
			Map map = (Map)value;
			StringBuilder sb = new StringBuilder();
			String sep = "";
			sb.append("{");
			for (Object key : map.keySet()) {
				sb.append(sep).append(key);
				sep = ", ";
			}
			sb.append("}");
			loggableValue = sb.toString();

		// Pull out the values for Java Lists and arrays
		} else if (value instanceof List || value.getClass().isArray()) {
			List list = value instanceof List ? (List)value : this.arrayToList(value, value.getClass().getComponentType());
			StringBuilder sb = new StringBuilder();
			String sep = "";
			sb.append("[");
			for (Object item : list) {
				String listVal = item instanceof Map ? "Map" : getLoggableValue(fieldName, item);
				sb.append(sep).append(listVal);
				sep = ", ";
			}
			sb.append("]");
			loggableValue = sb.toString();

		// Now check to see if we have a simple datatype that we can show
		} else if (!isNativeClass(value.getClass())) {
			loggableValue = "(Object of type " + value.getClass().getSimpleName() + ")";
			
		// If we've made it this far, we can show the field value
		} else if (settings.isFieldLoggable(fieldName)) {
			loggableValue = "'" + value + "'";

		// We have a simple datatype and a field we're not supposed to view
		} else {
			loggableValue = UNLOGGABLE_FIELD_VALUE;
		}
		
		return loggableValue;
	}
	
	/*
	 * Creates an instance of the provided class
	 */
	private <T> T createInstance(Class<T> clazz) throws J2BException {
		// Null and Object yield a bare Object. The Map and List interfaces get concrete types, and
		// LinkedHashMap keeps the JSON key order.
		if (clazz == null || clazz.equals(Object.class)) {
			return (T)new Object();
		} else if (clazz.equals(Map.class)) {
			return (T)new LinkedHashMap();
		} else if (clazz.equals(List.class)) {
			return (T)new ArrayList();
		} else {
			Constructor<T> constructor = null;
			// For native classes a placeholder value of the right type is used instead of a constructor
			T obj = null;
			
			boolean isNative = isNativeClass(clazz);
			
			try {
				// If the class isn't native, use the reflection API
				if (!isNative) {
					// Only the declared no-arg constructor is looked up. A class without one fails
					// here rather than at construction.
					constructor = clazz.getDeclaredConstructor();
				}
			} catch (Exception e) {
				throw handleError("Error getting public no-arg constructor of class " + clazz.getCanonicalName()
						+ ": " + e.getLocalizedMessage(), e);
			}

			try {
				// Create the instance using the Reflection API or another way if it's native

				// If it's a built-in class, use the converted instance
				if (isNative) {
					if (clazz.isInstance("")) {
						obj = (T)"";
					} else if (clazz.isInstance(true) || Boolean.class.isAssignableFrom(clazz)) {
						obj = (T)Boolean.FALSE;
					} else {
						// Numeric native types get a placeholder by narrowing a Float. An int or
						// long target gets 0, a double gets about 0.2. Callers only use the
						// placeholder's runtime class, never its value.
						obj = (T)convertValue(new Float(0.2), clazz);
					}
				// Otherwise use the constructor
				} else {
					obj = constructor.newInstance();
				}
			} catch (Throwable e) {
				throw handleError("Error creating instance of class " + clazz.getCanonicalName() + ": "
						+ e.getLocalizedMessage(), e);
			}
			return obj;
		}
	}
	
	/**
	 * Builds a single Java object from the provided JSON data.
	 */
	@SuppressWarnings({"rawtypes"})
	private Object buildObjectFromJSON(Object parent, String fieldName, Object value) throws J2BException {
		Method foundMethod;

		// A null record or a missing parent produces null. A null field value goes on to its
		// setter, where skipNullValues decides.
		if (parent == null || (value == null && fieldName == null)) {
			return null;
		}
		
		Class parentClass = parent.getClass();
		
		try {
			// Keep this variable around for logging purposes
			if (fieldName != null) {
				// Only named fields overwrite this, so errors raised inside nested objects report
				// the last named field.
				this.currentField = fieldName;
			}
			// If we don't know the field name, check to see if we have multiple objects to process
			if (fieldName == null) {
				// Process a list as an array of records to create
				if (value instanceof List) {
					List list = (List)value;
					List result = new ArrayList();
					for (Object object : list) {
						// Each array element gets a fresh instance of the parent's class, so
						// records never share state.
						Object record = createInstance(parentClass);
						Object parsedObj = buildObjectFromJSON(record, fieldName, object);
						
						// Elements that come back null, such as JSON nulls or empty objects, are
						// dropped only when skipNullValues is set.
						if (parsedObj == null && settings.shouldSkipNullValues()) {
							continue;
						}
						
						result.add(parsedObj);
					}
					return result;
					
				// If we have a Map as the value, populate the parent's fields from it
				} else if (value instanceof Map) {
					Map map = (Map)value;
					// An empty object yields null rather than a default bean, so a top-level {}
					// returns an empty list.
					if (map.size() == 0) {
						return null;
					}
					
					// The result is discarded. The call only throws when a JSON object is aimed at
					// a native type such as Integer, which an object cannot fill.
					convertValue(value, parentClass);

					if (parent instanceof Date) {
						this.dateToString(value); 
					}

					// Check to see if we have a prefix for the current class that we're
					// going to scan for.
					String classFieldName = settings.getJSONClassPrefix(parentClass);
					
					// A prefixed class must arrive wrapped as {"prefix": {...}}. The wrapper needs
					// exactly one key, matched case-insensitively, and its value must be an
					// object. Nested beans also pass through here, because they recurse with a
					// null field name.
					if (fieldName == null && classFieldName != null) {
					
						settings.log(Level.FINE, "Using '" + classFieldName + "' as a prefix for class " + parentClass.getSimpleName(), null);
						
						if (map.size() != 1) {
							throw handleError("Unexpected format: Value for prefixed class " + parentClass.getSimpleName() +
									" should contain a single Map named '" + classFieldName + "' but multiple values were found", null);
						}
						
						String key = (String)map.keySet().iterator().next();
						if (!classFieldName.equalsIgnoreCase(key)) {
							throw handleError("Unexpected format: Value for prefixed class " + parentClass.getSimpleName() +
									" should contain an item named '" + classFieldName + "' but found an item named '" + key + "' instead", null);
						}
						
						Object child = map.get(key);
						if (!(child instanceof Map)) {
							throw handleError("Unexpected format: Value for prefixed class " + parentClass.getSimpleName() +
									" should contain an item named '" + classFieldName + "' of type Map, but found a value of type " +
									child.getClass().getSimpleName() + " instead", null);
						}
						
						map = (Map)child;
					}
					
					// Required fields are checked on the unwrapped map before any setter runs, so
					// a record with missing fields fails without being partly populated.
					List<String> missingFields = settings.getMissingFields(parent, map);
					if (missingFields.size() > 0) {
						throw handleError("Cannot create object of type " + parentClass.getSimpleName() + " because the" +
								" following required JSON fields are missing: " + missingFields, null);
					}					
					
					// Set each field of the parent from the map entries
					for (Object key : map.keySet()) {
						String mapKeyName = (String)key;
						Object keyVal = map.get(key);
						
						buildObjectFromJSON(parent, mapKeyName, keyVal);
					}
					
					// TODO what should be returned? Do we really want the entire object?
					return parent;
				} else if (parent instanceof Date) {
					return this.valueToDate(fieldName, value);

				// If the parent is a simple type, we're going to see if the value can create the same class
				} else if (isNativeClass(parentClass)) {
					return convertValue(value, parentClass);
				} else {
					return value;
				}

			}
			
			foundMethod = null;
	
			// Default name of the method that sets the field we're current looking up
			String methodToFind = "set" + fieldName;
			
			// Process the JSON name mapping settings to check to see if we're handling this specific field
			Map fieldMap = settings.getFieldMap();
			
			// The field map can rename the setter. A null result means another JSON field is
			// already mapped to this setter and duplicates are disallowed, so this field is
			// skipped.
			methodToFind = getNameFromMap(fieldName, methodToFind, fieldMap);
			if (methodToFind == null) {
				return null;
			}
			
			// Now scan the methods we have in the class to find the correct setter set.
			for (Method method : parentClass.getMethods()) {
				// Look for 'set' + fieldName
				if (method.getName().equalsIgnoreCase(methodToFind)) {

					Type[] types = method.getParameterTypes();
					if (types.length != 1) {
						continue;
					}
					
					foundMethod = method;
					break;
				}
			}
			
			if (foundMethod == null) {
				// TODO possibly add check for "is" + fieldName in case we're processing a boolean field
				
				String message = "Setter for JSON field '" + fieldName + "' not found in " + parentClass.getCanonicalName();
				boolean fatal = settings.isMappingFailureFatal();
				if (fatal) {
					throw handleError(message, null);					
				} else {
					settings.log(Level.FINE, message, null);
					return null;
				}
			}

			Class param = foundMethod.getParameterTypes()[0];

			if (settings.isLoggable(Level.FINEST)) {
				settings.log(Level.FINEST, "Setting JSON field " + fieldName + " using method " +
						parentClass.getSimpleName() + "." + foundMethod.getName() + "(" + param.getSimpleName() + ")", null);
			}
			
			// We can now call the method since we have a parameter and a value

			if (value == null) {
				if (!settings.shouldSkipNullValues()) {
					foundMethod.invoke(parent, value);
				} else {
					settings.log(Level.FINE, "Skipping null JSON value for " + fieldName, null);
				}

			// If we're looking for a simple data type, cast it
			} else if (isNativeClass(param)) {
				// Numbers are narrowed with the Number accessors. For example, 3.9 into an int
				// setter becomes 3, and 300 into a byte becomes 44, which is 300 - 256.
				Object castableValue = convertValue(value, param);

				foundMethod.invoke(parent, castableValue);

			// If we have a map with another map in it
			} else if (value instanceof Map && param.isAssignableFrom(Map.class)) {
				Map parsedMap = buildMapFromJSON(param, foundMethod.getGenericParameterTypes(), (Map)value);
				
				foundMethod.invoke(parent, parsedMap);
				
			} else if (value instanceof Map) {
				Object paramObj = createInstance(param);
				
				buildObjectFromJSON(paramObj, null, value);
				
				foundMethod.invoke(parent, paramObj);
				
			// If we have a list and are looking for an array, pass it along
			} else if (value instanceof List && param.isArray()) {
				// Elements are converted one by one as scalars. For example, [1, 2] into an int[]
				// gives {1, 2}, and Array.set unboxes into primitive arrays.
				Object[] args = new Object[] { listToArray((List)value, param.getComponentType()) };
				foundMethod.invoke(parent, args);

			// If we have a list and are looking for a list, pass it along
			} else if (value instanceof List && param.isAssignableFrom(List.class)) {
				List parsedList = buildListFromJSON(param, foundMethod.getGenericParameterTypes(), (List)value);
				
				foundMethod.invoke(parent, parsedList);
				
			// If we're looking for a date
			} else if (param.equals(Date.class)) {
				// Convert the string or number as a Java Date
				Date dt = valueToDate(fieldName, value);
				// Pass the Date.
				foundMethod.invoke(parent, dt);
				
			// Throw an error if we received an invalid parameter type
			} else {
				throw handleError("Invalid parameter type " + value.getClass().getSimpleName() + " for '" + fieldName + "'; value should be a " + param.getName(), null);
			}
			
			if (settings.isLoggable(Level.FINEST)) {
				settings.log(Level.FINEST, "JSON value '" + fieldName + "': " + this.getLoggableValue(fieldName, value) +
						" processed using " + foundMethod.getName(), null);
			}		
			
			return parent;
		} catch( Exception e ) {
			String logFieldName = fieldName == null ? "field" : ("'" + fieldName + "'");
			throw handleError("Error getting " + logFieldName + " using " + getLoggableValue(currentField, value) +
					" (" + (value == null ? "null" : value.getClass().getSimpleName()) + ") with parent object of type " + parentClass.getSimpleName(), e);
		}
	}
	
	/*
	 * listToArray converts a List object to an array of the correct class
	 */
	private Object listToArray(List list, Class clazz) throws J2BException {
		Object arr = Array.newInstance(clazz, list.size());
		for (int i = 0; i < list.size(); i++) {
			Array.set(arr, i, convertValue(list.get(i), clazz));
		}
		return arr;
	}
	
	/* 
	 * arrayToList is used if a JSON value needs to be converted to a List
	 */
	private List arrayToList(Object value, Class clazz) {
		List list = new ArrayList();
		int length = Array.getLength(value);
		for (int i = 0; i < length; i++) {
			list.add(Array.get(value, i));
		}
		return list;
	}
	
	/*
	 * Builds a list or a single item from the passed JSON Lotus Java object
	 */
	@SuppressWarnings({"rawtypes"})
	private List buildListFromJSON(Class paramClass, Type[] paramTypes, List value) throws J2BException {
		Class listItemClass = Object.class; 
		// Pull out the type of class if it's a list of some type

		try {
			if(value.size()==0){
				return (List)createInstance(paramClass);
			}else{
				if (paramTypes.length > 0) {
					// The element class comes from the first generic argument. A raw List keeps
					// Object as the element class.
					listItemClass = getClassFromType(paramTypes[0], 0);
				}
	
				Object listItemObject = createInstance(listItemClass);
	
				return (List)buildObjectFromJSON(listItemObject, null, value);
				
			}
		} catch( Exception e ) {
			throw handleError("Error building list using " + listItemClass, e);
		}
	}

	/*
	 * Builds a map from the passed JSON Lotus Java object
	 */
	@SuppressWarnings({"rawtypes"})
	private Map buildMapFromJSON(Class paramClass, Type[] paramTypes, Map value) throws J2BException {
		// Pull out the key and value classes if it's a parameterized map
		Class keyClass = null;		
		Class valueClass = null;
		
		try {
			Map returnMap = (Map)createInstance(paramClass);
			if(value.size()==0){
				return returnMap;
			}else{
				
				if (paramTypes.length != 0 && paramTypes[0] instanceof ParameterizedType ) {
				
					keyClass = getClassFromType(paramTypes[0], 0);
					valueClass = getClassFromType(paramTypes[0], 1);
	
					// Map keys must be native, because each JSON key is a String that goes through
					// convertValue.
					if (!this.isNativeClass(keyClass)) {
						throw handleError("Cannot use class of type " + keyClass.getSimpleName() + " as a map key", null);
					}
					
					Object mapValue;
					for (Object key : value.keySet()) {
						// Each value gets a fresh instance, so map values never share state.
						mapValue = buildObjectFromJSON(createInstance(valueClass), null, value.get(key));
						
						returnMap.put(convertValue(key, keyClass), mapValue);
					}
					
					return returnMap;
					
				} else {
					// For a raw Map parameter, the parsed map is passed to the setter as is.
					return value;
				}

				// TODO add support for maps with maps etc			
			}
		} catch( Exception e ) {
			throw handleError("Error building map using <" + (keyClass == null ? "null" : keyClass.getSimpleName()) + ", "
					+ (valueClass == null ? "null" : valueClass.getSimpleName()) + ">", e);
		}
	}
	
	private Class getClassFromType(Type type, int index) throws ClassNotFoundException {
		if (type instanceof ParameterizedType) {
			ParameterizedType pt = (ParameterizedType)type;
			String typeClass = pt.getActualTypeArguments()[index].toString();
			
			// Class.toString prefixes "class ". Stripping it leaves the name Class.forName needs,
			// so "class java.lang.String" becomes "java.lang.String".
			if (typeClass.startsWith("class ")) {
				typeClass = typeClass.substring(6);
			}
			
			return Class.forName(typeClass);
		} else {
			// A raw, non-parameterized type yields null.
			return null;
		}
	}
	

	private boolean isNativeClass(Class clazz)  {
		
		// Object, Serializable, Comparable and CharSequence also count as native here, because a
		// Boolean or a String is an instance of them. So a setter typed as Object receives the
		// parsed value unchanged.
		if (Number.class.isAssignableFrom(clazz) || Boolean.class.isAssignableFrom(clazz) || clazz.isInstance(false) || clazz.isInstance("") || clazz.isPrimitive()) {
			return true;
		}
		
		return false;
	}
	
	/*
	 * Converts a value for a bean's field to the correct class if needed
	 * TODO accommodate Date datatypes
	 */
	@SuppressWarnings({ "rawtypes" })
	private Object convertValue(Object value, Class castingClass) throws J2BException {
		
		Object castedValue = value;
		boolean converted = true;
		
		if (value instanceof Number) {
			Number n = (Number)value;
			if (byte.class.equals(castingClass) || Byte.class.equals(castingClass)) {
				castedValue = n.byteValue();
			} else if (int.class.equals(castingClass) || Integer.class.equals(castingClass)) {
				castedValue = n.intValue();
			} else if (long.class.equals(castingClass) || Long.class.equals(castingClass)) {
				castedValue = n.longValue();
			} else if (short.class.equals(castingClass) || Short.class.equals(castingClass)) {
				castedValue = n.shortValue();
			} else if (double.class.equals(castingClass) || Double.class.equals(castingClass)) {
				castedValue = n.doubleValue();
			} else if (float.class.equals(castingClass) || Float.class.equals(castingClass)) {
				castedValue = n.floatValue();
			// Otherwise set converted = false
			} else {
				converted = false;
			}

		} else if (value instanceof Boolean) {
			if (boolean.class.equals(castingClass) || Boolean.class.equals(castingClass)) {
				boolean b = (Boolean)value;
				castedValue = b;
			} else {
				converted = false;
			}
		} else {
			converted = false;
		}

		// Only native targets are checked. A non-native target gets the value back unchanged, with
		// no type check.
		if (this.isNativeClass(castingClass) && !converted && !castingClass.isInstance(castedValue)) {
			throw handleError("JSON value " + this.getLoggableValue(currentField, value) + " from field '" + this.currentField +
					"' will not map to " + castingClass.getCanonicalName(), null);
		
		}

		return castedValue;
	}
	

	private String getNameFromMap(String key, String defaultValue, Map<String, String> map) {
		String mapName = defaultValue;
		if (map == null) { return mapName; }
		
		// Map keys are looked up lowercased, so the map must be keyed in lower case for entries to
		// match.
		if (key != null && map.containsKey(key.toLowerCase())) {
			mapName = map.get(key.toLowerCase());
			
			String message = "using settings to map " + mapName + " to " + key;
			if (settings.isLoggable(Level.FINE)) {
				settings.log(Level.FINE, message, null);
			}

			return mapName;
		}
		
		// This is a reverse check: if any map entry targets the default name, the unmapped use of
		// that name is dropped. This stops two JSON fields from setting the same method. With a
		// null default, the check is skipped.
		if (defaultValue != null && !settings.shouldAllowMappedDuplicates()) {

			for (Object mapKey : map.keySet()) {
				// If we have a field that's mapped to the default value, skip it
				if (defaultValue.equalsIgnoreCase(map.get(mapKey))) {
					String message = "skipping " + key + " because " + defaultValue + " is mapped to " + mapKey + " in "
							+ "settings and allowMappedDuplicates = false";
					if (settings.isLoggable(Level.FINE)) {
						settings.log(Level.FINE, message, null);
					}
					return null;
				}	
			}
		}
		
		return mapName;
	}
	
	/**
	 * Converts an object, typically a POJI (Plain Old Java Interface), to a JSON-formatted string
	 */
	public static String beanToJson(Object bean) throws J2BException {
		return beanToJson(bean, null);
	}
	
	/**
	 * Converts an object, typically a POJI (Plain Old Java Interface), to a JSON-formatted string
	 * with the specified settings applied
	 */
	public static String beanToJson(Object bean, J2BSettings settings) throws J2BException {
		J2BConverter converter = new J2BConverter(settings);
		return converter.beanToJsonImpl(bean);
	}

	private String beanToJsonImpl(Object bean) throws J2BException {
		Object parsedBean = this.createJsonMap(bean);
		try {
			return JsonGenerator.toJson(JsonJavaFactory.instance, parsedBean);
		} catch (Exception e) {
			throw handleError("JsonGenerator error: " + e.getLocalizedMessage(), e);
		}
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private Object createJsonMap(Object bean) throws J2BException {
		// A HashMap is used, so the generated JSON does not keep getter order.
		Map result = new HashMap();
		
		// A null bean becomes {}, and Map keys are written using toString.
		if (bean == null) {
			return result;
		} else if (bean instanceof Map) {
			Map map = (Map)bean;
			for (Object key : map.keySet()) {
				result.put(key.toString(), this.createJsonMap(map.get(key)));
			}
			return result;
		}

		List beanList = null;
		
		// Check to see if it's an array of some type
		if (bean.getClass().isArray()) {
			beanList = arrayToList(bean, bean.getClass().getComponentType());
			
		// Or is it a List?  
		} else if (bean instanceof List) {
			beanList = (List)bean;
		}
		
		if (beanList != null) {
			List list = new ArrayList();
			for (Object item : beanList) {
				Object convertedItem = this.createJsonMap(item);
				if (convertedItem == null && settings.shouldSkipNullValues()) {
					continue;
				}
				list.add(convertedItem);
			}
			return list;
		}
		
		// If we have a bean with multiple fields
		Class beanClass = bean.getClass();
		Map<String, String> nameMap = settings == null ? new HashMap<String, String>() : settings.getMethodMap();
		
		
		// This yields null, dropping the whole bean, when another method-map entry targets its
		// simple class name and duplicates are disallowed.
		String beanCheck = getNameFromMap(beanClass.getSimpleName(), beanClass.getSimpleName(), nameMap);
		if (beanCheck == null) {
			return null;
		}
		
		if (isNativeClass(beanClass)) {
			return bean;
		}
		
		// If we're given a Date, convert it to a String based on our given format
		if (beanClass.equals(Date.class)) {
			return this.dateToString(bean);
		}
		
		// Otherwise it might be a POJI so let's process the methods to see what there is to find
		Object value;
		Map beanValues = new HashMap();
		
		for (Method method : beanClass.getMethods()) {
			String methodName = method.getName();
			
			// For the reverse-mapping check, "getName" gives "Name". Names of three characters or
			// fewer skip that check.
			String fn = methodName.length() > 3 ? methodName.substring(3) : null;
			
			String fieldName = getNameFromMap(methodName, fn, nameMap);
			
			if (fieldName == null) {
				continue;
			}

			Class returnType = method.getReturnType();
			if (method.getParameterTypes().length > 0 || returnType == null || methodName.equals("getClass")) {
				continue;
			}

			// Methods listed in the method map keep their mapped name. Every other method must
			// start with "get", and "getFirstName" becomes "firstName". Methods named "is" are
			// never emitted.
			if (!nameMap.containsKey(methodName.toLowerCase())) {
				// Ignore everything that doesn't start with 'get'
				if (!methodName.toLowerCase(Locale.ENGLISH).startsWith("get")) {
					continue;
				}
				// Use the Sun method of naming JavaBean getters to find the name of the field
				fieldName = lowercaseFirstLetter(methodName.substring(3));						
			}
			
			value = null;
			
			try {
				value = method.invoke(bean);
			} catch (Exception e) {
				throw handleError("Error using the method " + methodName + " in " + beanClass + ": " + e.getLocalizedMessage(), e);
			}

			if (settings.isLoggable(Level.FINEST) && !(value instanceof List) && !(value instanceof Map)) {
				this.settings.log(Level.FINEST, "Method " + beanClass.getSimpleName() + "." + methodName + "() returned " 
						+ this.getLoggableValue(fieldName, value) + ", which will be mapped to JSON field " + fieldName, null);
			}
			
			if (value == null) {
				if (settings.shouldSkipNullValues()) {
					this.settings.log(Level.FINE, "Skipping field " + fieldName + " because value is null and skipNullValues==true", null);
				} else {
					beanValues.put(fieldName, value);
				}
			} else if (isNativeClass(value.getClass())) {				
				beanValues.put(fieldName, value);
			} else if (returnType.equals(Date.class)) {
				beanValues.put(fieldName, this.dateToString(value));
			} else {
				// Recursively create maps in the bean values				
				beanValues.put(fieldName, this.createJsonMap(value));
			}

		}

		// See if we have a prefix to add on to the returned map
		String classFieldName = settings.getJSONClassPrefix(beanClass);
		// A class prefix wraps the fields as {"prefix": {...}}, mirroring what jsonToBean expects.
		if (classFieldName != null) {

			result.put(classFieldName, beanValues);
			return result;
		}
		
		return beanValues;
	}

	@SuppressWarnings("deprecation")
	private Date valueToDate(String fieldName, Object value) throws J2BException {
		if (value instanceof Date) {
			return (Date)value;
		} else if (value instanceof Number) {
			long millis = ((Number)value).longValue();
			// Zero milliseconds, the epoch, is treated as no date and yields null.
			if (millis == 0) {
				return null;
			}
			return new Date(millis);
		} else if (value instanceof String) {
			String dval = (String)value;
			// An empty string yields null rather than a parse error.
			if (dval.length() == 0) {
				return null;
			}
			String dateFormat = settings.getDateFormat();
			
			// Convert the string as a Java Date
			DateFormat formatter = new SimpleDateFormat();
			if( dateFormat != null ) {
				formatter = new SimpleDateFormat( dateFormat );
			}
			
			Date date = null;
			try {
				date = formatter.parse( dval );
			} catch (Exception e) {
				throw handleError("Unable to convert " + this.getLoggableValue(fieldName, value) + " to a Date for '" + fieldName +
								"' using format " + dateFormat, e);
			}
			return date;
		} else {
			throw handleError("Unable to convert " + value.getClass().getSimpleName() + " to a Date for '" +
							fieldName + "'", null);
		}
	}
	
	private String dateToString(Object value) throws J2BException {
		String dateFormat = settings.getDateFormat();
		
		// Apply date format to the Date and pass the String
		
		try{
			DateFormat formatter = new SimpleDateFormat();

			if( dateFormat != null ) {
				formatter = new SimpleDateFormat( dateFormat );
			}

			return formatter.format((Date)value);
		} catch (Exception e ) {
			throw handleError("Unable to apply date format " + dateFormat + " to " + this.getLoggableValue(null, value) +
					": " + e.getLocalizedMessage(), e);
		}
	}
	
	private String lowercaseFirstLetter(String s) {
		// s must be non-empty, because charAt(0) throws on an empty string.
		String lc = String.valueOf(s.charAt(0)).toLowerCase();
		if (s.length() > 1) {
			return lc + s.substring(1);
		} else {
			return lc;
		}
	}
	
	private String uppercaseFirstLetter(String s) {
		String uc = String.valueOf(s.charAt(0)).toUpperCase();
		if (s.length() > 1) {
			return uc + s.substring(1);
		} else {
			return uc;
		}
	}
	
	/**
	 * createStubClasses creates a String containing stub POJO Java classes with the correct structure and
	 * field names. It can be used to help create a bean to work with JSON data.
	 */
	public static String createStubClasses(String json) throws J2BException {
		// Stub generation always uses default settings.
		J2BConverter converter = new J2BConverter();
		return converter.createStubClassesImpl(json);
	}
	
	private String createStubClassesImpl(String json) throws J2BException {
		// Object tree built with Lotus JSON parser
		Object parsedJson = null;
		try {
			parsedJson = JsonParser.fromJson(JsonJavaFactory.instance, json);
			if (parsedJson instanceof String) {
				throw new J2BException("json could not be parsed");
			}
		} catch (Exception e) {
			throw new J2BException("Error parsing json", e);
		}
		
		StringBuilder stub = new StringBuilder();

		// Now create an object from the parsed JSON
		try {
			this.createStub(stub, null, parsedJson);
			return stub.toString();
			
		} catch( Exception e ) {
			throw new J2BException("Error creating bean", e);
		}
	}
	
	/*
	 * Recursive method to create stub classes
	 */
	@SuppressWarnings("rawtypes")
	private String createStub(StringBuilder stub, String fieldName, Object value) throws J2BException {
		if (value == null) {
			return "";
		} else if (value instanceof Map && fieldName == null) {
			// initial call
			return this.createClass(stub, "JsonData", (Map)value);
		}
		
		Class valueClass = value.getClass();
		
		// If it's an array, return the class type of its first item
		if(valueClass.isArray()) {
			
			if (Array.getLength(value) == 0) {
				return "UNKNOWN_EMPTY[]";
			}
			
			// An array's type is inferred from its first element only.
			return this.createStub(stub, fieldName, Array.get(value, 0)) + "[]";
			
		} else if (isNativeClass(valueClass)) {
			return valueClass.getSimpleName();
			
		} else if (value instanceof List) {
			List list = (List)value;
			
			// Temporarily set as the field name to see if we can return a proper name
			String returnValue = "";
			if (list.size() > 0) {
				Object item = list.get(0);
				// A list of objects under a named field becomes a class named after that field,
				// for example "items" gives List<Items>.
				if (item instanceof Map && (fieldName != null)) {
					returnValue = this.createClass(stub, fieldName, (Map)item);
				} else {
					returnValue = this.createStub(stub, fieldName, list.get(0));
				}
				
				returnValue = "<" + returnValue + ">";
			}
			
			returnValue = "List" + returnValue;
			return returnValue;
			 
			
		} else if (value instanceof Map) {
			StringBuilder sb = new StringBuilder();
			
			Map map = (Map)value;
			for (Object keyObj : map.keySet()) {
				String key = (String)keyObj;
				Object mapValue = map.get(key);
				String fieldInfo = "";
				String comment = "";
				if (mapValue instanceof Map) {
					fieldInfo = this.createClass(stub, key, (Map)mapValue);
				} else {
					fieldInfo = this.createStub(stub, key, mapValue);
					
					// Don't include complex object data in the comments
					if (mapValue != null && !mapValue.toString().startsWith("[{")) {
						comment = "\t// " + mapValue;
					}
				}
				
				sb.append("\t");
				sb.append(fieldInfo);
				sb.append(" ").append(lowercaseFirstLetter(key));
				sb.append("; ");
				sb.append(comment);
				sb.append("\n");				
			}
			
			return sb.toString();
		} else {
			return "UNKNOWN_OBJECT: " + valueClass.getCanonicalName();
		}
		
	}
	
	/*
	 * createClass creates a class with the proper stub structure
	 */
	private String createClass(StringBuilder stub, String key, Map value) throws J2BException {
		String className = uppercaseFirstLetter(key);
		// Fields are built before this class is written, so nested classes are appended to the
		// stub first. Inner types therefore appear above the class that uses them.
		String fields = createStub(stub, key, value);
		stub.append("public class ");
		stub.append(className);
		stub.append(" {\n");
		stub.append(fields);
		
		// Add an empty constructor
		stub.append("\n\tpublic ").append(className).append("() {}\n");
				
		for (String field : fields.split("\n")) {
			stub.append(createGetterSetter(field));
		}

		stub.append("}\n\n");
		
		return className;
	}
	
	/*
	 * Creates getters and setters for the provided fields. Returns a string containing the code
	 */
	private String createGetterSetter(String field) {
		
		// This parses the line format written by createStub, "\tType name; \t// value". The type
		// runs from index 1 to the first space, and the name runs from that space to the ';'.
		// Lines without a ';' produce nothing.
		int semi = field.indexOf(';');
		if (semi < 0) {
			return "";
		}
		
		int space = field.indexOf(' ');
		String fieldName = field.substring(space + 1, semi);
		String className = field.substring(1, space);
		String upperField = uppercaseFirstLetter(fieldName);
		
		
		String getter = String.format("\tpublic %s get%s() { return this.%s; }\n ", className, upperField, fieldName );
		String setter = String.format("\tpublic void set%s(%s %s) { this.%s = %s; }\n ", upperField, className, fieldName, fieldName, fieldName);
		return getter + setter;
	}

}
