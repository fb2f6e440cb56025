package org.calvotix.expressions;

/**
 * Walks a tree depth first, children in source order. Override a visit method to act on that kind
 * of node, and call super to go on into its children. A SubqueryExpression arrives at
 * visit(QueryExpression).
 */
public class ExpressionTreeVisitor {

	public void visit(QueryExpression expression) {
		expression.fromClause.accept(this);
		expression.queryBody.accept(this);
	}

	public void visit(QueryBody body) {
		for (QueryBodyClause clause : body.clauses) {
			clause.accept(this);
		}
		body.selectExpression.accept(this);
	}

	public void visit(FromClause clause) {
		clause.variableIdentifier.accept(this);
		clause.inExpression.accept(this);
	}

	public void visit(DeclareClause clause) {
		clause.variableIdentifier.accept(this);
		clause.assignedExpression.accept(this);
	}

	public void visit(UnaryExpression expression) {
		expression.expression.accept(this);
	}

	public void visit(Identifier identifier) {
	}
}
