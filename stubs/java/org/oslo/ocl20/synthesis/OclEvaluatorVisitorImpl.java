// Stand-in for the OSLO OCL evaluator (not served): Eclipse OCL's evaluator, recording message arguments.
package org.oslo.ocl20.synthesis;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.ocl.EvaluationVisitor;
import org.eclipse.ocl.EvaluationVisitorDecorator;
import org.eclipse.ocl.expressions.Variable;

/** Each let-variable named arg<N> binds message argument N to its value while OCL_MESSAGE_ARGS is set. */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class OclEvaluatorVisitorImpl extends EvaluationVisitorDecorator {
	public static Map<Integer, Object> OCL_MESSAGE_ARGS;

	private static final Pattern ARGUMENT = Pattern.compile("arg(\\d+)");

	public OclEvaluatorVisitorImpl(EvaluationVisitor delegate) {
		super(delegate);
	}

	@Override
	public Object visitVariable(Variable variable) {
		Object name = super.visitVariable(variable);
		Matcher matcher = ARGUMENT.matcher(String.valueOf(name));
		if (OCL_MESSAGE_ARGS != null && matcher.matches()) {
			OCL_MESSAGE_ARGS.put(Integer.valueOf(matcher.group(1)), getEvaluationEnvironment().getValueOf((String) name));
		}
		return name;
	}
}
