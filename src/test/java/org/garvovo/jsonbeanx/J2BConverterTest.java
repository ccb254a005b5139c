/*
 * Tests each public job of J2BConverter (jsonToBean, beanToJson, createStubClasses) and the
 * J2BSettings options that change them, using Address and Person as target beans. The parse helper
 * reads converter output back through the IBM commons JSON parser, so assertions check structure
 * rather than exact text. The failure helper turns an expected J2BException into its message. Each
 * test builds its own settings object, so no state carries over between tests.
 */
package org.garvovo.jsonbeanx;

import static org.junit.Assert.*;

import com.ibm.commons.util.io.json.JsonJavaFactory;
import com.ibm.commons.util.io.json.JsonParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

/**
 * One test per job of the library, then the rules and error paths they rest on.
 */
public class J2BConverterTest {

	/**
	 * Small two-field bean, converted on its own and also as a nested value inside Person.
	 */
	public static class Address {
		private String city;
		private int zip;
		public String getCity() { return city; }
		public void setCity(String city) { this.city = city; }
		public int getZip() { return zip; }
		public void setZip(int zip) { this.zip = zip; }
	}

	/**
	 * One field for each kind of value the converter must fill: primitives, a nested bean, lists,
	 * an array, maps and a Date. level and places have setters but no getters, so tests read them
	 * through the private fields.
	 */
	public static class Person {
		/**
		 * A non-null starting value lets tests tell whether a setter was called or the JSON key
		 * was skipped.
		 */
		private String name = "preset";
		private int age;
		private byte level;
		private boolean active;
		private Address address;
		private List<Address> homes;
		private List<String> tags;
		private int[] scores;
		private Map<String, Integer> counts;
		private Map<String, Address> places;
		private Date born;
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public int getAge() { return age; }
		public void setAge(int age) { this.age = age; }
		public void setLevel(byte level) { this.level = level; }
		public boolean getActive() { return active; }
		public void setActive(boolean active) { this.active = active; }
		public Address getAddress() { return address; }
		public void setAddress(Address address) { this.address = address; }
		public List<Address> getHomes() { return homes; }
		public void setHomes(List<Address> homes) { this.homes = homes; }
		public List<String> getTags() { return tags; }
		public void setTags(List<String> tags) { this.tags = tags; }
		public int[] getScores() { return scores; }
		public void setScores(int[] scores) { this.scores = scores; }
		public Map<String, Integer> getCounts() { return counts; }
		public void setCounts(Map<String, Integer> counts) { this.counts = counts; }
		public void setPlaces(Map<String, Address> places) { this.places = places; }
		public Date getBorn() { return born; }
		public void setBorn(Date born) { this.born = born; }
	}

	/**
	 * Has only a one-argument constructor, so instantiating it is expected to fail with the no-arg
	 * constructor message.
	 */
	public static class NoDefault {
		public NoDefault(String s) {}
	}

	/**
	 * JsonJavaFactory yields Maps, Lists and Doubles for numbers, which is why later assertions
	 * compare against 5.0 and 0.0.
	 */
	private static Map<String, Object> parse(String json) throws Exception {
		return (Map<String, Object>)JsonParser.fromJson(JsonJavaFactory.instance, json);
	}

	/**
	 * Returns the J2BException message when conversion fails, so callers can check its wording.
	 * Settings may be null, as in failuresBecomeJ2BExceptions. Exceptions of other types propagate
	 * unchanged.
	 */
	private static String failure(Class<?> beanClass, String json, J2BSettings settings) {
		try {
			J2BConverter.jsonToBean(beanClass, json, settings);
		} catch (J2BException e) {
			return e.getMessage();
		}
		// Reached only when the conversion succeeded although a failure was expected.
		throw new AssertionError("no J2BException for " + json);
	}

	@Test
	public void jsonToBeanFillsEveryKindOfField() throws Exception {
		// Key NAME still reaches setName, so key matching ignores case. age 3.9 and level 300
		// exercise narrowing, and born is given as epoch milliseconds.
		String json = "[{\"NAME\": \"Ann\", \"age\": 3.9, \"level\": 300, \"active\": true,"
				+ " \"address\": {\"city\": \"C\", \"zip\": 1}, \"homes\": [{\"city\": \"D\"}, {\"city\": \"E\"}],"
				+ " \"tags\": [\"a\", \"b\"], \"scores\": [1, 2], \"counts\": {\"x\": 5}, \"born\": 86400000},"
				+ " {\"name\": \"Bob\"}]";
		List<Person> people = J2BConverter.jsonToBean(Person.class, json);
		assertEquals(2, people.size());
		Person ann = people.get(0);
		assertEquals("Ann", ann.name);
		// 3.9 narrowed to int drops the fraction, giving 3.
		assertEquals(3, ann.age);
		// 300 does not fit in a byte and wraps: 300 - 256 = 44.
		assertEquals(44, ann.level);
		assertTrue(ann.active);
		assertEquals("C", ann.address.city);
		assertEquals("E", ann.homes.get(1).city);
		assertEquals(Arrays.asList("a", "b"), ann.tags);
		assertArrayEquals(new int[] { 1, 2 }, ann.scores);
		assertEquals(Integer.valueOf(5), ann.counts.get("x"));
		assertEquals(86400000L, ann.born.getTime());
		assertEquals("Bob", people.get(1).name);

		// A single object gives a one-element list. Both an empty object and a JSON null give an
		// empty list.
		assertEquals(1, J2BConverter.jsonToBean(Person.class, "{\"name\": \"Cy\"}").size());
		assertTrue(J2BConverter.jsonToBean(Person.class, "{}").isEmpty());
		assertTrue(J2BConverter.jsonToBean(Person.class, "null").isEmpty());
	}

	@Test
	public void mapOfBeansGivesOneBeanPerKey() throws Exception {
		// Each key of the places object becomes its own Address in the map, keeping its key.
		Person p = J2BConverter.jsonToBean(Person.class,
				"{\"places\": {\"h1\": {\"city\": \"C\", \"zip\": 3}, \"h2\": {\"city\": \"D\", \"zip\": 4}}}").get(0);
		assertEquals("C", p.places.get("h1").city);
		assertEquals(3, p.places.get("h1").zip);
		assertEquals("D", p.places.get("h2").city);
	}

	@Test
	public void beanToJsonWritesGettersAndRecurses() throws Exception {
		Person p = new Person();
		p.address = new Address();
		p.address.city = "C";
		p.homes = Arrays.asList(new Address());
		p.tags = Arrays.asList("a");
		p.counts = new HashMap<String, Integer>();
		p.counts.put("x", 5);
		p.born = new Date(0);
		Map<String, Object> json = parse(J2BConverter.beanToJson(p));
		// name was never set on p, so its preset value is written.
		assertEquals("preset", json.get("name"));
		assertEquals("C", ((Map)json.get("address")).get("city"));
		assertEquals(1, ((List)json.get("homes")).size());
		assertEquals(Arrays.asList("a"), json.get("tags"));
		assertEquals(5.0, ((Map)json.get("counts")).get("x"));
		// With no date format configured, the Date is written as text in SimpleDateFormat's
		// default pattern, not as milliseconds.
		assertEquals(new SimpleDateFormat().format(new Date(0)), json.get("born"));
		// getClass is not treated as a property getter.
		assertFalse(json.containsKey("class"));

		// An array of beans becomes a JSON array with one element per bean.
		List list = (List)JsonParser.fromJson(JsonJavaFactory.instance, J2BConverter.beanToJson(new Person[] { p, p }));
		assertEquals(2, list.size());
	}

	@Test
	public void createStubClassesWritesAClassPerObject() throws Exception {
		// The root object becomes class JsonData. Nested object keys become capitalised class
		// names, so address becomes Address and the array of objects under items becomes
		// List<Items>.
		String stub = J2BConverter.createStubClasses(
				"{\"name\": \"Ann\", \"address\": {\"city\": \"C\"}, \"items\": [{\"id\": 1}], \"tags\": [\"a\"]}");
		assertTrue(stub.contains("public class JsonData {"));
		assertTrue(stub.contains("public class Address {"));
		assertTrue(stub.contains("public class Items {"));
		// Field lines begin with a tab and end with a space, so these substrings must match
		// exactly.
		assertTrue(stub.contains("\tString name; "));
		assertTrue(stub.contains("\tAddress address; "));
		assertTrue(stub.contains("\tList<Items> items; "));
		assertTrue(stub.contains("\tList<String> tags; "));
		assertTrue(stub.contains("public JsonData() {}"));
		assertTrue(stub.contains("public String getName() { return this.name; }"));
		assertTrue(stub.contains("public void setAddress(Address address) { this.address = address; }"));
		// Nested classes are written before the class that uses them
		assertTrue(stub.indexOf("class Address") < stub.indexOf("class JsonData"));
	}

	@Test
	public void fieldAndMethodMappingsRenameFields() throws Exception {
		J2BSettings settings = new J2BSettings();
		// Key fullName is routed to setName. The test input FULLNAME differs only in case, so
		// mapped keys also ignore case.
		settings.addFieldMapping("fullName", "setName");
		assertEquals("Ann", J2BConverter.jsonToBean(Person.class, "{\"FULLNAME\": \"Ann\"}", settings).get(0).name);
		// The field that would have used setName is skipped unless duplicates are allowed
		assertEquals("preset", J2BConverter.jsonToBean(Person.class, "{\"name\": \"Bob\"}", settings).get(0).name);
		// Lets the plain name key still reach setName even though a mapping claims it.
		settings.setAllowMappedDuplicates(true);
		assertEquals("Bob", J2BConverter.jsonToBean(Person.class, "{\"name\": \"Bob\"}", settings).get(0).name);

		settings = new J2BSettings();
		// Renames the output key written by getCity to town, while zip keeps its own name.
		settings.addMethodMapping("getCity", "town");
		Address a = new Address();
		a.city = "C";
		Map<String, Object> json = parse(J2BConverter.beanToJson(a, settings));
		assertEquals("C", json.get("town"));
		assertFalse(json.containsKey("city"));
		assertTrue(json.containsKey("zip"));

		// A getter mapped to another getter's field name drops that getter unless duplicates are allowed
		settings = new J2BSettings();
		// getZip now writes under CITY, so zip's 0 appears there as 0.0 and the city getter is
		// dropped rather than given the same name.
		settings.addMethodMapping("getZip", "CITY");
		json = parse(J2BConverter.beanToJson(a, settings));
		assertEquals(0.0, json.get("CITY"));
		assertFalse(json.containsKey("city"));
		settings.setAllowMappedDuplicates(true);
		// With duplicates allowed, getCity writes again under city. The parsed map treats CITY and
		// city as separate keys.
		assertEquals("C", parse(J2BConverter.beanToJson(a, settings)).get("city"));
	}

	@Test
	public void requiredFieldsMustBePresent() throws Exception {
		J2BSettings settings = new J2BSettings();
		// Required names ignore case: City is satisfied by CITY and zip by ZIP. The first input
		// lacks zip, so the message lists [zip].
		settings.addRequiredField(Address.class, "City");
		settings.addRequiredField(Address.class, "zip");
		String message = failure(Address.class, "{\"CITY\": \"C\"}", settings);
		assertTrue(message, message.contains("[zip]"));
		assertEquals(1, J2BConverter.jsonToBean(Address.class, "{\"city\": \"C\", \"ZIP\": 1}", settings).size());

		Map<String, Object> map = new HashMap<String, Object>();
		map.put("Zip", 1);
		// Key Zip satisfies zip. The missing entry comes back as city although it was added as
		// City.
		assertEquals(Arrays.asList("city"), settings.getMissingFields(new Address(), map));
		// Removing with CITY clears the entry added as City.
		settings.removeRequiredField(Address.class, "CITY");
		assertTrue(settings.getMissingFields(new Address(), map).isEmpty());
		// Nested beans are checked too
		failure(Person.class, "{\"address\": {\"city\": \"C\"}}", settings);
	}

	@Test
	public void classPrefixWrapsAndUnwraps() throws Exception {
		J2BSettings settings = new J2BSettings();
		// Prefix lookup ignores case, so the input key Address unwraps. Output wraps the bean
		// under address as given.
		settings.addJSONClassPrefix(Address.class, "address");
		List<Address> list = J2BConverter.jsonToBean(Address.class, "[{\"Address\": {\"city\": \"C\"}}]", settings);
		assertEquals("C", list.get(0).city);

		Map<String, Object> json = parse(J2BConverter.beanToJson(list.get(0), settings));
		assertEquals("C", ((Map)json.get("address")).get("city"));

		// Each wrong shape fails
		assertTrue(failure(Address.class, "{\"city\": \"C\"}", settings).contains("Unexpected format"));
		// Any key beside the prefix key is rejected, even an empty wrapped object.
		assertTrue(failure(Address.class, "{\"address\": {}, \"other\": 1}", settings).contains("multiple values"));
		// The prefix key must hold an object, not a string.
		assertTrue(failure(Address.class, "{\"address\": \"C\"}", settings).contains("of type Map"));
	}

	@Test
	public void skipNullValuesDropsNulls() throws Exception {
		J2BSettings settings = new J2BSettings();
		// By default a null array element still counts as an entry, and a null city is written as
		// a key.
		assertEquals(2, J2BConverter.jsonToBean(Address.class, "[{\"city\": \"C\"}, null]", settings).size());
		assertTrue(parse(J2BConverter.beanToJson(new Address(), settings)).containsKey("city"));

		settings.setSkipNullValues(true);
		// With skipping on, the null element is dropped, leaving one bean, and null-valued getters
		// are left out of the output.
		List<Address> list = J2BConverter.jsonToBean(Address.class, "[{\"city\": \"C\"}, null]", settings);
		assertEquals(1, list.size());
		assertEquals("C", list.get(0).city);
		assertFalse(parse(J2BConverter.beanToJson(new Address(), settings)).containsKey("city"));
	}

	@Test
	public void jsonNullOnAFieldFollowsSkipNullValues() throws Exception {
		J2BSettings settings = new J2BSettings();
		// A JSON null clears a String field, but an int field cannot take null, and the error
		// names the field.
		assertNull(J2BConverter.jsonToBean(Person.class, "{\"name\": null}", settings).get(0).name);
		String message = failure(Person.class, "{\"age\": null}", settings);
		assertTrue(message, message.contains("'age'"));

		settings.setSkipNullValues(true);
		// With skipping on, a null value leaves the preset name untouched.
		assertEquals("preset", J2BConverter.jsonToBean(Person.class, "{\"name\": null}", settings).get(0).name);
	}

	@Test
	public void dateFormatReadsAndWrites() throws Exception {
		J2BSettings settings = new J2BSettings();
		// The same pattern is used for parsing input strings and for writing Dates.
		settings.setDateFormat("yyyy-MM-dd");
		Person p = J2BConverter.jsonToBean(Person.class, "{\"born\": \"2020-01-02\"}", settings).get(0);
		// The expected value is parsed with the same pattern in the default time zone, so the
		// comparison holds in any zone.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2020-01-02"), p.born);
		assertEquals("2020-01-02", parse(J2BConverter.beanToJson(p, settings)).get("born"));

		// Without a format, SimpleDateFormat's default pattern
		String text = new SimpleDateFormat().format(p.born);
		assertEquals(p.born, J2BConverter.jsonToBean(Person.class, "{\"born\": \"" + text + "\"}").get(0).born);

		// Text that does not fit yyyy-MM-dd fails, and the message names the field.
		String message = failure(Person.class, "{\"born\": \"02.01.2020\"}", settings);
		assertTrue(message, message.contains("to a Date for 'born'"));
	}

	@Test
	public void loggerRedactsUnloggableFields() throws Exception {
		final List<String> messages = new ArrayList<String>();
		// An anonymous logger with parent handlers off sends records only to the capturing handler
		// below. Each entry is the level followed by the raw message.
		Logger logger = Logger.getAnonymousLogger();
		logger.setUseParentHandlers(false);
		logger.setLevel(Level.ALL);
		logger.addHandler(new Handler() {
			public void publish(LogRecord record) { messages.add(record.getLevel() + " " + record.getMessage()); }
			public void flush() {}
			public void close() {}
		});
		J2BSettings settings = new J2BSettings();
		settings.setLogger(logger);
		// Unloggable names ignore case: CITY hides city's value as REDACTED while zip's value
		// still appears.
		settings.addUnloggableField("CITY");
		J2BConverter.jsonToBean(Address.class, "{\"city\": \"Secret\", \"zip\": 12345}", settings);
		String log = messages.toString();
		assertTrue(log, log.contains("12345"));
		assertTrue(log, log.contains("REDACTED"));
		assertFalse(log, log.contains("Secret"));

		messages.clear();
		// Removal also ignores case, so city's value is logged again.
		settings.removeUnloggableField("city");
		J2BConverter.jsonToBean(Address.class, "{\"city\": \"Secret\"}", settings);
		assertTrue(messages.toString().contains("Secret"));

		messages.clear();
		// A conversion failure is logged at WARNING before the exception is thrown.
		failure(Address.class, "{\"zip\": \"abc\"}", settings);
		assertTrue(messages.toString(), messages.toString().contains("WARNING"));
	}

	@Test
	public void mappingFailureFatalDecidesOnUnknownFields() throws Exception {
		J2BSettings settings = new J2BSettings();
		// By default a key with no matching setter is ignored and the rest of the bean still
		// fills.
		assertEquals("C", J2BConverter.jsonToBean(Address.class, "{\"city\": \"C\", \"color\": 1}", settings).get(0).city);
		// Turns the ignored key into a failure whose message names the key.
		settings.setMappingFailureFatal(true);
		String message = failure(Address.class, "{\"city\": \"C\", \"color\": 1}", settings);
		assertTrue(message, message.contains("Setter for JSON field 'color' not found"));
	}

	@Test
	public void failuresBecomeJ2BExceptions() throws Exception {
		// Null settings are accepted. In order, the cases are truncated JSON, a bare string, a
		// class without a no-arg constructor, text for an int, an object for a String, a string
		// for a bean, and a boolean for a Date.
		assertTrue(failure(Address.class, "{\"city\": ", null).contains("Error parsing json"));
		assertTrue(failure(Address.class, "\"text\"", null).contains("json could not be parsed"));
		assertTrue(failure(NoDefault.class, "{}", null).contains("no-arg constructor"));
		assertTrue(failure(Address.class, "{\"zip\": \"abc\"}", null).contains("will not map to int"));
		assertTrue(failure(Address.class, "{\"city\": {\"a\": 1}}", null).contains("will not map to java.lang.String"));
		assertTrue(failure(Person.class, "{\"address\": \"C\"}", null).contains("Invalid parameter type String for 'address'"));
		assertTrue(failure(Person.class, "{\"born\": true}", null).contains("to a Date for 'born'"));
	}
}
