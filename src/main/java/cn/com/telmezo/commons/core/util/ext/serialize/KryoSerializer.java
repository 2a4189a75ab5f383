/*
 * Converts objects to bytes and back with Kryo, keeping one configured Kryo per thread because a
 * Kryo instance must not be shared across threads.
 */
package cn.com.telmezo.commons.core.util.ext.serialize;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.util.DefaultInstantiatorStrategy;

import org.objenesis.strategy.StdInstantiatorStrategy;

/**
 * Kryo序列化,每个线程一个Kryo实例
 */
public class KryoSerializer {

	private static final ThreadLocal<Kryo> kryos = ThreadLocal.withInitial(() -> {
		Kryo kryo = new Kryo();
		// Unregistered classes are accepted, shared and cyclic references are tracked, and classes
		// without a no-arg constructor are created through Objenesis.
		kryo.setRegistrationRequired(false);
		kryo.setReferences(true);
		kryo.setInstantiatorStrategy(new DefaultInstantiatorStrategy(new StdInstantiatorStrategy()));
		return kryo;
	});

	public static byte[] serialize(Object obj) {
		// The buffer starts at 256 bytes, and a maximum of -1 lets it grow without limit.
		Output output = new Output(256, -1);
		kryos.get().writeObject(output, obj);
		return output.toBytes();
	}

	public static <T> T deserialize(Class<T> clazz, byte[] bytes) {
		// writeObject stores no class name, so clazz must be the same concrete class that was
		// written.
		return kryos.get().readObject(new Input(bytes), clazz);
	}
}
