package cn.com.telmezo.commons.vo;

/**
 * 状态
 */
public interface IStatus {}
