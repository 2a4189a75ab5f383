/*
 * Builds a serializable test object whose fields get fresh random values on each construction, and
 * whose init() adds nested B objects: one single, five in a list and five in an array. The result
 * is a nested object graph for round-trip serialization.
 */
package cn.com.telmezo.commons.core.util.ext.serialize.test;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class A implements Serializable {

    String text = String.valueOf(new Random().nextDouble());

    Integer integerValue = new Random().nextInt();

    Long longValue = new Random().nextLong();

    B single;

    List<B> list = new ArrayList<>();

    B[] array = new B[5];

    int intValue = new Random().nextInt();

    float floatValue = new Random().nextFloat();

    double doubleValue = new Random().nextDouble();

    Float floatObject = new Random().nextFloat();

    BigDecimal decimalValue = new BigDecimal(new Random().nextDouble());

    /**
     * Must be called after construction to fill the nested objects. Without it, single stays null,
     * the list is empty and the array holds five nulls.
     */
    public A init() {
        this.single = new B();
        for (int i = 0; i < 5; i++) {
            this.list.add(new B());
            this.array[i] = new B();
        }
        return this;
    }
}
