package org.calvotix.expressions;

import java.util.List;

/**
 * The clauses that follow the first from clause, in order, and the expression each result selects.
 */
public class QueryBody {
	public final List<QueryBodyClause> clauses;
	public final Expression selectExpression;

	public QueryBody(List<QueryBodyClause> clauses, Expression selectExpression) {
		this.clauses = clauses;
		this.selectExpression = selectExpression;
	}

	public void accept(ExpressionTreeVisitor visitor) {
		visitor.visit(this);
	}
}
