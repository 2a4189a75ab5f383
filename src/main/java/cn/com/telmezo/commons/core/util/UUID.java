/*
 * Wraps a random java.util.UUID: toString strips the hyphens to give 32 hex characters, and linked
 * returns the wrapped value with its usual hyphenated form.
 */
package cn.com.telmezo.commons.core.util;

/**
 * 32位十六进制字符组成的UUID,linked()得到带连字符的形式
 */
public class UUID {

	private final java.util.UUID uuid;

	private UUID(java.util.UUID uuid) {
		this.uuid = uuid;
	}

	public static UUID randomUUID() {
		return new UUID(java.util.UUID.randomUUID());
	}

	public java.util.UUID linked() {
		return uuid;
	}

	@Override
	public String toString() {
		return uuid.toString().replace("-", "");
	}
}
