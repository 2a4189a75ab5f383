/*
 * Empty interface that declares no methods.
 */
package cn.com.telmezo.commons.core.util;

public interface ISerializer {
}
