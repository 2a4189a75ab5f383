/*
 * Holds the node list and timeout for failover connections, parsed from "host" or "host:port"
 * entries in the configured order.
 */
package cn.com.telmezo.commons.redis.failover;

import java.util.ArrayList;
import java.util.List;

import cn.com.telmezo.commons.core.util.StringUtils;
import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Protocol;

/**
 * failover连接池可以使用的redis节点。地址为host:port（省略端口时为6379），新建连接时按配置的顺序尝试。
 */
public class FailoverJedisCluster {

    private List<HostAndPort> nodes = new ArrayList<>();
    /**
     * Defaults to Jedis's Protocol.DEFAULT_TIMEOUT.
     */
    private int timeout = Protocol.DEFAULT_TIMEOUT;

    public void setAddressList(List<String> addressList) {
        // A new list is built and assigned only at the end, so a parse failure leaves the previous
        // nodes in place.
        List<HostAndPort> haps = new ArrayList<>();
        for (String address : addressList) {
            address = StringUtils.trim(address);
            // Null and all-blank entries are skipped.
            if (StringUtils.isEmpty(address))
                continue;
            // Splits at the first colon: "host:7000" gives host "host" and port 7000, while "host"
            // alone gets Protocol.DEFAULT_PORT; a non-numeric port throws NumberFormatException.
            int index = address.indexOf(":");
            if (index == -1)
                haps.add(new HostAndPort(address, Protocol.DEFAULT_PORT));
            else
                haps.add(new HostAndPort(address.substring(0, index), Integer.parseInt(address.substring(index + 1))));
        }
        this.nodes = haps;
    }

    public List<HostAndPort> getNodes() {
        return nodes;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getTimeout() {
        return timeout;
    }
}
