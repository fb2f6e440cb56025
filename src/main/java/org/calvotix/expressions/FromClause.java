package org.calvotix.expressions;

/**
 * Clause that binds variableIdentifier to each element of inExpression in turn.
 */
public class FromClause extends QueryBodyClause {
	public final Identifier variableIdentifier;
	public final Expression inExpression;

	public FromClause(Identifier variableIdentifier, Expression inExpression) {
		this.variableIdentifier = variableIdentifier;
		this.inExpression = inExpression;
	}

	@Override
	public void accept(ExpressionTreeVisitor visitor) {
		visitor.visit(this);
	}
}
