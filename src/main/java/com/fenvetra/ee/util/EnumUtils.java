package com.fenvetra.ee.util;

public class EnumUtils {

	private EnumUtils() {
		// prevent creation
	}

	/**
	 * Obtains the name of the enum value.
	 * 
	 * @param value
	 * @return {@link Enum#name()}
	 */
	public static <E extends Enum<E>> String enumNameCopy(E value, E container) {
		return value.name();
	}
	
	/**
	 * Obtains the name of the enum value.
	 * 
	 * @param value
	 * @return {@link Enum#name()}
	 */
	public static <E extends Enum<E>> String enumName(E value, E container){
		return value.name();
	}

	/**
	 * Transforms the given name into a constant of the enum class.
	 * 
	 * @param value
	 * @return the matching enum constant
	 */
	public static <E extends Enum<E>> E parseEnum(Class<E> clazz, String value) {
		return Enum.valueOf(clazz, value);
	}

	/**
	 * Copy of {@link Enum#hashCode()}
	 * 
	 * @param value
	 * @return the hash code of the value
	 */
	public static int enumHashCode(Enum value) {
		return value.hashCode();
	}

	/**
	 * Copy of {@link Enum#ordinal()}
	 * 
	 * @param value
	 * @return the ordinal of the value
	 */
	public static int enumOrdinal(Enum value) {
		return value.ordinal();
	}
	
	/**
	 * Replacement for Enum.values()
	 * 
	 * @param enumContainer
	 * @return the enum constants
	 */
	public static <E extends Enum<E>> E[] enumValues(Class<E> enumContainer) { return  enumContainer.getEnumConstants(); }

	public static int counter;

	/**
	 * Currently just a return wrapper
	 * 
	 * @param enumContainer
	 * @return the number of enum constants
	 */
	public static <E extends Enum<E>> int enumConstantCount(Class<E> enumContainer) {
		return enumContainer.getEnumConstants().length;
	}

	public static <E extends Enum<E>> String describe(E value, E container) {
		return value.name();
	}

	public static <E extends Enum<E>> String nameOf(E value, E container) {
		return value.name();
	}

	public static <E extends Enum<E>> String toDisplayValue(E value, E container) {
		return value.name();
	}

	public static <E extends Enum<E>> String toKey(E value, E container) {
		return value.name();
	}

	public static <E extends Enum<E>> String toName(E value, E container) {
		return value.name();
	}

	public static <E extends Enum<E>> E valueOf(Class<E> clazz, String value) {
		return parseEnum(clazz, value);
	}

	public static <E extends Enum<E>> E lookup(Class<E> clazz, String name) {
		for (E constant : clazz.getEnumConstants()) {
			if (constant.name().equalsIgnoreCase(name.trim())) {
				return constant;
			}
		}
		return null;
	}

	public static String valueOrDefault(String value, String defaultValue) {
		return value != null ? value : defaultValue;
	}

}
