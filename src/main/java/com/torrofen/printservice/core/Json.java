/*
 * Reflection-based JSON binder. read buffers the whole stream and parses it as a UTF-8 JSONObject;
 * object builds the target and routes each key through value, which recurses into nested objects
 * and typed lists. Scalars always arrive as strings, so bound fields must be String, a
 * parameterized List, or another bindable class.
 */
package com.torrofen.printservice.core;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads JSON into objects of plain classes: each key fills the public field of that name (a name
 * that is a Java keyword gets a trailing "_", such as default_), lists fill ArrayList fields, and
 * keys without a field go to a Hashtable field named $other, when the class has one.
 */
public final class Json {
	private Json() {
	}

	public static Object read(InputStream in, Class<?> type) throws Exception {
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// Copies until read returns a non-positive count, so the whole text is held in memory
		// before parsing.
		for (int n; (n = in.read(buffer)) > 0; ) {
			text.write(buffer, 0, n);
		}
		return object(new JSONObject(text.toString("UTF-8")), type);
	}

	private static Object object(JSONObject json, Class<?> type) throws Exception {
		// The class needs a no-argument constructor, and getField only sees public fields,
		// including inherited ones.
		Object target = type.getDeclaredConstructor().newInstance();
		Hashtable<String, String> other = null;
		for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
			String key = keys.next();
			// The exact name is tried first, then the underscore form, so a key that matches both
			// fills the exact field.
			Field field = field(type, key);
			if (field == null) {
				field = field(type, key + "_");
			}
			if (field != null) {
				field.set(target, value(json.get(key), field.getGenericType()));
			} else if (field(type, "$other") != null) {
				// The $other table is created and attached only on the first unmatched key, so it
				// keeps its default when every key has a field. Without a $other field, unmatched
				// keys are dropped.
				if (other == null) {
					other = new Hashtable<String, String>();
					field(type, "$other").set(target, other);
				}
				// Values are stored as strings, so a nested object becomes its JSON text.
				other.put(key, String.valueOf(json.get(key)));
			}
		}
		return target;
	}

	private static Object value(Object json, Type type) throws Exception {
		// JSON null gives a Java null for any field type.
		if (json == JSONObject.NULL) {
			return null;
		}
		if (type instanceof ParameterizedType && json instanceof JSONArray) {
			// The element type is the first type argument: a List<Item> field given two objects
			// becomes an ArrayList of two Item instances.
			Type item = ((ParameterizedType) type).getActualTypeArguments()[0];
			List<Object> list = new ArrayList<Object>();
			JSONArray array = (JSONArray) json;
			for (int i = 0; i < array.length(); i++) {
				list.add(value(array.get(i), item));
			}
			return list;
		}
		if (json instanceof JSONObject && type instanceof Class && type != String.class) {
			return object((JSONObject) json, (Class<?>) type);
		}
		// Everything else becomes its string form, so 3 becomes "3" and true becomes "true"; a
		// field that cannot hold a String then makes field.set throw.
		return String.valueOf(json);
	}

	private static Field field(Class<?> type, String name) {
		try {
			return type.getField(name);
		} catch (NoSuchFieldException e) {
			// A missing field is reported as null so that callers can try alternatives.
			return null;
		}
	}
}
