/*
 * Extends Hibernate's MySQL5InnoDBDialect and registers three more HQL functions in its
 * constructor. bitand and bitor are backed by the project's BitAndFunction and BitOrFunction.
 * group_concat is passed to MySQL under the same name with a String result type.
 */
package cn.com.telmezo.commons.hibernate.dialect;

import cn.com.telmezo.commons.hibernate.dialect.function.BitAndFunction;
import cn.com.telmezo.commons.hibernate.dialect.function.BitOrFunction;

import org.hibernate.dialect.MySQL5InnoDBDialect;
import org.hibernate.dialect.function.StandardSQLFunction;
import org.hibernate.type.StringType;

public class YYTXMySQL5InnoDBDialect extends MySQL5InnoDBDialect {
    public YYTXMySQL5InnoDBDialect() {
        super();
        //注册位与函数
        this.registerFunction("bitand", new BitAndFunction());
        //注册位或函数
        this.registerFunction("bitor", new BitOrFunction());
        this.registerFunction("group_concat", new StandardSQLFunction("group_concat",  new StringType()));
    }
}
