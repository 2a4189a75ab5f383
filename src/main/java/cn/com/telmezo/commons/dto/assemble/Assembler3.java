/*
 * Builds DTO instances by reflection from several source objects and maps, guided by per-property
 * source configurations that AssembleStrategyFactory3 holds for an assembly class. A caller first
 * names the concrete DTO type through AssembleTypeHolder, then calls assemble or assembleList.
 * Both read and clear that holder, index the arguments by class name, and hand off to
 * copyProperties. copyProperties walks the target's writable properties and resolves each
 * configured source attribute. It converts the value as a basic value, a value object, a
 * collection or a nested object, recursing with a dotted attribute path. assembleList pairs
 * equal-sized collections element by element and repeats non-collection arguments for each DTO.
 */
package cn.com.telmezo.commons.dto.assemble;

import cn.com.telmezo.commons.core.util.BeanUtils;
import cn.com.telmezo.commons.core.util.StringUtils;
import cn.com.telmezo.commons.dto.assemble.annotations.AssembleCollectionElementType;
import cn.com.telmezo.commons.exception.SystemException;
import cn.com.telmezo.commons.iam.IamValueObject;
import cn.com.telmezo.commons.util.ClassUtils;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 装配器，允许从多个源对象装配DTO，同一类型的源参数只能传入一个
 *
 */

public class Assembler3 {

    /**
     * Returns a new assembler on each call; the class has no fields, so instances share only what
     * AssembleTypeHolder and AssembleStrategyFactory3.get() hold.
     */
    public static Assembler3 get() {
        return new Assembler3();
    }

    /**
     * Shows the required call order: register the assembly class with the factory, name the
     * concrete DTO type in AssembleTypeHolder, then assemble from an entity plus a Map whose
     * entries are looked up by source attribute name.
     */
    public static void main(String[] args) {
        AssembleStrategyFactory3.get().register(Assemble3TestIDto.class);
        AssembleTypeHolder.requireTypeOnThisLevel(Assemble3TestDto.class);
        Map<String, String> map = new HashMap<>();
        map.put("tempTouristId", "dskjf;sdfjlsdjflksdf");
        Assemble3TestDto dto = (Assemble3TestDto) get().assemble(Assemble3TestIDto.class, new Assemble3TestEntity(), map);
        System.out.println(dto);

        List<Assemble3TestEntity> ls = new ArrayList<>();
        ls.add(new Assemble3TestEntity());
        ls.add(new Assemble3TestEntity());
        ls.add(new Assemble3TestEntity());
        ls.add(new Assemble3TestEntity());
        // The type is set again because the earlier assemble call removed it from the holder;
        // without it assembleList returns an empty list.
        AssembleTypeHolder.requireTypeOnThisLevel(Assemble3TestDto.class);
        List<Assemble3TestIDto> dtos = get().assembleList(Assemble3TestIDto.class, ls , map);
        System.out.println(dtos);


    }

    /**
     * clazz selects the assembly configuration, while the object actually created is the type last
     * placed in AssembleTypeHolder. The holder is cleared before assembling, so the next call must
     * set it again. Returns null when no type was set or no arguments were given.
     */
    public <D> D assemble(Class<D> clazz, Object... params) {
        Class requireClazz = AssembleTypeHolder.get();
        AssembleTypeHolder.remove();
        return assembleInternal(clazz, requireClazz, params);
    }

    /**
     * Returns null rather than throwing when there is nothing to assemble from or no type to
     * create.
     */
    private <D> D assembleInternal(Class<D> clazz, Class requireClazz, Object... params) {
        // 参数合法性检查
        if (params == null || params.length == 0 || requireClazz == null) {
            return null;
        }
        // 创建参数class--object对应的map
        Map<String, Object> paramClazzMap = new HashMap<>();
        // Arguments are keyed by their runtime class name, except that every Map implementation
        // shares the Map interface's name, which configurations must use as their class name to
        // reach a map source. Null arguments are skipped.
        for (Object object : params) {
            if (object == null) continue;
            String key = null;
            if (Map.class.isAssignableFrom(object.getClass())) {
                key = Map.class.getName();
            } else {
                key = object.getClass().getName();
            }
            // Two arguments with the same key would make source lookup ambiguous, so passing for
            // example two HashMaps, or two entities of one class, fails here.
            if (paramClazzMap.containsKey(key)) throw new SystemException("装配参数只能包含一种" + key + "参数");
            paramClazzMap.put(key, object);
        }

        // The DTO is created from requireClazz and filled with no source object, so copyProperties
        // starts at the root path and picks a source per property from the map.
        Object dto = ClassUtils.newInstance(requireClazz);
        copyProperties(paramClazzMap, null, dto, clazz, null);
        return (D) dto;
    }


    /**
     * Fills target from one source. At the root, source is null and each property chooses its
     * source from paramClazzMap by configured class name. In nested calls, source is the nested
     * value and parentAttributePath is the dotted path of the property that led here.
     */
    private void copyProperties(Map<String, Object> paramClazzMap, Object source, Object target, Class<?> assembleClass, String parentAttributePath) {
        Class<?> targetClazz = target.getClass();
        PropertyDescriptor[] targetPds = BeanUtils.getPropertyDescriptors(targetClazz);
        for (PropertyDescriptor targetPd : targetPds) {

            Method writeMethod = targetPd.getWriteMethod();
            if (writeMethod == null) continue;

            Object localSource = null;
            // Configurations are looked up by assembly class and full dotted path, e.g. property
            // "name" under parent "order" is looked up as "order.name".
            List<AssembleStrategyFactory3.AssembleSrcInfo> assembleSrcInfos = AssembleStrategyFactory3.get().getAssembleSrcInfo(assembleClass, getAttributePath(parentAttributePath, targetPd.getName()));
            AssembleStrategyFactory3.AssembleSrcInfo assembleSrcInfo = null;
            if (source == null) {
                // The first configuration whose source class was actually passed wins; a property
                // with no matching argument is left untouched.
                for (AssembleStrategyFactory3.AssembleSrcInfo candidate : assembleSrcInfos) {
                    localSource = paramClazzMap.get(candidate.className);
                    if (localSource != null) {
                        assembleSrcInfo = candidate;
                        break;
                    }
                }
                if (localSource == null) continue;
            } else {
                localSource = source;
                // A nested object has a single source, so more than one configuration for the path
                // is rejected and the first one is used.
                if (assembleSrcInfos.size() > 1) throw new SystemException("DTO嵌套的复合对象装配配置只能配置一次");
                assembleSrcInfo = assembleSrcInfos.get(0);
            }
            Object value = null;
            // A Map source is read with the whole srcAttr string as its key, whereas a bean source
            // is read through the property named by its last dotted segment, so srcAttr
            // "customer.name" reads getName() from the source object.
            if (Map.class.isAssignableFrom(localSource.getClass())) {
                value = ((Map) localSource).get(assembleSrcInfo.srcAttr);
            } else {
                PropertyDescriptor sourcePd = BeanUtils.getPropertyDescriptor(localSource.getClass(), getLastAttribute(assembleSrcInfo.srcAttr));
                if (sourcePd == null)
                    throw new SystemException("DTO装配配置错误或源对象未提供get方法，请检查，" + " 装配配置：type(" + assembleSrcInfo.className + "), dtoAttr(" + assembleSrcInfo.dtoAttr + "), srcAttr(" + assembleSrcInfo.srcAttr + ")");
                Method readMethod = sourcePd.getReadMethod();
                if (readMethod == null)
                    throw new SystemException("DTO装配配置错误或源对象未提供get方法，请检查，" + " 装配配置：type(" + assembleSrcInfo.className + "), dtoAttr(" + assembleSrcInfo.dtoAttr + "), srcAttr(" + assembleSrcInfo.srcAttr + ")");
                // Invoking a public method declared by a non-public class fails without
                // setAccessible, hence the check on the declaring class rather than the method.
                if (!Modifier.isPublic(readMethod.getDeclaringClass().getModifiers())) {
                    readMethod.setAccessible(true);
                }
                value = ClassUtils.invoke(readMethod, localSource);
            }

            if (!Modifier.isPublic(writeMethod.getDeclaringClass().getModifiers())) {
                writeMethod.setAccessible(true);
            }
            // Basic values are set as read, including null; a null value leaves a primitive
            // property as it is.
            if (isBasicType(writeMethod.getParameterTypes()[0])) {
                if (value == null && writeMethod.getParameterTypes()[0].isPrimitive()) continue;
                ClassUtils.invoke(writeMethod, target, value);
            } else if (isVOType(writeMethod.getParameterTypes()[0])) {
                // Value objects are rebuilt through a constructor whose single parameter is the
                // value object's own type, called with the read value; without such a constructor
                // the property cannot be assembled.
                Constructor<?> constructor = org.springframework.util.ClassUtils.getConstructorIfAvailable(writeMethod.getParameterTypes()[0], writeMethod.getParameterTypes()[0]);
                if (constructor == null) throw new SystemException("值对象未提供有参数的构造器");
                value = ClassUtils.newInstanceByConstructor(constructor, value);
                ClassUtils.invoke(writeMethod, target, value);
            } else if (isCollectionType(writeMethod.getParameterTypes()[0])) {
                // 集合类型进行特殊处理
                if (value == null || ((Collection) value).size() == 0) continue;

                // Elements are added to the collection the target's getter returns, so the DTO
                // must already hold a mutable collection; the write method is not used in this
                // branch.
                Collection targetCollection = (Collection) ClassUtils.invoke(targetPd.getReadMethod(), target);
                Collection sourceCollection = (Collection) value;
                // The source element type is taken from the first element only, so a mixed
                // collection is classified by its first member.
                Class<?> sourceCollectionElementClazz = sourceCollection.iterator().next().getClass();
                // Generic element types are erased at runtime, so the target element type comes
                // from the AssembleCollectionElementType annotation on the field with the
                // property's name.
                Field field = ClassUtils.getField(targetClazz, targetPd.getName());
                AssembleCollectionElementType assembleCollectionElementType = field.getAnnotation(AssembleCollectionElementType.class);
                if (assembleCollectionElementType == null)
                    throw new SystemException("DTO集合属性需要加上AssembleCollectionElementType注解");
                Class<?> targetCollectionElementClazz = assembleCollectionElementType.type();

                if (isBasicType(targetCollectionElementClazz)) {
                    if (isBasicType(sourceCollectionElementClazz)) {
                        ((Collection) ClassUtils.invoke(BeanUtils.getPropertyDescriptor(targetClazz, targetPd.getName()).getReadMethod(), target)).addAll(sourceCollection);
                    } else if (isVOType(sourceCollectionElementClazz)) {
                        throw new SystemException("不支持DTO集合内为基本类型，源集合内为值对象");
                    } else if (isCollectionType(sourceCollectionElementClazz)) {
                        throw new SystemException("不支持DTO集合内为基本类型，源集合内为集合类型");
                    } else {
                        // This is the same lookup as for the collection property itself, so each
                        // element is read through the property named by the last segment of that
                        // configuration's srcAttr.
                        List<AssembleStrategyFactory3.AssembleSrcInfo> elementSrcInfos = AssembleStrategyFactory3.get().getAssembleSrcInfo(assembleClass, getAttributePath(parentAttributePath, targetPd.getName()));
                        if (assembleSrcInfos == null || elementSrcInfos.size() == 0)
                            throw new SystemException("DTO集合内为基本类型，源集合内为复合对象时，必须配置装配配置");
                        for (Object object : sourceCollection) {
                            Method elementReadMethod = BeanUtils.getPropertyDescriptor(object.getClass(), getLastAttribute(elementSrcInfos.get(0).srcAttr)).getReadMethod();
                            targetCollection.add(ClassUtils.invoke(elementReadMethod, object));
                        }
                    }
                } else if (isVOType(targetCollectionElementClazz)) {
                    if (isBasicType(sourceCollectionElementClazz)) {
                        throw new SystemException("不支持DTO属性为值对象，源属性为基本类型");
                    } else if (isVOType(sourceCollectionElementClazz)) {
                        // Each value-object element becomes a new target element through the same
                        // own-type one-argument constructor used for single value objects.
                        Constructor<?> constructor = org.springframework.util.ClassUtils.getConstructorIfAvailable(targetCollectionElementClazz, targetCollectionElementClazz);
                        if (constructor == null) throw new SystemException("值对象未提供有参数的构造器");
                        for (Object object : sourceCollection) {
                            targetCollection.add(ClassUtils.newInstanceByConstructor(constructor, object));
                        }
                    } else if (isCollectionType(sourceCollectionElementClazz)) {
                        throw new SystemException("不支持DTO属性为值对象，源属性为集合类型");
                    } else {
                        List<AssembleStrategyFactory3.AssembleSrcInfo> elementSrcInfos = AssembleStrategyFactory3.get().getAssembleSrcInfo(assembleClass, getAttributePath(parentAttributePath, targetPd.getName()));
                        if (assembleSrcInfos == null || elementSrcInfos.size() == 0)
                            throw new SystemException("DTO集合内为基本类型，源集合内为复合对象时，必须配置装配配置");
                        for (Object object : sourceCollection) {
                            Method elementReadMethod = BeanUtils.getPropertyDescriptor(object.getClass(), getLastAttribute(elementSrcInfos.get(0).srcAttr)).getReadMethod();
                            targetCollection.add(ClassUtils.invoke(elementReadMethod, object));
                        }
                    }
                } else if (isCollectionType(targetCollectionElementClazz)) {
                    throw new SystemException("DTO不支持集合嵌套集合");
                } else {
                    if (isBasicType(sourceCollectionElementClazz)) {
                        throw new SystemException("不支持DTO属性为复合对象类型，源属性为基本类型");
                    } else if (isVOType(sourceCollectionElementClazz)) {
                        throw new SystemException("不支持DTO属性为复合对象类型，源属性为值对象");
                    } else if (isCollectionType(sourceCollectionElementClazz)) {
                        throw new SystemException("不支持DTO属性为复合对象类型，源属性为集合");
                    } else {
                        // Composite elements are assembled recursively: each becomes a new
                        // instance of the annotated element type, filled from its source element
                        // with the collection's path as parent, so under "items" its properties
                        // resolve as "items.price" and so on.
                        for (Object object : sourceCollection) {
                            Object element = ClassUtils.newInstance(targetCollectionElementClazz);
                            copyProperties(paramClazzMap, object, element, assembleClass, concatAttributePath(parentAttributePath, targetPd.getName()));
                            targetCollection.add(element);
                        }
                    }
                }

            } else if (value != null) {
                // A non-null composite value gets a fresh instance of the declared property type,
                // set on the target and then filled from the value under the extended path; a null
                // value leaves the property as it is.
                Object nested = ClassUtils.newInstance(writeMethod.getParameterTypes()[0]);
                ClassUtils.invoke(writeMethod, target, nested);
                copyProperties(paramClazzMap, value, nested, assembleClass, concatAttributePath(parentAttributePath, targetPd.getName()));
            }
        }
    }

    /**
     * Joins a parent path and a property name with a dot, e.g. ("order", "items") gives
     * "order.items"; an empty parent yields the name alone.
     */
    private String concatAttributePath(String parentAttributePath, String attributeName) {
        return StringUtils.isEmpty(parentAttributePath) ? attributeName : parentAttributePath + "." + attributeName;
    }

    /**
     * 获取源属性名中最后一个属性名，点分割
     */
    private String getLastAttribute(String attributePath) {
        // "a.b.c" yields "c"; a path without a dot is returned unchanged.
        int index = attributePath.lastIndexOf(".");
        if (index == -1) return attributePath;
        return attributePath.substring(index + 1);
    }

    /**
     * Gives the same result as concatAttributePath; this one serves configuration lookups, the
     * other builds the parent path for recursive calls.
     */
    private String getAttributePath(String parentAttributePath, String attributeName) {
        return StringUtils.isEmpty(parentAttributePath) ? attributeName : parentAttributePath + "." + attributeName;
    }

    private boolean isBasicType(Class clazz) {
        // Only these declared types are basic, Date and Calendar with their subclasses such as
        // Timestamp; any other type goes down the nested-object path.
        if (clazz.isPrimitive() || String.class.equals(clazz) || Number.class.isAssignableFrom(clazz) || Boolean.class.equals(clazz) || Character.class.equals(clazz) || Enum.class.isAssignableFrom(clazz) || Date.class.isAssignableFrom(clazz) || java.sql.Date.class.equals(clazz) || Calendar.class.isAssignableFrom(clazz)) {
            return true;
        }
        return false;
    }

    /**
     * Types implementing IamValueObject are built through their own-type constructor instead of
     * being filled property by property.
     */
    private boolean isVOType(Class clazz) {
        if (IamValueObject.class.isAssignableFrom(clazz)) {
            return true;
        }
        return false;
    }

    /**
     * Any Collection subtype, List and Set included, takes the collection branch.
     */
    private boolean isCollectionType(Class clazz) {
        if (Collection.class.isAssignableFrom(clazz)) {
            return true;
        }
        return false;
    }

    /**
     * Assembles one DTO per element of the first argument, which must be a collection. Element i
     * of every other non-empty collection is paired with it, and non-collection arguments are
     * reused for every DTO; e.g. (three entities, a map, three orders) gives three
     * assembleInternal calls with (entity_i, map, order_i).
     */
    public <D> List<D> assembleList(Class<D> clazz, Object... params) {
            if (params == null || params.length == 0) return new ArrayList<>(0);
            if (params[0] == null) return new ArrayList<>(0);
            if (!Collection.class.isAssignableFrom(params[0].getClass())) {
                throw new SystemException("第一个参数必须是一个集合");
            }
            // The first collection's size fixes how many DTOs are attempted.
            int size = ((Collection)params[0]).size();
            if (size == 0) return new ArrayList<>(0);

            // 检查集合size是否一致，如果存在多个集合，他们的size必须相等
            for (Object object : params) {
                if (object == null) continue;
                if (!Collection.class.isAssignableFrom(object.getClass())) continue;
                int otherSize = ((Collection)object).size();
                // Empty collections pass the size check; their iterators have no elements, so
                // their slot stays null in every per-DTO argument array.
                if (otherSize != 0 && size != otherSize) {
                    throw new SystemException("如果参数中存在多个集合，他们的size必须一样。");
                }
            }

            // 将参数中的集合取出iterator，然后遍历
            Map<Integer,Iterator> iteratorMap = new HashMap<>();
            // Positions are kept so each per-DTO array preserves the caller's argument order; null
            // arguments go into neither map and stay null.
            Map<Integer,Object> otherMap = new HashMap<>();
            for (int i = 0;i < params.length;++i) {
                if (params[i] == null) continue;
                if (Collection.class.isAssignableFrom(params[i].getClass())) {
                    iteratorMap.put(i, ((Collection) params[i]).iterator());
                } else {
                    otherMap.put(i,params[i]);
                }

            }
            List<D> result = new ArrayList<>(size);
            // The required type is read and cleared only after the argument checks, so the early
            // returns above leave the holder as it was; the one type serves every element.
            Class requireClazz = AssembleTypeHolder.get();
            AssembleTypeHolder.remove();
            if (requireClazz == null) return new ArrayList<>(0);

            for (int i = 0;i < size;++i) {
                Object[] singleParams = new Object[params.length];
                for (int j = 0;j < singleParams.length;++j) {
                    Iterator itr = iteratorMap.get(j);
                    Object other = otherMap.get(j);
                    if (itr != null && itr.hasNext()) {
                        singleParams[j] = itr.next();
                    } else if (other != null) {
                        singleParams[j] = other;
                    }
                }
                // Each argument set goes through the same per-DTO path as assemble, so two
                // elements of one class in a set raise the duplicate-argument error, and null
                // results are left out of the list.
                D dto = assembleInternal(clazz,requireClazz,singleParams);
                if (dto != null) result.add(dto);
            }
            return result;

    }
}
