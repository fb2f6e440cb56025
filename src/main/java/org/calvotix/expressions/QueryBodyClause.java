package org.calvotix.expressions;

/**
 * Clause of a query body, such as a from or a declare clause.
 */
public abstract class QueryBodyClause {

	public abstract void accept(ExpressionTreeVisitor visitor);
}
