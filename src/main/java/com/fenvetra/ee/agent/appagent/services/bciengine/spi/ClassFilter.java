/*
 * Base type for filters that test a class through two context objects. Subclasses supply matches
 * and matchesDeep, while callers go through evaluate, which runs matches and passes the result,
 * this filter and the class name to recordResult. Abstract equals and hashCode make every concrete
 * filter define its own value equality.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

public abstract class ClassFilter extends Expression {
	/**
	 * Fixed text returned by describe, built once in the static block.
	 */
	private static final String text;
	static {
	{
		String _str = "";
		{char[] _tmp = _str.toCharArray();
		int _limit = (_tmp.length);
		int _i = 0;
		for (char _c; _limit > _i; _i++) {
			_c = _tmp[_i];
			switch (_i % 5) {
			case 0:
				_c ^= 73;
				break;
			case 1:
				_c ^= '"';
				break;
			case 2:
				_c ^= 127;
				break;
			case 3:
				_c ^= 42;
				break;
			default:
				_c ^= '1';
			}
			_tmp[_i] = _c;
		}
		_str = new String(_tmp).intern();}
		text = _str;
	}}

    public abstract boolean matches(ClassContext cc, ClassContext2 ctx2);
    
    public abstract boolean matchesDeep(ClassContext cc, ClassContext2 ctx2);

    public boolean evaluate(ClassContext cc, ClassContext2 ctx2) {
        boolean result = matches(cc, ctx2);
        // cc must be non-null here, because its class name is read for the record.
        recordResult(result, this, cc.getClassName());
        return result;
    }
    
    @Override
    public abstract int hashCode();
    @Override
    public abstract boolean equals(Object obj);
    
    @Override
    protected String describe() {
        return text;
    }
    
}
