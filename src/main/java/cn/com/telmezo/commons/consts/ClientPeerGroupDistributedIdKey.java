/*
 * Holds a single public string constant used as a lookup key.
 */
package cn.com.telmezo.commons.consts;

/**
 * 客户端群集分布式ID的key值
 */
public class ClientPeerGroupDistributedIdKey {
	
	public static final String KEY = "clientPeerGroup.DistributedIdKey";

	
}
