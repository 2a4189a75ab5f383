/*
 * Marker interface with no members, implemented by creation-time value objects.
 */
package cn.com.telmezo.commons.vo;

public interface ICreated {}
