package cn.com.telmezo.commons.vo;

/**
 * 表示多租户数据
 */
public interface ITenant {}
