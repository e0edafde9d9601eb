// Stand-in for the evaluator's function type: a named function that expressions call as name(arg, ...).
package pl.zensalia.rachmistrz;

public abstract class function {
	public abstract String getName();

	/** Arguments come evaluated, as Numbers; the result is a Number or has numberValue(). */
	public abstract Object getValue(Object[] args) throws Exception;
}
