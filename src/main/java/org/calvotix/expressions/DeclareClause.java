/*
 * Query-body clause that binds an identifier to an expression, handed to visitors by double
 * dispatch.
 */
package org.calvotix.expressions;

public class DeclareClause extends QueryBodyClause {
	public final Identifier variableIdentifier;
	public final Expression assignedExpression;

	public DeclareClause(Identifier leftOperand, Expression rightOperand) {
		this.variableIdentifier = leftOperand;
		this.assignedExpression = rightOperand;
	}

	@Override
	public void accept(ExpressionTreeVisitor visitor) {
		visitor.visit(this);
	}
}
