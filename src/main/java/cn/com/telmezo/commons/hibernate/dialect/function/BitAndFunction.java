/*
 * Hibernate SQL function that renders its first two arguments joined by the & operator inside
 * parentheses, and takes its type from the first argument.
 */
package cn.com.telmezo.commons.hibernate.dialect.function;

import java.util.List;

import org.hibernate.QueryException;
import org.hibernate.dialect.function.SQLFunction;
import org.hibernate.engine.spi.Mapping;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.type.Type;

/**
 * 位与函数：bitand(a, b)生成(a & b)
 */
public class BitAndFunction implements SQLFunction {

	@Override
	public boolean hasArguments() {
		return true;
	}

	@Override
	public boolean hasParenthesesIfNoArguments() {
		return true;
	}

	@Override
	public Type getReturnType(Type firstArgumentType, Mapping mapping) throws QueryException {
		// Example: an integer column as first argument makes the whole expression integer-typed.
		return firstArgumentType;
	}

	@Override
	public String render(Type firstArgumentType, List arguments, SessionFactoryImplementor factory) throws QueryException {
		// Example: bitand(flags, 4) renders as (flags & 4). Arguments after the second are
		// ignored, and fewer than two throw IndexOutOfBoundsException.
		return "(" + arguments.get(0) + " & " + arguments.get(1) + ")";
	}
}
