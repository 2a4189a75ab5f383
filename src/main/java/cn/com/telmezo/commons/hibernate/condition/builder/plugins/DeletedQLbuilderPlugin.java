/*
 * Adds a not-deleted filter to every query the builder produces. If the from-clause entity is an
 * IDeleted, a Deleted.getNoDeleted condition on its alias is added to the where condition. The
 * same is done for each joined IDeleted entity that has an entry in the join condition map. A
 * missing where or join condition is first created with Condition2.get and stored back, so the
 * filter also lands on queries that had no condition. The column used comes from getDeletedField,
 * which needs exactly one Deleted field on the entity class.
 */
package cn.com.telmezo.commons.hibernate.condition.builder.plugins;

import cn.com.telmezo.commons.exception.SystemException;
import cn.com.telmezo.commons.hibernate.condition.builder.BuildItemFromClause;
import cn.com.telmezo.commons.hibernate.condition.builder.BuildItemGroupBy;
import cn.com.telmezo.commons.hibernate.condition.builder.BuildItemHaving;
import cn.com.telmezo.commons.hibernate.condition.builder.BuildItemJoin;
import cn.com.telmezo.commons.hibernate.condition.builder.BuildItemJoinCondition;
import cn.com.telmezo.commons.hibernate.condition.builder.BuildItemOrderBy;
import cn.com.telmezo.commons.hibernate.condition.builder.BuildItemSelectClause;
import cn.com.telmezo.commons.hibernate.condition.builder.BuildItemWhereClause;
import cn.com.telmezo.commons.hibernate.condition.builder.Condition2;
import cn.com.telmezo.commons.hibernate.condition.builder.IQLBuilderPlugin;
import cn.com.telmezo.commons.hibernate.condition.builder.QLBuilder;
import cn.com.telmezo.commons.util.ClassUtils;
import cn.com.telmezo.commons.vo.Deleted;
import cn.com.telmezo.commons.vo.IDeleted;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

/**
 * Has no fields, so one instance can serve any number of builds; nothing carries over from one
 * plugin call to the next.
 */
public class DeletedQLbuilderPlugin implements IQLBuilderPlugin {


    /**
     * Changes the where clause and the join conditions in place. An entity that is not an
     * IDeleted, whether in the from clause or a join, is left untouched.
     */
    @Override
    public void plugin(QLBuilder qlBuilder, Map<String, Object> params,
                       BuildItemSelectClause selectClause,
                       BuildItemSelectClause selectCountClause,
                       BuildItemFromClause fromClause,
                       List<BuildItemJoin> joinList,
                       Map<String, BuildItemJoinCondition> joinConditionMap,
                       BuildItemWhereClause whereClause,
                       BuildItemGroupBy groupBy,
                       BuildItemHaving having,
                       BuildItemOrderBy orderBy) {
        //where
        if(IDeleted.class.isAssignableFrom(fromClause.getEntityClazz())){
            Condition2 whereClauseCondition = whereClause.getCondition();
            // A query without a where condition gets a new one from Condition2.get, stored back on
            // the clause so the filter added below ends up in the query.
            if(whereClauseCondition == null){
                whereClauseCondition = Condition2.get(qlBuilder);
                whereClause.setCondition(whereClauseCondition);
            }
            // The field is looked up before bracketing. A class with zero or several Deleted
            // fields throws SystemException at this point, after any new condition has already
            // been set on the clause.
            Field field = getDeletedField(fromClause.getEntityClazz());
            // The caller's condition is bracketed so that an "or" in it cannot bypass the filter.
            whereClauseCondition.leftBracket(0).rightBracket();
            whereClauseCondition.add(Deleted.getNoDeleted(fromClause.getAlias(), field.getName()));
        }
        //join的表
        for(int i=0; i<joinList.size(); i++){
            BuildItemJoin buildItemJoin = joinList.get(i);
            if(IDeleted.class.isAssignableFrom(buildItemJoin.getEntityClazz())){
                // A join with no entry under its join id in joinConditionMap gets no not-deleted
                // filter, even if its entity is an IDeleted.
                BuildItemJoinCondition buildItemJoinCondition = joinConditionMap.get(buildItemJoin.getJoinId());
                if(buildItemJoinCondition != null){
                    Condition2 joinCondition = buildItemJoinCondition.getCondition();
                    if(joinCondition == null){
                        joinCondition = Condition2.get(qlBuilder);
                        buildItemJoinCondition.setCondition(joinCondition);
                    }
                    Field field = getDeletedField(buildItemJoin.getEntityClazz());
                    // This is the same bracketing as for the where clause, so an "or" inside an
                    // existing join condition cannot bypass the filter.
                    joinCondition.leftBracket(0).rightBracket();
                    joinCondition.add(Deleted.getNoDeleted(buildItemJoin.getAlias(), field.getName()));
                }
            }
        }
    }

    /**
     * Returns the only field that ClassUtils.findFieldByType reports for Deleted on the class, and
     * its name becomes the column that Deleted.getNoDeleted filters on. Zero matches or more than
     * one match raise SystemException with the class name in the message.
     */
    private Field getDeletedField(Class<?> entityClazz) {
        List<Field> fieldList = ClassUtils.findFieldByType(entityClazz, Deleted.class);
        if (fieldList.size() == 0) {
            throw new SystemException(entityClazz.getName() + "不存在假删除字段");
        }
        if (fieldList.size() > 1) {
            throw new SystemException(entityClazz.getName() + "存在多个假删除字段");
        }
        return fieldList.get(0);
    }
}
