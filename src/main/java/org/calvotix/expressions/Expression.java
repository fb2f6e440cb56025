package org.calvotix.expressions;

/**
 * Node of a query expression tree; a visitor walks it through accept.
 */
public abstract class Expression {

	public abstract void accept(ExpressionTreeVisitor visitor);
}
