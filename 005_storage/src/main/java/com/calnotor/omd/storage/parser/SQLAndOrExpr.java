/*
 * Wraps a Druid SQL expression's text in parentheses and holds it as an identifier expression, so
 * the grouped text renders as one unit.
 */
package com.calnotor.omd.storage.parser;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;

public class SQLAndOrExpr extends SQLIdentifierExpr {

    public SQLAndOrExpr(SQLExpr expr) {
        // The text is captured once, so for example a = 1 OR b = 2 becomes the name (a = 1 OR b =
        // 2), and later changes to expr don't show up.
        super(String.format("(%1$s)", expr.toString()));
    }

    @Override
    public String toString() {
        String response = super.toString();
        System.out.println(response);
        return response;
    }

    @Override
    public void output(StringBuffer buf) {
        System.out.println("AAA");
        super.output(buf);
        System.out.println("BBB");
    }
}
