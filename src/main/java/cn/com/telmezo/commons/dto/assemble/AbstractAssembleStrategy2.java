/*
 * Base strategy whose accept is true only for classes listed in acceptClasses, compared by equals;
 * a subclass of a listed class is not accepted, and an empty list accepts nothing.
 */
package cn.com.telmezo.commons.dto.assemble;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractAssembleStrategy2<S, D> implements IAssembleStrategy2<S, D> {

    /**
     * 接收的目的类型
     */
    protected List<Class> acceptClasses = new ArrayList<>();

    @Override
    public boolean accept(Class clazz) {
        return this.acceptClasses.contains(clazz);
    }
}
