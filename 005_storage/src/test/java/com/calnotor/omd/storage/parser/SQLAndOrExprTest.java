/*
 * Checks that SQLAndOrExpr, built around a Druid OR of two equality tests, prints the whole
 * condition wrapped in parentheses.
 */
package com.calnotor.omd.storage.parser;

import static org.junit.Assert.assertEquals;

import com.alibaba.druid.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOperator;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.expr.SQLIntegerExpr;

import org.junit.Test;

public class SQLAndOrExprTest
{
	@Test
	public void wrapsTheExpressionInParentheses()
	{
		SQLBinaryOpExpr a = new SQLBinaryOpExpr(new SQLIdentifierExpr("a"), SQLBinaryOperator.Equality, new SQLIntegerExpr(1));
		SQLBinaryOpExpr b = new SQLBinaryOpExpr(new SQLIdentifierExpr("b"), SQLBinaryOperator.Equality, new SQLIntegerExpr(2));
		SQLBinaryOpExpr or = new SQLBinaryOpExpr(a, SQLBinaryOperator.BooleanOr, b);
		// Whitespace runs are collapsed to single spaces so line breaks or indentation in Druid's
		// printed output do not affect the comparison.
		assertEquals("(a = 1 OR b = 2)", new SQLAndOrExpr(or).toString().replaceAll("\\s+", " "));
	}
}
