/*
 * Node applying NOT or NEGATE to one operand, with final fields; accept calls the visitor's
 * overload for this type.
 */
package org.calvotix.expressions;

public class UnaryExpression extends Expression {

	public UnaryExpression(OperatorType opertator, Expression expression) {
		this.operator = opertator;
		this.expression = expression;
	}

	public final OperatorType operator;
	public final Expression expression;

	@Override
	public void accept(ExpressionTreeVisitor visitor) {
		visitor.visit(this);
	}
	

	public enum OperatorType{NOT,NEGATE};
}
