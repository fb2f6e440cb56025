package org.calvotix.expressions;

/**
 * A name: a range variable, a declared variable or a source.
 */
public class Identifier extends Expression {
	public final String name;

	public Identifier(String name) {
		this.name = name;
	}

	@Override
	public void accept(ExpressionTreeVisitor visitor) {
		visitor.visit(this);
	}
}
