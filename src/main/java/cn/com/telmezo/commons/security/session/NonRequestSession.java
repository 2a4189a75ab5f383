/*
 * In-memory HttpSession for use outside a servlet request, with attributes held in a
 * ConcurrentHashMap. A volatile isValid flag gates most operations: after invalidate, attribute
 * reads, writes and removals, timestamps, names and isNew throw SystemException, while getId and
 * the inactive-interval accessors still work. Deprecated value methods delegate to the attribute
 * methods, so they share one validity check and one map; both context getters return null.
 */
package cn.com.telmezo.commons.security.session;

import cn.com.telmezo.commons.exception.SystemException;

import java.io.Serializable;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

public class NonRequestSession implements HttpSession, Serializable {

    private static final long serialVersionUID = 1L;

    protected static final String[] EMPTY_ARRAY = new String[0];

    protected String id = null;

    protected long creationTime = 0L;

    /**
     * Field initialisers run in order, so this copies creationTime's initial 0.
     */
    protected volatile long lastAccessedTime = creationTime;

    /**
     * -1 is the servlet convention for no timeout; nothing in this class acts on it.
     */
    protected int maxInactiveInterval = -1;

    protected boolean isNew = false;

    /**
     * Volatile so an invalidate on one thread is seen by validity checks on others.
     */
    protected volatile boolean isValid = true;

    /**
     * ConcurrentHashMap rejects null keys and values, which is why the methods below filter null
     * names and turn null values into removal.
     */
    protected Map<String, Object> attributes = new ConcurrentHashMap<>();

    protected boolean isValidInternal() {
        return isValid;
    }

    @Override
    public Object getAttribute(String name) {
        if (!isValidInternal()) {
            throw new SystemException("Session 无效");
        }
        // Returns early because ConcurrentHashMap.get(null) would throw NullPointerException.
        if (name == null) {
            return null;
        }
        return (attributes.get(name));
    }

    @Override
    public Enumeration<String> getAttributeNames() {
        if (!isValidInternal()) {
            throw new SystemException("Session 无效");
        }
        // Copies the keys into a new set so the enumeration is a snapshot unaffected by later
        // attribute changes.
        Set<String> names = new HashSet<>();
        names.addAll(attributes.keySet());
        return Collections.enumeration(names);
    }

    @Override
    public long getCreationTime() {
        if (!isValidInternal()) {
            throw new SystemException("Session 无效");
        }
        return this.creationTime;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public long getLastAccessedTime() {
        if (!isValidInternal()) {
            throw new SystemException("Session 无效");
        }
        return lastAccessedTime;
    }

    @Override
    public int getMaxInactiveInterval() {
        return maxInactiveInterval;
    }

    @Override
    public ServletContext getServletContext() {
        return null;
    }

    @Deprecated
    @Override
    public HttpSessionContext getSessionContext() {
        return null;
    }

    @Override
    public Object getValue(String name) {
        return getAttribute(name);
    }

    /**
     * Return the session attribute keys
     * @return 相关属性名的数组
     */
    protected String[] keys() {
        // toArray with a zero-length array returns that same shared array when the map is empty,
        // and a new String[] of the right size otherwise.
        return attributes.keySet().toArray(EMPTY_ARRAY);
    }

    @Deprecated
    @Override
    public String[] getValueNames() {
        if (!isValidInternal()) {
            throw new SystemException("Session 无效");
        }
        return keys();
    }

    @Override
    public void invalidate() {
        if(!isValidInternal()){
            throw new SystemException("Session 无效");
        }
        // Only flips the flag; attributes stay in the map. A second invalidate throws, since the
        // check above then fails.
        isValid = false;
    }

    @Override
    public boolean isNew() {
        if (!isValidInternal()) {
            throw new SystemException("Session 无效");
        }
        return isNew;
    }

    @Deprecated
    @Override
    public void putValue(String name, Object value) {
        setAttribute(name, value);
    }

    public void removeAttribute(String name, boolean notify) {
        // Validate our current state
        if (!isValidInternal()) {
            throw new SystemException("Session 无效");
        }
        removeAttributeInternal(name, notify);
    }

    protected void removeAttributeInternal(String name, boolean notify) {
        // Check for a nonexistent attribute
        if (name == null) {
            return;
        }
        // Remove this attribute from our collection
        Object value = attributes.remove(name);
        if (notify && value != null) {
            return;
        }
    }

    @Override
    public void removeAttribute(String name) {
        removeAttribute(name, true);
    }

    @Deprecated
    @Override
    public void removeValue(String name) {
        removeAttribute(name);
    }

    @Override
    public void setAttribute(String name, Object value) {
        // Checked before validity, so a null name gives this error even on an invalidated session.
        if (name == null) {
            throw new SystemException("name不能为空");
        }
        if (value == null) {
            // Removal goes through removeAttribute, so a null value still throws on an invalidated
            // session.
            removeAttribute(name);
            return;
        }
        // Validate our current state
        if (!isValidInternal()) {
            throw new SystemException("Session 无效");
        }
        attributes.put(name, value);
    }

    @Override
    public void setMaxInactiveInterval(int interval) {
        this.maxInactiveInterval = interval;
    }

}
