/*
 * Holds a protocol buffer file descriptor plus thirteen pairs of message descriptors and field
 * accessor tables, all in static fields. The static initializer decodes its descriptor data
 * strings and passes them, the dependency file's descriptor and an assigner to the protobuf
 * runtime, which builds the file descriptor. Package-private setters store each value and return
 * it, and matching getters read it back. Each field stays null until its setter runs, and calling
 * any static getter first initializes the class, so the build has already run before a value is
 * read.
 */
package com.fenvetra.matchrule;

import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.GeneratedMessage;

/**
 * Final, with a private constructor and only static state, so it is never instantiated and every
 * caller shares the same stored values.
 */
public final class GeneratedDescriptors {
	/**
	 * Each descriptorN is paired with fieldAccessorTableN, and only the getter and setter carrying
	 * the same number touch that field.
	 */
	private static Descriptors.Descriptor descriptor1;
	private static GeneratedMessage.FieldAccessorTable fieldAccessorTable1;
	private static Descriptors.Descriptor descriptor2;
	private static GeneratedMessage.FieldAccessorTable fieldAccessorTable2;
	private static Descriptors.Descriptor descriptor3;
	private static GeneratedMessage.FieldAccessorTable fieldAccessorTable3;
	private static Descriptors.Descriptor descriptor4;
	private static GeneratedMessage.FieldAccessorTable fieldAccessorTable4;
	private static Descriptors.Descriptor descriptor5;
	private static GeneratedMessage.FieldAccessorTable fieldAccessorTable5;
	private static Descriptors.Descriptor descriptor6;
	private static GeneratedMessage.FieldAccessorTable fieldAccessorTable6;
	private static Descriptors.Descriptor descriptor7;
	private static GeneratedMessage.FieldAccessorTable fieldAccessorTable7;
	private static Descriptors.Descriptor descriptor8;
	private static GeneratedMessage.FieldAccessorTable fieldAccessorTable8;
	private static Descriptors.Descriptor descriptor9;
	private static GeneratedMessage.FieldAccessorTable fieldAccessorTable9;
	private static Descriptors.Descriptor descriptor10;
	private static GeneratedMessage.FieldAccessorTable fieldAccessorTable10;
	private static Descriptors.Descriptor descriptor11;
	private static GeneratedMessage.FieldAccessorTable fieldAccessorTable11;
	private static Descriptors.Descriptor descriptor12;
	private static GeneratedMessage.FieldAccessorTable fieldAccessorTable12;
	private static Descriptors.Descriptor descriptor13;
	private static GeneratedMessage.FieldAccessorTable fieldAccessorTable13;
	/**
	 * Set only through setFileDescriptor and read through getFileDescriptor.
	 */
	private static Descriptors.FileDescriptor fileDescriptor;

	private GeneratedDescriptors() {
	}

	/**
	 * The body is empty, so the registry is left unchanged and any argument, null included, has no
	 * effect.
	 */
	public static void registerAllExtensions(ExtensionRegistry registry) {
	}

	/**
	 * Returns whatever setFileDescriptor last stored, or null if it never ran. Because this is a
	 * static method, the first call initializes the class and so runs the static block before the
	 * read.
	 */
	public static Descriptors.FileDescriptor getFileDescriptor() {
		return fileDescriptor;
	}

	/**
	 * This getter and every numbered getter after it, through getFieldAccessorTable13, return
	 * their own field as last set, without building or checking anything. A null result means the
	 * matching setter has not run.
	 */
	static Descriptors.Descriptor getDescriptor1() {
		return descriptor1;
	}

	static GeneratedMessage.FieldAccessorTable getFieldAccessorTable1() {
		return fieldAccessorTable1;
	}

	static Descriptors.Descriptor getDescriptor2() {
		return descriptor2;
	}

	static GeneratedMessage.FieldAccessorTable getFieldAccessorTable2() {
		return fieldAccessorTable2;
	}

	static Descriptors.Descriptor getDescriptor3() {
		return descriptor3;
	}

	static GeneratedMessage.FieldAccessorTable getFieldAccessorTable3() {
		return fieldAccessorTable3;
	}

	static Descriptors.Descriptor getDescriptor4() {
		return descriptor4;
	}

	static GeneratedMessage.FieldAccessorTable getFieldAccessorTable4() {
		return fieldAccessorTable4;
	}

	static Descriptors.Descriptor getDescriptor5() {
		return descriptor5;
	}

	static GeneratedMessage.FieldAccessorTable getFieldAccessorTable5() {
		return fieldAccessorTable5;
	}

	static Descriptors.Descriptor getDescriptor6() {
		return descriptor6;
	}

	static GeneratedMessage.FieldAccessorTable getFieldAccessorTable6() {
		return fieldAccessorTable6;
	}

	static Descriptors.Descriptor getDescriptor7() {
		return descriptor7;
	}

	static GeneratedMessage.FieldAccessorTable getFieldAccessorTable7() {
		return fieldAccessorTable7;
	}

	static Descriptors.Descriptor getDescriptor8() {
		return descriptor8;
	}

	static GeneratedMessage.FieldAccessorTable getFieldAccessorTable8() {
		return fieldAccessorTable8;
	}

	static Descriptors.Descriptor getDescriptor9() {
		return descriptor9;
	}

	static GeneratedMessage.FieldAccessorTable getFieldAccessorTable9() {
		return fieldAccessorTable9;
	}

	static Descriptors.Descriptor getDescriptor10() {
		return descriptor10;
	}

	static GeneratedMessage.FieldAccessorTable getFieldAccessorTable10() {
		return fieldAccessorTable10;
	}

	static Descriptors.Descriptor getDescriptor11() {
		return descriptor11;
	}

	static GeneratedMessage.FieldAccessorTable getFieldAccessorTable11() {
		return fieldAccessorTable11;
	}

	static Descriptors.Descriptor getDescriptor12() {
		return descriptor12;
	}

	static GeneratedMessage.FieldAccessorTable getFieldAccessorTable12() {
		return fieldAccessorTable12;
	}

	static Descriptors.Descriptor getDescriptor13() {
		return descriptor13;
	}

	static GeneratedMessage.FieldAccessorTable getFieldAccessorTable13() {
		return fieldAccessorTable13;
	}

	static {
		// The six strings are decoded in array order, and the decoded results become the
		// descriptor data that the runtime parses.
		String[] descriptorData = new String[]{ decode(""), decode(""), decode(""), decode(""),
				decode(""), decode("") };
		// The runtime calls the assigner back with the file descriptor once the build succeeds, so
		// the assigner is where built values are handed on.
		Descriptors.FileDescriptor.InternalDescriptorAssigner assigner = new DescriptorAssigner();
		// The dependency's file descriptor must be available first, because the runtime resolves
		// cross-file type references against it, and fetching it here initializes that class
		// beforehand. If the build throws, class initialization fails with
		// ExceptionInInitializerError, and later uses of this class fail as well.
		Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData, new Descriptors.FileDescriptor[]{ DependencyDescriptors.getFileDescriptor() }, assigner);
	}

	// XORs each character with a key that repeats every five positions
	private static String decode(String encoded) {
		// Works on a fresh character array, so the argument string itself is never altered.
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int key;
			// The key depends only on the position modulo 5, never on earlier characters. For
			// example, index 7 gives 7 % 5 = 2 and key 109, and index 12 gets the same key.
			switch (index % 5) {
				case 0:
					key = 46;
					break;
				case 1:
					key = 91;
					break;
				case 2:
					key = 109;
					break;
				case 3:
					key = 108;
					break;
				default:
					key = 50;
					break;
			}
			// Both operands fit in 16 bits, so the result stays a valid char. Applying the same
			// key twice restores the original character, which means this one routine reverses its
			// own output.
			chars[index] = (char) (chars[index] ^ key);
		}
		// Interning returns the pooled canonical instance, so equal decoded strings share one
		// object.
		return new String(chars).intern();
	}

	/**
	 * Stores the descriptor and returns the same reference, so a caller can assign it and use it
	 * in one expression. A later call overwrites the earlier value.
	 */
	static Descriptors.FileDescriptor setFileDescriptor(Descriptors.FileDescriptor descriptor) {
		fileDescriptor = descriptor;
		return descriptor;
	}

	/**
	 * This setter and each numbered setter after it writes only the field with its own number,
	 * accepts null, and returns its argument unchanged.
	 */
	static Descriptors.Descriptor setDescriptor1(Descriptors.Descriptor descriptor) {
		com.fenvetra.matchrule.GeneratedDescriptors.descriptor1 = descriptor;
		return descriptor;
	}

	/**
	 * Pairs with setDescriptor1. Nothing ties the two calls together, so either can run first or
	 * alone.
	 */
	static GeneratedMessage.FieldAccessorTable setFieldAccessorTable1(GeneratedMessage.FieldAccessorTable table) {
		com.fenvetra.matchrule.GeneratedDescriptors.fieldAccessorTable1 = table;
		return table;
	}

	static Descriptors.Descriptor setDescriptor2(Descriptors.Descriptor descriptor) {
		com.fenvetra.matchrule.GeneratedDescriptors.descriptor2 = descriptor;
		return descriptor;
	}

	static GeneratedMessage.FieldAccessorTable setFieldAccessorTable2(GeneratedMessage.FieldAccessorTable table) {
		com.fenvetra.matchrule.GeneratedDescriptors.fieldAccessorTable2 = table;
		return table;
	}

	static Descriptors.Descriptor setDescriptor3(Descriptors.Descriptor descriptor) {
		com.fenvetra.matchrule.GeneratedDescriptors.descriptor3 = descriptor;
		return descriptor;
	}

	static GeneratedMessage.FieldAccessorTable setFieldAccessorTable3(GeneratedMessage.FieldAccessorTable table) {
		com.fenvetra.matchrule.GeneratedDescriptors.fieldAccessorTable3 = table;
		return table;
	}

	static Descriptors.Descriptor setDescriptor4(Descriptors.Descriptor descriptor) {
		com.fenvetra.matchrule.GeneratedDescriptors.descriptor4 = descriptor;
		return descriptor;
	}

	static GeneratedMessage.FieldAccessorTable setFieldAccessorTable4(GeneratedMessage.FieldAccessorTable table) {
		com.fenvetra.matchrule.GeneratedDescriptors.fieldAccessorTable4 = table;
		return table;
	}

	static Descriptors.Descriptor setDescriptor5(Descriptors.Descriptor descriptor) {
		com.fenvetra.matchrule.GeneratedDescriptors.descriptor5 = descriptor;
		return descriptor;
	}

	static GeneratedMessage.FieldAccessorTable setFieldAccessorTable5(GeneratedMessage.FieldAccessorTable table) {
		com.fenvetra.matchrule.GeneratedDescriptors.fieldAccessorTable5 = table;
		return table;
	}

	static Descriptors.Descriptor setDescriptor6(Descriptors.Descriptor descriptor) {
		com.fenvetra.matchrule.GeneratedDescriptors.descriptor6 = descriptor;
		return descriptor;
	}

	static GeneratedMessage.FieldAccessorTable setFieldAccessorTable6(GeneratedMessage.FieldAccessorTable table) {
		com.fenvetra.matchrule.GeneratedDescriptors.fieldAccessorTable6 = table;
		return table;
	}

	/**
	 * Calling a setter again simply replaces the stored value, and getters return the new value
	 * from then on.
	 */
	static Descriptors.Descriptor setDescriptor7(Descriptors.Descriptor descriptor) {
		com.fenvetra.matchrule.GeneratedDescriptors.descriptor7 = descriptor;
		return descriptor;
	}

	static GeneratedMessage.FieldAccessorTable setFieldAccessorTable7(GeneratedMessage.FieldAccessorTable table) {
		com.fenvetra.matchrule.GeneratedDescriptors.fieldAccessorTable7 = table;
		return table;
	}

	static Descriptors.Descriptor setDescriptor8(Descriptors.Descriptor descriptor) {
		com.fenvetra.matchrule.GeneratedDescriptors.descriptor8 = descriptor;
		return descriptor;
	}

	static GeneratedMessage.FieldAccessorTable setFieldAccessorTable8(GeneratedMessage.FieldAccessorTable table) {
		com.fenvetra.matchrule.GeneratedDescriptors.fieldAccessorTable8 = table;
		return table;
	}

	static Descriptors.Descriptor setDescriptor9(Descriptors.Descriptor descriptor) {
		com.fenvetra.matchrule.GeneratedDescriptors.descriptor9 = descriptor;
		return descriptor;
	}

	static GeneratedMessage.FieldAccessorTable setFieldAccessorTable9(GeneratedMessage.FieldAccessorTable table) {
		com.fenvetra.matchrule.GeneratedDescriptors.fieldAccessorTable9 = table;
		return table;
	}

	static Descriptors.Descriptor setDescriptor10(Descriptors.Descriptor descriptor) {
		com.fenvetra.matchrule.GeneratedDescriptors.descriptor10 = descriptor;
		return descriptor;
	}

	static GeneratedMessage.FieldAccessorTable setFieldAccessorTable10(GeneratedMessage.FieldAccessorTable table) {
		com.fenvetra.matchrule.GeneratedDescriptors.fieldAccessorTable10 = table;
		return table;
	}

	static Descriptors.Descriptor setDescriptor11(Descriptors.Descriptor descriptor) {
		com.fenvetra.matchrule.GeneratedDescriptors.descriptor11 = descriptor;
		return descriptor;
	}

	static GeneratedMessage.FieldAccessorTable setFieldAccessorTable11(GeneratedMessage.FieldAccessorTable table) {
		com.fenvetra.matchrule.GeneratedDescriptors.fieldAccessorTable11 = table;
		return table;
	}

	static Descriptors.Descriptor setDescriptor12(Descriptors.Descriptor descriptor) {
		com.fenvetra.matchrule.GeneratedDescriptors.descriptor12 = descriptor;
		return descriptor;
	}

	static GeneratedMessage.FieldAccessorTable setFieldAccessorTable12(GeneratedMessage.FieldAccessorTable table) {
		com.fenvetra.matchrule.GeneratedDescriptors.fieldAccessorTable12 = table;
		return table;
	}

	/**
	 * Last descriptor slot. Numbers beyond 13 have no field, so any further pair would need its
	 * own field, getter and setter added in the same pattern.
	 */
	static Descriptors.Descriptor setDescriptor13(Descriptors.Descriptor descriptor) {
		com.fenvetra.matchrule.GeneratedDescriptors.descriptor13 = descriptor;
		return descriptor;
	}

	/**
	 * Completes the thirteenth pair, and getFieldAccessorTable13 returns this value afterwards.
	 */
	static GeneratedMessage.FieldAccessorTable setFieldAccessorTable13(GeneratedMessage.FieldAccessorTable table) {
		com.fenvetra.matchrule.GeneratedDescriptors.fieldAccessorTable13 = table;
		return table;
	}
}
