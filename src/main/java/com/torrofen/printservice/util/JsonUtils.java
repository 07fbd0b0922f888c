/*
 * Builds objects from JSON text by reflection: the stream form reads all bytes, decodes them as
 * UTF-8 and hands the parsed object to the object form, which creates the instance and fills each
 * public instance field through convert. convert picks a conversion from the field's declared type
 * and recurses into lists and nested objects, so a whole tree of classes is filled in one call.
 * Every target class needs a no-argument constructor that reflection can call.
 */
package com.torrofen.printservice.util;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads JSON into plain classes by field name: each public field takes the value of the key of
 * the same name (strings, numbers, booleans, nested classes and lists of them); keys without a
 * field are skipped, fields without a key stay null.
 */
public class JsonUtils {

	private JsonUtils() {
	}

	/** Reads the whole stream as a JSON object into a new {@code type}. */
	public static <T> T fromJson(InputStream in, Class<T> type) throws Exception {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[8192];
		int n;
		// Reads to the end of the stream but does not close it; the caller keeps ownership of the
		// stream.
		while ((n = in.read(chunk)) != -1) {
			buffer.write(chunk, 0, n);
		}
		return fromJson(new JSONObject(new String(buffer.toByteArray(), "UTF-8")), type);
	}

	public static <T> T read(InputStream in, Class<T> type) throws Exception {
		return fromJson(in, type);
	}

	/** Fills a new {@code type} from the object. */
	public static <T> T fromJson(JSONObject json, Class<T> type) throws Exception {
		T result = type.getDeclaredConstructor().newInstance();
		for (Field field : type.getFields()) {
			// A key set to JSON null is skipped like a missing one, so a primitive field keeps 0
			// or false.
			if (Modifier.isStatic(field.getModifiers()) || !json.has(field.getName()) || json.isNull(field.getName())) {
				continue;
			}
			field.set(result, convert(json.get(field.getName()), field.getGenericType()));
		}
		return result;
	}

	private static Object convert(Object value, Type type) throws Exception {
		Class<?> raw = type instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) type).getRawType() : (Class<?>) type;
		if (value == JSONObject.NULL) {
			return null;
		}
		if (raw == String.class) {
			return value.toString();
		}
		if (raw == int.class || raw == Integer.class) {
			// A JSON number is narrowed, so 3.9 becomes 3; a string is parsed, so "42" becomes 42
			// and "4x" throws.
			return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString());
		}
		if (raw == long.class || raw == Long.class) {
			return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
		}
		if (raw == double.class || raw == Double.class) {
			return value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(value.toString());
		}
		if (raw == boolean.class || raw == Boolean.class) {
			return value instanceof Boolean ? value : Boolean.parseBoolean(value.toString());
		}
		if (List.class.isAssignableFrom(raw) && value instanceof JSONArray) {
			// Without a type argument the elements are taken as strings.
			Type element = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[0] : String.class;
			JSONArray array = (JSONArray) value;
			ArrayList<Object> list = new ArrayList<Object>(array.length());
			for (int i = 0; i < array.length(); i++) {
				list.add(convert(array.get(i), element));
			}
			return list;
		}
		if (value instanceof JSONObject) {
			return fromJson((JSONObject) value, raw);
		}
		return value;
	}
}
