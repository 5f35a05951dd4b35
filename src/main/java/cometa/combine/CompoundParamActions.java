/*
 * Maps an action name, ignoring case, to a static helper that returns a string; an unknown name
 * gives null.
 */
package cometa.combine;

import cometa.translator.method.Method;

public abstract class CompoundParamActions {

    public static String evaluate(Method combMethod, String paramAction, String[] args) {
	if (paramAction.equalsIgnoreCase("deltaTime"))
	    return deltaTime(combMethod, args);
	else if (paramAction.equalsIgnoreCase("test"))
	    return test(combMethod, args);
	else
	    return null;
    }

    public static String test(Method combMethod, String[] args) {
	return "Test";
    }

    /**
     * args[0] and args[1] name the parameters holding step and count, e.g. 5 and 12 give "60".
     */
    public static String deltaTime(Method combMethod, String[] args) {
	String tStepString = combMethod.getSimpleParamValue(args[0]);
	String stepsString = combMethod.getSimpleParamValue(args[1]);
	int tStepInt = Integer.parseInt(tStepString);
	int stepsInt = Integer.parseInt(stepsString);
	int timeSpan = tStepInt * stepsInt;
	System.out.println("timeSpan " + timeSpan);
	return Integer.toString(timeSpan);
    }

}
