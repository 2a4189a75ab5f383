/*
 * Leaf object of the serialization payload: each field gets its own random value when an instance
 * is built, so the text and BigDecimal lengths, and therefore the serialized sizes, can vary
 * between instances.
 */
package cn.com.telmezo.commons.core.util.ext.serialize.test;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Random;

public class B implements Serializable {

    String text = String.valueOf(new Random().nextDouble());

    Integer integerValue = new Random().nextInt();

    Long longValue = new Random().nextLong();

    int intValue = new Random().nextInt();

    float floatValue = new Random().nextFloat();

    double doubleValue = new Random().nextDouble();

    Float floatObject = new Random().nextFloat();

    BigDecimal decimalValue = new BigDecimal(new Random().nextDouble());

}
