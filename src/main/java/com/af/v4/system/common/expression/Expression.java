/*
 * Evaluates a SpEL template against a parameter map, leaving text outside #{...} as it is.
 */
package com.af.v4.system.common.expression;

import java.util.Map;

import org.springframework.context.expression.MapAccessor;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.ParserContext;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;

/**
 * 表达式：按参数求出模板中的每个 #{...}，返回文本
 */
public class Expression {

    private static final ExpressionParser PARSER = new SpelExpressionParser();

    /**
     * 运行模板
     *
     * @param source 模板
     * @param params 参数，键为名称，嵌套的 Map 用点号访问
     * @return 求值后的文本
     */
    public static Object run(String source, Map<String, Object> params) {
        // The map is the root object, and MapAccessor lets #{minAge} or #{a.b} read keys as
        // properties; for example 'age >= #{minAge}' with minAge 30 yields 'age >= 30'.
        StandardEvaluationContext context = new StandardEvaluationContext(params);
        context.addPropertyAccessor(new MapAccessor());
        return PARSER.parseExpression(source, ParserContext.TEMPLATE_EXPRESSION).getValue(context);
    }
}
