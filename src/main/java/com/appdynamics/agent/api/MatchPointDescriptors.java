/*
 * Holds the protobuf file descriptor, plus ten pairs of message descriptor and field accessor
 * table, in private static fields. Package-private getters read these fields and matching setters
 * write them. The static initializer builds four descriptor-data string parts, passing each
 * literal through `decode` and interning the result. It then hands them in order to the protobuf
 * library's `internalBuildGeneratedFileFrom` with no dependency files. The library parses the
 * joined parts into a `FileDescriptor` and gives it to the supplied `DescriptorAssigner`, which is
 * expected to fill the fields through the setters. Every getter returns null until its setter has
 * run.
 */
package com.appdynamics.agent.api;

import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.GeneratedMessage;

/**
 * No instances can be made, because the constructor is private and every member is static.
 */
public final class  MatchPointDescriptors {

	public static int reservedCount;

	private MatchPointDescriptors() {
    }

    public static void registerAllExtensions(ExtensionRegistry registry) {
    }
    /**
     * Returns null until `setFileDescriptor` has been called, which can happen during class
     * initialization through the assigner.
     */
    public static Descriptors.FileDescriptor getDescriptor() {
        return fileDescriptor;
    }
    private static Descriptors.FileDescriptor fileDescriptor;
    /**
     * Message descriptors and field accessor tables are numbered 1 to 10 in matching pairs, and
     * each getter simply returns its field.
     */
    static Descriptors.Descriptor getMessageDescriptor1() {
        return messageDescriptor1;
    }
    private static Descriptors.Descriptor messageDescriptor1;
    /**
     * The accessor table paired with `messageDescriptor1`, kept in the same private static style
     * as the descriptor.
     */
    static GeneratedMessage.FieldAccessorTable getFieldAccessorTable1() {
        return fieldAccessorTable1;
    }
    private static GeneratedMessage.FieldAccessorTable fieldAccessorTable1;
    static Descriptors.Descriptor getMessageDescriptor2() {
        return messageDescriptor2;
    }
    private static Descriptors.Descriptor messageDescriptor2;
    static GeneratedMessage.FieldAccessorTable getFieldAccessorTable2() {
        return fieldAccessorTable2;
    }
    private static GeneratedMessage.FieldAccessorTable fieldAccessorTable2;
    static Descriptors.Descriptor getMessageDescriptor3() {
        return messageDescriptor3;
    }
    private static Descriptors.Descriptor messageDescriptor3;
    static GeneratedMessage.FieldAccessorTable getFieldAccessorTable3() {
        return fieldAccessorTable3;
    }
    private static GeneratedMessage.FieldAccessorTable fieldAccessorTable3;
    static Descriptors.Descriptor getMessageDescriptor4() {
        return messageDescriptor4;
    }
    private static Descriptors.Descriptor messageDescriptor4;
    static GeneratedMessage.FieldAccessorTable getFieldAccessorTable4() {
        return fieldAccessorTable4;
    }
    private static GeneratedMessage.FieldAccessorTable fieldAccessorTable4;
    static Descriptors.Descriptor getMessageDescriptor5() {
        return messageDescriptor5;
    }
    private static Descriptors.Descriptor messageDescriptor5;
    static GeneratedMessage.FieldAccessorTable getFieldAccessorTable5() {
        return fieldAccessorTable5;
    }
    private static GeneratedMessage.FieldAccessorTable fieldAccessorTable5;
    static Descriptors.Descriptor getMessageDescriptor6() {
        return messageDescriptor6;
    }
    private static Descriptors.Descriptor messageDescriptor6;
    static GeneratedMessage.FieldAccessorTable getFieldAccessorTable6() {
        return fieldAccessorTable6;
    }
    private static GeneratedMessage.FieldAccessorTable fieldAccessorTable6;
    static Descriptors.Descriptor getMessageDescriptor7() {
        return messageDescriptor7;
    }
    private static Descriptors.Descriptor messageDescriptor7;
    static GeneratedMessage.FieldAccessorTable getFieldAccessorTable7() {
        return fieldAccessorTable7;
    }
    private static GeneratedMessage.FieldAccessorTable fieldAccessorTable7;
    static Descriptors.Descriptor getMessageDescriptor8() {
        return messageDescriptor8;
    }
    private static Descriptors.Descriptor messageDescriptor8;
    static GeneratedMessage.FieldAccessorTable getFieldAccessorTable8() {
        return fieldAccessorTable8;
    }
    private static GeneratedMessage.FieldAccessorTable fieldAccessorTable8;
    static Descriptors.Descriptor getMessageDescriptor9() {
        return messageDescriptor9;
    }
    private static Descriptors.Descriptor messageDescriptor9;
    static GeneratedMessage.FieldAccessorTable getFieldAccessorTable9() {
        return fieldAccessorTable9;
    }
    private static GeneratedMessage.FieldAccessorTable fieldAccessorTable9;
    static Descriptors.Descriptor getMessageDescriptor10() {
        return messageDescriptor10;
    }
    private static Descriptors.Descriptor messageDescriptor10;
    /**
     * Last of the ten pairs; each getter in this run has a matching setter below with the same
     * number.
     */
    static GeneratedMessage.FieldAccessorTable getFieldAccessorTable10() {
        return fieldAccessorTable10;
    }
    private static GeneratedMessage.FieldAccessorTable fieldAccessorTable10;
    
    /**
     * Each setter returns the value it stored, so an assignment can be chained or used as an
     * expression inside the assigner.
     */
    static Descriptors.FileDescriptor setFileDescriptor(Descriptors.FileDescriptor value) {
        return fileDescriptor = value;
    }
    /**
     * The message descriptors and accessor tables are set one at a time, and nothing links a
     * descriptor to its table, so a caller must set both members of a pair.
     */
    static Descriptors.Descriptor setMessageDescriptor1(Descriptors.Descriptor value) {
        return messageDescriptor1 = value;
    }
    static GeneratedMessage.FieldAccessorTable setFieldAccessorTable1(GeneratedMessage.FieldAccessorTable value) {
        return fieldAccessorTable1 = value;
    }
    static Descriptors.Descriptor setMessageDescriptor2(Descriptors.Descriptor value) {
        return messageDescriptor2 = value;
    }
    static GeneratedMessage.FieldAccessorTable setFieldAccessorTable2(GeneratedMessage.FieldAccessorTable value) {
        return fieldAccessorTable2 = value;
    }
    static Descriptors.Descriptor setMessageDescriptor3(Descriptors.Descriptor value) {
        return messageDescriptor3 = value;
    }
    static GeneratedMessage.FieldAccessorTable setFieldAccessorTable3(GeneratedMessage.FieldAccessorTable value) {
        return fieldAccessorTable3 = value;
    }
    static Descriptors.Descriptor setMessageDescriptor4(Descriptors.Descriptor value) {
        return messageDescriptor4 = value;
    }
    static GeneratedMessage.FieldAccessorTable setFieldAccessorTable4(GeneratedMessage.FieldAccessorTable value) {
        return fieldAccessorTable4 = value;
    }
    static Descriptors.Descriptor setMessageDescriptor5(Descriptors.Descriptor value) {
        return messageDescriptor5 = value;
    }
    static GeneratedMessage.FieldAccessorTable setFieldAccessorTable5(GeneratedMessage.FieldAccessorTable value) {
        return fieldAccessorTable5 = value;
    }
    static Descriptors.Descriptor setMessageDescriptor6(Descriptors.Descriptor value) {
        return messageDescriptor6 = value;
    }
    static GeneratedMessage.FieldAccessorTable setFieldAccessorTable6(GeneratedMessage.FieldAccessorTable value) {
        return fieldAccessorTable6 = value;
    }
    static Descriptors.Descriptor setMessageDescriptor7(Descriptors.Descriptor value) {
        return messageDescriptor7 = value;
    }
    static GeneratedMessage.FieldAccessorTable setFieldAccessorTable7(GeneratedMessage.FieldAccessorTable value) {
        return fieldAccessorTable7 = value;
    }
    static Descriptors.Descriptor setMessageDescriptor8(Descriptors.Descriptor value) {
        return messageDescriptor8 = value;
    }
    static GeneratedMessage.FieldAccessorTable setFieldAccessorTable8(GeneratedMessage.FieldAccessorTable value) {
        return fieldAccessorTable8 = value;
    }
    static Descriptors.Descriptor setMessageDescriptor9(Descriptors.Descriptor value) {
        return messageDescriptor9 = value;
    }
    static GeneratedMessage.FieldAccessorTable setFieldAccessorTable9(GeneratedMessage.FieldAccessorTable value) {
        return fieldAccessorTable9 = value;
    }
    static Descriptors.Descriptor setMessageDescriptor10(Descriptors.Descriptor value) {
        return messageDescriptor10 = value;
    }
    /**
     * The last setter, matching `getFieldAccessorTable10`; like the others it is package-private,
     * so only classes in this package can replace the stored values.
     */
    static GeneratedMessage.FieldAccessorTable setFieldAccessorTable10(GeneratedMessage.FieldAccessorTable value) {
        return fieldAccessorTable10 = value;
    }

    // XORs each character in place with a repeating five-value key
    private static char[] decode(char[] chars) {
        // The input array is changed in place and the same array is returned; `toCharArray` gives
        // a fresh copy on each call, so the source literal is left as it was.
        for (int index = 0; index < chars.length; index++) {
            int key;
            // The key repeats every five characters, chosen by `index % 5`; for example, index 7
            // gives 7 % 5 = 2 and uses the third case.
            switch (index % 5) {
                case 0:
                    key = 1;
                    break;
                case 1:
                    key = 44;
                    break;
                case 2:
                    key = 61;
                    break;
                case 3:
                    key = 63;
                    break;
                default:
                    key = 40;
                    break;
            }
            // XOR with an `int` widens the char to `int`, and since every key is below 64 only the
            // low six bits change, so casting back to `char` loses nothing; applying the same XOR
            // twice restores the original character.
            chars[index] = (char) (chars[index] ^ key);
        }
        return chars;
    }

	static {
		// These four parts are combined in array order by the library, so their order must not
		// change.
		String  descriptorData[] = {
				  (new String(decode("".toCharArray())))
					.intern()
				,
				  (new String(decode("".toCharArray())))
					.intern()
				,
				  (new String(decode("".toCharArray())))
					.intern()
				,
				  (new String(decode("".toCharArray())))
					.intern()
				,
			};
		// The second array holds the same four string references, in the same order, as
		// `descriptorData`.
		String safe [] = {
				descriptorData[0]
				,
				descriptorData[1]
				,
				descriptorData[2]
				,
				descriptorData[3]
				};
		// The assigner receives the built `FileDescriptor` through the library's
		// `InternalDescriptorAssigner` callback.
		Descriptors.FileDescriptor.InternalDescriptorAssigner assigner = new DescriptorAssigner();
        // The empty dependency array means this descriptor is built without referring to any other
        // proto file descriptor, and a parse failure here would surface as an error during class
        // initialization.
        Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(safe, new Descriptors.FileDescriptor[]{}, assigner);
    }
	
}
