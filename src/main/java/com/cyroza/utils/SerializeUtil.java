/*
 * Converts Serializable objects to and from Java serialization bytes and wraps any IO or
 * class-resolution failure in IllegalArgumentException. Reading resolves only classes whose names
 * start with one of the given prefixes.
 */
package com.cyroza.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;

public class SerializeUtil {

	public static byte[] serialize(Serializable object) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(object);
		} catch (IOException e) {
			throw new IllegalArgumentException("java serialize error", e);
		}
		// The buffer is read only after the try block has closed the ObjectOutputStream, so
		// everything it buffered has been flushed into bytes.
		return bytes.toByteArray();
	}

	/** Only classes whose names start with one of acceptTypes are deserialized. */
	public static Object deserializeObject(byte[] bytes, final String... acceptTypes) {
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes)) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				// This runs for each class descriptor in the stream, so the class of every nested
				// object must match a prefix too. With no acceptTypes at all, any class descriptor
				// is refused.
				for (String acceptType : acceptTypes) {
					// This is a plain prefix match: "com.cyroza." accepts com.cyroza.a.Order, and
					// it would also accept a name such as com.cyroza.anything.
					if (desc.getName().startsWith(acceptType)) {
						return super.resolveClass(desc);
					}
				}
				throw new InvalidClassException(desc.getName(), "not accepted");
			}
		}) {
			return in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new IllegalArgumentException("java deserialize error", e);
		}
	}
}
