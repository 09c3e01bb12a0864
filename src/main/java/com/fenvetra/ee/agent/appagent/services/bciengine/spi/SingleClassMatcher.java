/*
 * Matches a context whose class name exactly equals one fixed, non-null name. Equality, hashing
 * and toString depend only on that name.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

public class SingleClassMatcher extends TransactionMatcher {

    private String name;
    
    /**
     * Index 1 is the message for a null name, index 0 the prefix toString puts before the name.
     */
    private static final String[] strings;
	static {
	{
		String[] _str = new String[2];
		{char[] _tmp = "".toCharArray();
		int _limit = (_tmp.length);
		int _i = 0;
		for (char _c; _limit > _i; _i++) {
			_c = _tmp[_i];
			switch (_i % 5) {
			case 0:
				_c ^= ',';
				break;
			case 1:
				_c ^= 'L';
				break;
			case 2:
				_c ^= 117;
				break;
			case 3:
				_c ^= 6;
				break;
			default:
				_c ^= '0';
			}
			_tmp[_i] = _c;
		}
		_str[0] = new String(_tmp).intern();}
		{char[] _tmp = "".toCharArray();
		int _limit = (_tmp.length);
		int _i = 0;
		for (char _c; _limit > _i; _i++) {
			_c = _tmp[_i];
			switch (_i % 5) {
			case 0:
				_c ^= ',';
				break;
			case 1:
				_c ^= 'L';
				break;
			case 2:
				_c ^= 117;
				break;
			case 3:
				_c ^= 6;
				break;
			default:
				_c ^= '0';
			}
			_tmp[_i] = _c;
		}
		_str[1] = new String(_tmp).intern();}
		strings = _str;
	}}

    public SingleClassMatcher(String name) {
        if (name == null) {
            throw new IllegalArgumentException(strings[1]);
        }
        this.name = name;
    }

    @Override
    public boolean matches(ClassContext ctx) {
        // equals is called on the stored non-null name, so a context with a null class name simply
        // fails to match instead of throwing.
        return name.equals(ctx.getClassName());
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof lets a subclass instance equal a SingleClassMatcher with the same name.
        if (obj == null || !(obj instanceof SingleClassMatcher))  {
            return false;
        }
        
        SingleClassMatcher other = (SingleClassMatcher) obj;
        return other.name.equals(name);
    }

    @Override
    public int hashCode() {
        int total = 17;
        // A name with hash h gives 37*17 + h = 629 + h.
        return 37 * total + name.hashCode();
    }

    @Override
    public String toString() {
        return strings[0] + name + ("");
    }
}
