/*
 * Holds one shared GsonBuilder, created eagerly with a date format. Every caller of get() receives
 * the same builder, so settings a caller adds apply to later users too.
 */
package cn.com.telmezo.commons.web.util;

import com.google.gson.GsonBuilder;

/**
 * 共用的Gson及其GsonBuilder
 */
public class GsonHolder {

	private static final GsonHolder instance;

	static {
		// Created in the static initializer, so get() never returns null.
		instance = new GsonHolder(new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss"));
	}

	private final GsonBuilder builder;

	private GsonHolder(GsonBuilder builder) {
		this.builder = builder;
	}

	public static GsonHolder get() {
		return instance;
	}

	public GsonBuilder getBuilder() {
		return builder;
	}
}
