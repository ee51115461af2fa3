/*
 * Evaluates a list of conditions written in postfix order. Plain conditions are operands pushed on
 * a stack, and each OPERATOR condition pops the top two and pushes back their AND or OR. Operand
 * truth comes from Boolean.parseBoolean on the value string, so anything other than a
 * case-insensitive "true" counts as false. Malformed input returns false rather than throwing: an
 * empty list, an operator with fewer than two operands, an unknown operator, or leftover operands.
 */
package so.plotline.insights.Helpers;

import java.util.List;
import java.util.Stack;

import so.plotline.insights.Models.Condition;

public class ConditionEvaluator {

    /**
     * Matches the type string exactly, including case.
     */
    public static boolean isOperator(Condition condition) {
        if (condition.type.equals("OPERATOR")) {
            return true;
        }
        return false;
    }

    public static boolean evaluate(List<Condition> conditions) {
        Stack<Condition> stack = new Stack<>();

        if (conditions.size() == 0) {
            return false;
        }

        // Example: [A="true", B="false", OR, C="true", AND] pushes A and B, OR turns them into
        // true, C is pushed, and AND gives true, leaving one entry.
        for (Condition condition: conditions) {
            if (isOperator(condition)) {
                if (stack.size() < 2) {
                    return false;
                }
                Condition second = stack.pop();
                Condition first = stack.pop();
                switch (condition.operator) {
                    case "AND": {
                        Condition conditionResult = new Condition(
                            "Evaluated",
                                null,null,null,
                                String.valueOf(Boolean.parseBoolean(second.value) && Boolean.parseBoolean(first.value)),
                                null
                        );
                        stack.push(conditionResult);
                    }
                    break;
                    case "OR": {
                        Condition conditionResult = new Condition(
                            "Evaluated",
                                null,null,null,
                                String.valueOf(Boolean.parseBoolean(second.value) || Boolean.parseBoolean(first.value)),
                                null
                        );
                        stack.push(conditionResult);
                    }
                    break;
                    default:
                        return false;
                }
            }
            else {
                stack.push(condition);
            }
        }

        // a well-formed postfix expression reduces to exactly one result
        if (stack.size() != 1){
            return false;
        }
        Condition finalCondition = stack.pop();
        // The final value must be exactly "true" or "false", so a lone operand valued "TRUE"
        // returns false even though an operator would read it as true.
        if (finalCondition.value != null && (finalCondition.value.equals("true") || finalCondition.value.equals("false"))) {
            return Boolean.parseBoolean(finalCondition.value);
        }
        else {
            return false;
        }
    }
}
