/*
 * Keeps an event's scope as combinable bit flags in an int: local 1, cluster 2 and global 4. The
 * default methods set, restrict, clear and test these bits only through getScope and setScope, and
 * the modifiers return this for chaining.
 */
package cn.com.telmezo.commons.domain.event;

/**
 * 事件作用域
 *
 */
public interface IEventScope {

    int SCOPE_LOCAL = 0b1;// 只在本地jvm内领域事件分发
    int SCOPE_CLUSTER = 0b10;// 在集群内进行分发
    int SCOPE_GLOBAL = 0b100;// 发送到所有集群

    int getScope();

    void setScope(int scope);

    /**
     * OR sets the bit and leaves the others. For example, 0b010 becomes 0b011.
     */
    default IEventScope local() {
        if (!isLocal()) {
            int oldScope = getScope();
            setScope(oldScope | SCOPE_LOCAL);
        }
        return this;
    }

    default IEventScope cluster() {
        if (!isCluster()) {
            int oldScope = getScope();
            setScope(oldScope | SCOPE_CLUSTER);
        }
        return this;
    }

    default IEventScope global() {
        if (!isGlobal()) {
            int oldScope = getScope();
            setScope(oldScope | SCOPE_GLOBAL);
        }
        return this;
    }

    /**
     * AND with the bit keeps only that bit. For example, 0b111 & 0b001 = 0b001. When the bit is
     * not set, the guard leaves the scope unchanged instead of clearing it to zero.
     */
    default IEventScope localOnly() {
        if (isLocal()) {
            int oldScope = getScope();
            setScope(oldScope & SCOPE_LOCAL);
        }
        return this;
    }

    default IEventScope clusterOnly() {
        if (isCluster()) {
            int oldScope = getScope();
            setScope(oldScope & SCOPE_CLUSTER);
        }
        return this;
    }

    default IEventScope globalOnly() {
        if (isGlobal()) {
            int oldScope = getScope();
            setScope(oldScope & SCOPE_GLOBAL);
        }
        return this;
    }

    /**
     * (s ^ bit) & s clears just that bit. For example, 0b101 ^ 0b001 = 0b100, and 0b100 & 0b101 =
     * 0b100.
     */
    default IEventScope noLocal() {
        if (isLocal()) {
            int oldScope = getScope();
            setScope((oldScope ^ SCOPE_LOCAL) & oldScope);
        }
        return this;
    }

    default IEventScope noCluster() {
        if (isCluster()) {
            int oldScope = getScope();
            setScope((oldScope ^ SCOPE_CLUSTER) & oldScope);
        }
        return this;
    }

    default IEventScope noGlobal() {
        if (isGlobal()) {
            int oldScope = getScope();
            setScope((oldScope ^ SCOPE_GLOBAL) & oldScope);
        }
        return this;
    }

    /**
     * True only when the local bit is set, whatever the other bits are.
     */
    default boolean isLocal() {
        int scope = getScope();
        return (scope & SCOPE_LOCAL) == SCOPE_LOCAL;
    }

    default boolean isCluster() {
        int scope = getScope();
        return (scope & SCOPE_CLUSTER) == SCOPE_CLUSTER;
    }

    default boolean isGlobal() {
        int scope = getScope();
        return (scope & SCOPE_GLOBAL) == SCOPE_GLOBAL;
    }
}
