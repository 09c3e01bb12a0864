package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.util.collections.CollectionUtil;

/**
 * Class allowing element access to elements in reverse order.
 * Index 0 of reversed array is the last index of the original array.
 *
 */
public final class ReversedArray<T> implements FrameSet<T> {

	private final T[] elements;
	private final int size;
	
	public ReversedArray(T[] elements) {
		this.elements = elements;
		size = elements.length;
	}
	
	public T get(int index) {
		return elements[size - 1 - index];
	}
	
	public int size() {
		return size;
	}
	
	@Override
	public String toString() {
		return toStringPrefix + CollectionUtil.arrayToString(elements);
	}
    private static final String toStringPrefix = decode("").intern();

    // XOR-decodes an embedded string constant
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            chars[index] ^= new int[]{120, 76, 52, 110, 81}[index % 5];
        }
        return new String(chars);
    }
}
