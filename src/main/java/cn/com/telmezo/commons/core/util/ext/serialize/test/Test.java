/*
 * Times 100000 serialize-then-deserialize round trips of a freshly built A graph for each of three
 * serializers: Java serialization via Functions, Protostuff and Kryo. For each it prints the
 * elapsed wall-clock milliseconds and the byte size of the first payload.
 */
package cn.com.telmezo.commons.core.util.ext.serialize.test;

import cn.com.telmezo.commons.core.util.Functions;
import cn.com.telmezo.commons.core.util.ext.serialize.KryoSerializer;
import cn.com.telmezo.commons.core.util.ext.serialize.ProtostuffSerializer;

public class Test {

    public static void main(String[] args) {
        testJava();
        testProtostuff();
        testKryo();
    }

    private static void testProtostuff() {
        long t1 = System.currentTimeMillis();

        // -1 marks "not yet recorded", so only the first iteration's length is kept. Later
        // payloads can differ slightly because the random field values change their encoded
        // length.
        int len = -1;

        for (int i = 0; i < 100000; i++) {
            // A new graph is built on each pass, so object construction and random generation are
            // included in the measured time.
            byte[] b = ProtostuffSerializer.serialize(new A().init());
            if (len == -1) {
                len = b.length;
            }
            // The deserialized object is discarded; only the time taken counts.
            ProtostuffSerializer.deserialize(A.class, b);
        }

        long t2 = System.currentTimeMillis();

        System.out.println("Protostuff: " + (t2 - t1) + ", size: " + len);
    }

    private static void testJava() {
        long t1 = System.currentTimeMillis();

        int len = -1;

        for (int i = 0; i < 100000; i++) {
            byte[] b = Functions.serialize(new A().init());
            if (len == -1) {
                len = b.length;
            }
            Functions.deserialize(A.class, b);
        }

        long t2 = System.currentTimeMillis();

        System.out.println("Java: " + (t2 - t1) + ", size: " + len);
    }

    private static void testKryo() {
        long t1 = System.currentTimeMillis();

        int len = -1;

        for (int i = 0; i < 100000; i++) {
            byte[] b = KryoSerializer.serialize(new A().init());
            if (len == -1) {
                len = b.length;
            }
            KryoSerializer.deserialize(A.class, b);
        }

        long t2 = System.currentTimeMillis();

        System.out.println("Kryo: " + (t2 - t1) + ", size: " + len);
    }
}
