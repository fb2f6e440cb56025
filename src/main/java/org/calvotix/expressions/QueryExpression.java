package org.calvotix.expressions;

/**
 * A query: its first from clause, then its body.
 */
public class QueryExpression extends Expression {
	public final FromClause fromClause;
	public final QueryBody queryBody;

	public QueryExpression(FromClause fromClause, QueryBody queryBody) {
		this.fromClause = fromClause;
		this.queryBody = queryBody;
	}

	@Override
	public void accept(ExpressionTreeVisitor visitor) {
		visitor.visit(this);
	}
}
