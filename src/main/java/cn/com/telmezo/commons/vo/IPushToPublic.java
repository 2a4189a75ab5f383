package cn.com.telmezo.commons.vo;

/**
 * 公有的实体对象
 */
public interface IPushToPublic {}
