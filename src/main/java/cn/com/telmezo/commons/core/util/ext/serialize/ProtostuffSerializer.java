/*
 * Converts objects to bytes and back with Protostuff, using schemas derived from each class at
 * runtime. Serializing reuses one LinkedBuffer per thread. Deserializing creates the target
 * through Objenesis and merges the bytes into it.
 */
package cn.com.telmezo.commons.core.util.ext.serialize;

import io.protostuff.LinkedBuffer;
import io.protostuff.ProtostuffIOUtil;
import io.protostuff.Schema;
import io.protostuff.runtime.RuntimeSchema;

import org.objenesis.Objenesis;
import org.objenesis.ObjenesisStd;

/**
 * Protostuff序列化,Schema由RuntimeSchema缓存
 */
public class ProtostuffSerializer {

	private static final Objenesis objenesis = new ObjenesisStd(true);

	/**
	 * Each thread's buffer starts at 512 bytes.
	 */
	private static final ThreadLocal<LinkedBuffer> buffers = ThreadLocal.withInitial(() -> LinkedBuffer.allocate(512));

	@SuppressWarnings("unchecked")
	public static byte[] serialize(Object obj) {
		// The schema comes from the runtime class of obj, so a null obj throws here.
		Schema<Object> schema = (Schema<Object>) RuntimeSchema.getSchema(obj.getClass());
		LinkedBuffer buffer = buffers.get();
		try {
			return ProtostuffIOUtil.toByteArray(obj, schema, buffer);
		} finally {
			// Clearing in finally resets the thread's buffer for its next use even when writing
			// fails; toByteArray has already copied the bytes out.
			buffer.clear();
		}
	}

	public static <T> T deserialize(Class<T> clazz, byte[] bytes) {
		Schema<T> schema = RuntimeSchema.getSchema(clazz);
		// Objenesis skips constructors and field initializers, so fields missing from the bytes
		// keep their type defaults.
		T obj = objenesis.newInstance(clazz);
		ProtostuffIOUtil.mergeFrom(bytes, obj, schema);
		return obj;
	}
}
