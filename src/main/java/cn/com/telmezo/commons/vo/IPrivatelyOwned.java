package cn.com.telmezo.commons.vo;

/**
 * 私有的实体对象
 */
public interface IPrivatelyOwned {}
