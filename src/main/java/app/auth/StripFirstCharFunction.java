package app.auth;

import functions.UnaryFunction;

import runtime.Checks;
import runtime.LambdaBase;

import text.RegexMatch;

public final class StripFirstCharFunction extends LambdaBase implements UnaryFunction {
    public static final StripFirstCharFunction INSTANCE_STRIP_FIRST = new StripFirstCharFunction(1);

    /**
     * Returns the match with its first character removed. An empty match makes substring(1) throw
     * StringIndexOutOfBoundsException.
     */
    @Override
    public final Object invoke(Object p1) {
        RegexMatch it = (RegexMatch) p1;
        Checks.checkParameterNotNull("it", it);
        String value = it.getValue();
        String substring = value.substring(1);
        Checks.checkExpressionNotNull("substring(...)", substring);
        return substring;
    }

    public StripFirstCharFunction(int i) {
        super(i);
    }
}
