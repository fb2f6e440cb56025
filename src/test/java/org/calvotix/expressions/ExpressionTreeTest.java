package org.calvotix.expressions;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class ExpressionTreeTest {

	/** Names each node as it is visited, then walks on into its children. */
	static class Recorder extends ExpressionTreeVisitor {
		final List<String> visited = new ArrayList<String>();

		@Override
		public void visit(QueryExpression expression) {
			visited.add(expression instanceof SubqueryExpression ? "subquery" : "query");
			super.visit(expression);
		}

		@Override
		public void visit(QueryBody body) {
			visited.add("body");
			super.visit(body);
		}

		@Override
		public void visit(FromClause clause) {
			visited.add("from");
			super.visit(clause);
		}

		@Override
		public void visit(DeclareClause clause) {
			visited.add("declare");
			super.visit(clause);
		}

		@Override
		public void visit(UnaryExpression expression) {
			visited.add(expression.operator.name());
			super.visit(expression);
		}

		@Override
		public void visit(Identifier identifier) {
			visited.add(identifier.name);
		}
	}

	@Test
	public void l1_walkVisitsEveryNodeDepthFirstInSourceOrder() {
		// from s in (from t in spaces select t) declare hidden = NOT shared select s
		SubqueryExpression spaces = new SubqueryExpression(
				new FromClause(new Identifier("t"), new Identifier("spaces")),
				new QueryBody(Collections.<QueryBodyClause>emptyList(), new Identifier("t")));
		QueryExpression query = new QueryExpression(
				new FromClause(new Identifier("s"), spaces),
				new QueryBody(Arrays.<QueryBodyClause>asList(new DeclareClause(new Identifier("hidden"),
						new UnaryExpression(UnaryExpression.OperatorType.NOT, new Identifier("shared")))),
						new Identifier("s")));

		Recorder recorder = new Recorder();
		query.accept(recorder);

		assertEquals(Arrays.asList("query", "from", "s", "subquery", "from", "t", "spaces", "body", "t",
				"body", "declare", "hidden", "NOT", "shared", "s"), recorder.visited);
	}
}
