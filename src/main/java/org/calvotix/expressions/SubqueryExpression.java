/*
 * Query expression subtype that adds nothing beyond its parent's from clause and body.
 */
package org.calvotix.expressions;

public class SubqueryExpression extends QueryExpression {
    public SubqueryExpression(FromClause fromClause, QueryBody queryBody) {
        super(fromClause, queryBody);
    }
}
