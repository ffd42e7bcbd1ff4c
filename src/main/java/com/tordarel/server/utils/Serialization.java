package com.tordarel.server.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.io.UncheckedIOException;

/**
 * Java serialization of objects to byte arrays and back, e.g. for cluster messages and the binary
 * columns of run records. Classes are resolved with the context class loader of the calling
 * thread first, so classes of the web application are found.
 */
public final class Serialization {

	private Serialization() {
	}

	/**
	 * @throws UncheckedIOException if the object (or an object it refers to) cannot be serialized
	 */
	public static byte[] toByteArray(Serializable object) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(object);
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot serialize " + (object != null ? object.getClass().getName() : "null"), e);
		}
		return bytes.toByteArray();
	}

	/**
	 * @throws UncheckedIOException if the data are not a serialized object
	 * @throws IllegalStateException if a class of the serialized object is not available
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Serializable> T toObject(byte[] data) {
		// Null data gives null. This mirrors toByteArray, which serializes a null reference.
		if (data == null) {
			return null;
		}
		try (ObjectInputStream in = new ContextClassLoaderObjectInputStream(new ByteArrayInputStream(data))) {
			// The cast is unchecked. A serialized object of another type fails with
			// ClassCastException only where the caller assigns the result.
			return (T) in.readObject();
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot deserialize object", e);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("Cannot deserialize object, class not found: " + e.getMessage(), e);
		}
	}

	private static class ContextClassLoaderObjectInputStream extends ObjectInputStream {

		ContextClassLoaderObjectInputStream(InputStream in) throws IOException {
			super(in);
		}

		@Override
		protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
			// The context class loader is tried first, so classes of the web application resolve.
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			if (loader != null) {
				try {
					// False means static initializers do not run just to resolve the class. If
					// this loader lacks the class, the default resolution below is used.
					return Class.forName(desc.getName(), false, loader);
				} catch (ClassNotFoundException e) {
					// fall back to the default resolution below
				}
			}
			return super.resolveClass(desc);
		}
	}

}
