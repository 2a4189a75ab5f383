/*
 * Static helpers for turning lists and single values into a wanted type with numeric zero
 * defaults, printing arrays and collections as bracketed text, removing duplicates in place,
 * reading one bean property from every element through its getter, and copying or encoding objects
 * with Java serialization. Checked reflection and serialization exceptions are wrapped in
 * SystemException. The print and collect overloads each pass their work to one worker method.
 */
package cn.com.telmezo.commons.core.util;

import cn.com.telmezo.commons.exception.SystemException;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class Functions {
	/**
	 * Returns the text printed for one element, in place of the element's default string form.
	 */
	public interface PrintCallback {
		String toPrint(Object object);
	}

	/**
	 * 安全的集合。
	 * 
	 * @param t
	 *            要转化的类型。
	 * @param collection
	 *            集合。
	 * @return 返回集合。
	 */
	public static <T> List<T> secureCollection(Class<T> t, List<?> collection) {
		// Always returns a new list, which is empty for null or empty input; the cast to T is
		// erased, so elements of another type are not rejected here.
		List<T> ls = new ArrayList<>();
		if (collection != null && collection.size() > 0) {
			for (Object object : collection) {
				ls.add((T) object);
			}
		}
		return ls;
	}

	/**
	 * 安全的转化类型，值为null时数值类型返回0，Integer与Long、BigDecimal之间做转换。
	 * 
	 * @param t
	 *            要转化的类型。
	 * @param value
	 *            要安全转化的值。
	 * @return 返回要转化的值。
	 */
	public static <T> T secureCast(Class<T> t, Object value) {
		// Null becomes a zero of the requested numeric type, primitive or boxed, with Number
		// mapped to a Double zero; other types, char and boolean included, stay null.
		if (value == null) {
			if (byte.class.equals(t) || Byte.class.equals(t)) {
				value = new Byte((byte) 0);
			} else if (short.class.equals(t) || Short.class.equals(t)) {
				value = new Short((short) 0);
			} else if (int.class.equals(t) || Integer.class.equals(t)) {
				value = new Integer(0);
			} else if (long.class.equals(t) || Long.class.equals(t)) {
				value = new Long(0l);
			} else if (float.class.equals(t) || Float.class.equals(t)) {
				value = new Float(0f);
			} else if (double.class.equals(t) || Double.class.equals(t) || Number.class.equals(t)) {
				value = new Double(0d);
			} else if (BigDecimal.class.equals(t)) {
				value = new BigDecimal(0);
			}
		} else {
			// Only Integer to Long, Long to Integer within int range, and Integer or Long to
			// BigDecimal are converted; anything else is returned unchanged. Example: 42L as
			// Integer gives 42, while 3000000000L throws RuntimeException.
			if (Long.class.equals(t) && value instanceof Integer) {
				return (T) new Long((Integer) value);
			} else if (Integer.class.equals(t) && value instanceof Long) {
				Long l = (Long) value;
				if (l <= Integer.MAX_VALUE && l >= Integer.MIN_VALUE) {
					return (T) new Integer(l.intValue());
				} else {
					throw new RuntimeException("从Integer到Long的转化发生溢出");
				}
			} else if (BigDecimal.class.equals(t) && value instanceof Integer) {
				return (T) new BigDecimal((Integer) value);
			} else if (BigDecimal.class.equals(t) && value instanceof Long) {
				return (T) new BigDecimal((Long) value);
			}
		}
		return (T) value;
	}

	public static String printCollection(@SuppressWarnings("rawtypes") Collection params) {
		return printCollection(params, null);
	}

	public static String printCollection(@SuppressWarnings("rawtypes") Collection params, PrintCallback callback) {
		if (params == null) {
			return "null";
		} else if (params.size() == 0) {
			return "[]";
		}
		return printArray(params.toArray(), callback);
	}

	public static String printArray(Object[] params) {
		return printArray(params, null);
	}

	/**
	 * A null element prints as null, so {1, null, "a"} without a callback gives [1, null, a]; the
	 * comma and space go between elements only.
	 */
	public static String printArray(Object[] params, PrintCallback callback) {
		if (params == null) {
			return "null";
		} else if (params.length == 0) {
			return "[]";
		}
		StringBuilder sb = new StringBuilder(512);
		sb.append("[");
		for (int i = 0; i < params.length; i++) {
			if (callback == null) {
				sb.append(params[i]);
			} else {
				sb.append(callback.toPrint(params[i]));
			}
			if (i != params.length - 1) {
				sb.append(", ");
			}
		}
		sb.append("]");
		return sb.toString();
	}

	public static <T> String convertNullToString(T value, boolean isTrim) {
		if (value == null) {
			return "";
		} else {
			if (isTrim) {
				return value.toString().trim();
			} else {
				return value.toString();
			}
		}
	}

	/**
	 * Works in place: the same list is emptied and refilled from a LinkedHashSet, keeping each
	 * element's first occurrence in order by equals and hashCode, so [b, a, b] becomes [b, a]; the
	 * list must allow removal and addition.
	 */
	public static <T> List<T> noRepeat(List<T> ls) {
		if (ls == null || ls.size() < 2) {
			return ls;
		}
		Set<T> set = new LinkedHashSet<>();
		set.addAll(ls);
		ls.removeAll(ls);
		for (T t : set) {
			ls.add(t);
		}
		return ls;
	}
	
	public static <T> List<T> collect(Class<T> resultClazz, List<?> values, String propertyName) {
		return collect(resultClazz, values, propertyName, null); 
	}
	
	public static <T> List<T> collect(Class<T> resultClazz, List<?> values, String propertyName, CollectCallback callback) {
		if (values == null || values.size() == 0) {
			return new ArrayList<T>(0);
		}
		try {
			String readMethodName = null;
			// The is prefix is used only for primitive boolean.class, so Boolean.class still looks
			// for a get method; property name gives getName, uppercased with Locale.ENGLISH so the
			// default locale cannot change the letter.
			if (boolean.class.equals(resultClazz)) {
				readMethodName = "is" + propertyName.substring(0, 1).toUpperCase(Locale.ENGLISH) + propertyName.substring(1);
			} else {
				readMethodName = "get" + propertyName.substring(0, 1).toUpperCase(Locale.ENGLISH) + propertyName.substring(1);
			}
			// The getter is resolved once on the first element's class and reused for all, so an
			// element of an unrelated class makes invoke throw IllegalArgumentException, which is
			// wrapped in SystemException.
			PropertyDescriptor descriptor = new PropertyDescriptor(propertyName, values.get(0).getClass(), readMethodName, null);
			Method readMethod = descriptor.getReadMethod();
			List<T> ls = new ArrayList<>();
			for (Object object : values) {
				if (callback != null && !callback.accept(object)) {
					continue;
				}
				ls.add((T)readMethod.invoke(object, (Object[]) null));
			}
			return ls;
		} catch (IntrospectionException | IllegalAccessException | IllegalArgumentException
				| InvocationTargetException e) {
			throw new SystemException(e);
		}
	}
	
	public static <T> List<T> collect(Class<T> resultClazz, Collection<?> values, String propertyName) {
		return collect(resultClazz, values, propertyName, null);
	}
	
	public static <T> List<T> collect(Class<T> resultClazz, Collection<?> values, String propertyName, CollectCallback callback) {
		List ls = new ArrayList<>();
		ls.addAll(values);
		return collect(resultClazz, ls, propertyName, callback);
	}
	
	/**
	 * 获取克隆对象。
	 * @param obj 要克隆的对象。
	 * @return 返回克隆对象。
	 */
	public static <T> T deepClone(T obj) {
		// Round-trips through in-memory Java serialization, so everything reachable from obj must
		// be serializable or the IOException is wrapped in SystemException.
		if (obj == null) {
			return null;
		}
		ByteArrayOutputStream bo = new ByteArrayOutputStream();  
		try {
			ObjectOutputStream oo = new ObjectOutputStream(bo);  
			oo.writeObject(obj);
			ByteArrayInputStream bi = new ByteArrayInputStream(bo.toByteArray()); 
			ObjectInputStream oi = new ObjectInputStream(bi);
			return (T) oi.readObject(); 
		} catch (IOException | ClassNotFoundException e) {
			throw new SystemException("克隆对象出错。", e);
		}
	}
	
	/**
	 * 序列化。
	 * @param obj 要序列化的对象。
	 * @return 返回序列化字节。
	 */
	public static byte[] serialize(Object obj) {
		// Write failures are wrapped with the object's string form in the message; errors while
		// closing are only printed.
		ObjectOutputStream oos = null;
		ByteArrayOutputStream baos = null;
		try {
			baos = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(baos);
			oos.writeObject(obj);
			return baos.toByteArray();
		} catch (Exception e) {
			throw new SystemException("序列化时出现异常:" + obj, e);
		} finally {
			if (oos != null) {
				try {
					oos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (baos != null) {
				try {
					baos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * 反序列化。
	 * @param clazz 返回的类型。
	 * @param b 序列化字节。
	 * @return 返回反序列化对象。
	 */
	public static <T> T deserialize(Class<T> clazz, byte[] b) {
		// clazz only fixes the return type; the read object is not checked against it.
		ByteArrayInputStream bais = null;
		ObjectInputStream ois = null;
		try {
			bais = new ByteArrayInputStream(b);
			ois = new ObjectInputStream(bais);
			return (T) ois.readObject();
		} catch (Exception e) {
			throw new SystemException("反序列化时出现异常", e);
		} finally {
			if (bais != null) {
				try {
					bais.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (ois != null) {
				try {
					ois.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Whole years: year difference, minus one when the month and day of date come before those of
	 * the birthday. Example: difference 10, March 31 against birthday April 1 gives 9.
	 */
	public static int calculateAge(Date birthday, Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(birthday);
		int birthdayYear = c.get(Calendar.YEAR);
		// Month index times 100 plus day orders dates within a year because a day never reaches
		// 100; a February 29 birthday is reached on March 1 (201 against 129) but not on February
		// 28 (128).
		int birthdayMonthDay = c.get(Calendar.MONTH) * 100 + c.get(Calendar.DAY_OF_MONTH);
		c = Calendar.getInstance();
		c.setTime(date);
		int dateYear = c.get(Calendar.YEAR);
		int dateMonthDay = c.get(Calendar.MONTH) * 100 + c.get(Calendar.DAY_OF_MONTH);
		int age = dateYear - birthdayYear;
		if (dateMonthDay < birthdayMonthDay) {
			age = age - 1;
		}
		return age;
	}
}
