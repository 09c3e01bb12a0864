/*
 * Holds the protocol buffer metadata for one .proto file: a FileDescriptor plus 39 message
 * Descriptors and 39 matching GeneratedMessage.FieldAccessorTable objects, each in a private
 * static field. When the class is first initialised, its static block turns 18 stored text chunks
 * back into characters by XOR against a five-character key. It then passes them in order to the
 * protobuf runtime, which joins them, parses the file descriptor and hands the result to a
 * DescriptorAssigner callback. Package-private setters let code in the same package fill the
 * fields, and package-private getters let it read them back; the JVM finishes the static block
 * before any of these static methods can run.
 */
package com.appdynamics.rest.api;

import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.GeneratedMessage;

/**
 * Final with a private constructor and only static members, so it works as a namespace: nothing
 * can subclass or instantiate it, and all state is shared once per class loader.
 */
public final class ApiProto
{
    /**
     * Fields come in pairs that share an index, descriptorN with tableN for N from 0 to 38. Each
     * getter and setter is bound to one index by its name alone, with no lookup, so callers must
     * use the right number.
     */
    private static Descriptors.Descriptor descriptor0;
    /**
     * A FieldAccessorTable gives reflective access to the fields of a message type. tableN is
     * linked to descriptorN only by index; nothing here checks that the two describe the same
     * type.
     */
    private static GeneratedMessage.FieldAccessorTable table0;
    private static Descriptors.Descriptor descriptor1;
    private static GeneratedMessage.FieldAccessorTable table1;
    private static Descriptors.Descriptor descriptor2;
    private static GeneratedMessage.FieldAccessorTable table2;
    private static Descriptors.Descriptor descriptor3;
    private static GeneratedMessage.FieldAccessorTable table3;
    private static Descriptors.Descriptor descriptor4;
    private static GeneratedMessage.FieldAccessorTable table4;
    private static Descriptors.Descriptor descriptor5;
    private static GeneratedMessage.FieldAccessorTable table5;
    private static Descriptors.Descriptor descriptor6;
    private static GeneratedMessage.FieldAccessorTable table6;
    private static Descriptors.Descriptor descriptor7;
    private static GeneratedMessage.FieldAccessorTable table7;
    private static Descriptors.Descriptor descriptor8;
    private static GeneratedMessage.FieldAccessorTable table8;
    private static Descriptors.Descriptor descriptor9;
    private static GeneratedMessage.FieldAccessorTable table9;
    private static Descriptors.Descriptor descriptor10;
    private static GeneratedMessage.FieldAccessorTable table10;
    private static Descriptors.Descriptor descriptor11;
    private static GeneratedMessage.FieldAccessorTable table11;
    private static Descriptors.Descriptor descriptor12;
    private static GeneratedMessage.FieldAccessorTable table12;
    private static Descriptors.Descriptor descriptor13;
    private static GeneratedMessage.FieldAccessorTable table13;
    private static Descriptors.Descriptor descriptor14;
    private static GeneratedMessage.FieldAccessorTable table14;
    private static Descriptors.Descriptor descriptor15;
    private static GeneratedMessage.FieldAccessorTable table15;
    private static Descriptors.Descriptor descriptor16;
    private static GeneratedMessage.FieldAccessorTable table16;
    private static Descriptors.Descriptor descriptor17;
    private static GeneratedMessage.FieldAccessorTable table17;
    private static Descriptors.Descriptor descriptor18;
    private static GeneratedMessage.FieldAccessorTable table18;
    private static Descriptors.Descriptor descriptor19;
    private static GeneratedMessage.FieldAccessorTable table19;
    private static Descriptors.Descriptor descriptor20;
    private static GeneratedMessage.FieldAccessorTable table20;
    private static Descriptors.Descriptor descriptor21;
    private static GeneratedMessage.FieldAccessorTable table21;
    private static Descriptors.Descriptor descriptor22;
    private static GeneratedMessage.FieldAccessorTable table22;
    private static Descriptors.Descriptor descriptor23;
    private static GeneratedMessage.FieldAccessorTable table23;
    private static Descriptors.Descriptor descriptor24;
    private static GeneratedMessage.FieldAccessorTable table24;
    private static Descriptors.Descriptor descriptor25;
    private static GeneratedMessage.FieldAccessorTable table25;
    private static Descriptors.Descriptor descriptor26;
    private static GeneratedMessage.FieldAccessorTable table26;
    private static Descriptors.Descriptor descriptor27;
    private static GeneratedMessage.FieldAccessorTable table27;
    private static Descriptors.Descriptor descriptor28;
    private static GeneratedMessage.FieldAccessorTable table28;
    private static Descriptors.Descriptor descriptor29;
    private static GeneratedMessage.FieldAccessorTable table29;
    private static Descriptors.Descriptor descriptor30;
    private static GeneratedMessage.FieldAccessorTable table30;
    private static Descriptors.Descriptor descriptor31;
    private static GeneratedMessage.FieldAccessorTable table31;
    private static Descriptors.Descriptor descriptor32;
    private static GeneratedMessage.FieldAccessorTable table32;
    private static Descriptors.Descriptor descriptor33;
    private static GeneratedMessage.FieldAccessorTable table33;
    private static Descriptors.Descriptor descriptor34;
    private static GeneratedMessage.FieldAccessorTable table34;
    private static Descriptors.Descriptor descriptor35;
    private static GeneratedMessage.FieldAccessorTable table35;
    private static Descriptors.Descriptor descriptor36;
    private static GeneratedMessage.FieldAccessorTable table36;
    private static Descriptors.Descriptor descriptor37;
    private static GeneratedMessage.FieldAccessorTable table37;
    private static Descriptors.Descriptor descriptor38;
    private static GeneratedMessage.FieldAccessorTable table38;
    /**
     * The built file-level descriptor. Java leaves an unset static reference at null, so it stays
     * null until setFileDescriptor stores a value.
     */
    private static Descriptors.FileDescriptor fileDescriptor;
    /**
     * Public, mutable and not final, so any class may read or write it. Java starts it at false,
     * and no method in this class changes it.
     */
    public static boolean descriptorsReady;
    
    /**
     * Private so no instance can be created; every member of the class is static.
     */
    private ApiProto() {
    }
    
    /**
     * Adds nothing to the registry, so any argument, null included, returns with no effect. The
     * method keeps the usual generated-file entry point available to callers that register
     * extensions for every proto file.
     */
    public static void registerAllExtensions(final ExtensionRegistry extensionRegistry) {
    }
    
    /**
     * By the time this runs, class initialisation has completed the static block. It returns
     * whatever setFileDescriptor last stored, or null if nothing has stored a value.
     */
    public static Descriptors.FileDescriptor getFileDescriptor() {
        return ApiProto.fileDescriptor;
    }
    
    /**
     * Getters are package-private plain field reads, with no lazy building and no null check. A
     * caller that reads an index whose setter has not run gets null.
     */
    static Descriptors.Descriptor getDescriptor0() {
        return ApiProto.descriptor0;
    }
    
    /**
     * Returns the table paired with descriptor0. Using index N for the descriptor and M for the
     * table would pair a table with the wrong message type.
     */
    static GeneratedMessage.FieldAccessorTable getTable0() {
        return ApiProto.table0;
    }
    
    static Descriptors.Descriptor getDescriptor1() {
        return ApiProto.descriptor1;
    }
    
    static GeneratedMessage.FieldAccessorTable getTable1() {
        return ApiProto.table1;
    }
    
    static Descriptors.Descriptor getDescriptor2() {
        return ApiProto.descriptor2;
    }
    
    static GeneratedMessage.FieldAccessorTable getTable2() {
        return ApiProto.table2;
    }
    
    static Descriptors.Descriptor getDescriptor3() {
        return ApiProto.descriptor3;
    }
    
    static GeneratedMessage.FieldAccessorTable getTable3() {
        return ApiProto.table3;
    }
    
    static Descriptors.Descriptor getDescriptor4() {
        return ApiProto.descriptor4;
    }
    
    static GeneratedMessage.FieldAccessorTable getTable4() {
        return ApiProto.table4;
    }
    
    static Descriptors.Descriptor getDescriptor5() {
        return ApiProto.descriptor5;
    }
    
    static GeneratedMessage.FieldAccessorTable getTable5() {
        return ApiProto.table5;
    }
    
    static Descriptors.Descriptor getDescriptor6() {
        return ApiProto.descriptor6;
    }
    
    static GeneratedMessage.FieldAccessorTable getTable6() {
        return ApiProto.table6;
    }
    
    static Descriptors.Descriptor getDescriptor7() {
        return ApiProto.descriptor7;
    }
    
    static GeneratedMessage.FieldAccessorTable getTable7() {
        return ApiProto.table7;
    }
    
    static Descriptors.Descriptor getDescriptor8() {
        return ApiProto.descriptor8;
    }
    
    static GeneratedMessage.FieldAccessorTable getTable8() {
        return ApiProto.table8;
    }
    
    static Descriptors.Descriptor getDescriptor9() {
        return ApiProto.descriptor9;
    }
    
    static GeneratedMessage.FieldAccessorTable getTable9() {
        return ApiProto.table9;
    }
    
    /**
     * From index 10 onward the pattern is the same as at index 0. The fields carry no names tied
     * to message types, so this number is the only link between a caller and its descriptor.
     */
    static Descriptors.Descriptor getDescriptor10() {
        return ApiProto.descriptor10;
    }
    
    static GeneratedMessage.FieldAccessorTable getTable10() {
        return ApiProto.table10;
    }
    
    static Descriptors.Descriptor getDescriptor11() {
        return ApiProto.descriptor11;
    }
    
    static GeneratedMessage.FieldAccessorTable getTable11() {
        return ApiProto.table11;
    }
    
    static Descriptors.Descriptor getDescriptor12() {
        return ApiProto.descriptor12;
    }
    
    static GeneratedMessage.FieldAccessorTable getTable12() {
        return ApiProto.table12;
    }
    
    static Descriptors.Descriptor getDescriptor13() {
        return ApiProto.descriptor13;
    }
    
    static GeneratedMessage.FieldAccessorTable getTable13() {
        return ApiProto.table13;
    }
    
    static Descriptors.Descriptor getDescriptor14() {
        return ApiProto.descriptor14;
    }
    
    static GeneratedMessage.FieldAccessorTable getTable14() {
        return ApiProto.table14;
    }
    
    static Descriptors.Descriptor getDescriptor15() {
        return ApiProto.descriptor15;
    }
    
    static GeneratedMessage.FieldAccessorTable getTable15() {
        return ApiProto.table15;
    }
    
    static Descriptors.Descriptor getDescriptor16() {
        return ApiProto.descriptor16;
    }
    
    static GeneratedMessage.FieldAccessorTable getTable16() {
        return ApiProto.table16;
    }
    
    static Descriptors.Descriptor getDescriptor17() {
        return ApiProto.descriptor17;
    }
    
    static GeneratedMessage.FieldAccessorTable getTable17() {
        return ApiProto.table17;
    }
    
    static Descriptors.Descriptor getDescriptor18() {
        return ApiProto.descriptor18;
    }
    
    static GeneratedMessage.FieldAccessorTable getTable18() {
        return ApiProto.table18;
    }
    
    static Descriptors.Descriptor getDescriptor19() {
        return ApiProto.descriptor19;
    }
    
    static GeneratedMessage.FieldAccessorTable getTable19() {
        return ApiProto.table19;
    }
    
    /**
     * Index 20 reads its field directly, like every other getter, so the cost is one static load
     * and no synchronisation.
     */
    static Descriptors.Descriptor getDescriptor20() {
        return ApiProto.descriptor20;
    }
    
    static GeneratedMessage.FieldAccessorTable getTable20() {
        return ApiProto.table20;
    }
    
    static Descriptors.Descriptor getDescriptor21() {
        return ApiProto.descriptor21;
    }
    
    static GeneratedMessage.FieldAccessorTable getTable21() {
        return ApiProto.table21;
    }
    
    static Descriptors.Descriptor getDescriptor22() {
        return ApiProto.descriptor22;
    }
    
    static GeneratedMessage.FieldAccessorTable getTable22() {
        return ApiProto.table22;
    }
    
    static Descriptors.Descriptor getDescriptor23() {
        return ApiProto.descriptor23;
    }
    
    static GeneratedMessage.FieldAccessorTable getTable23() {
        return ApiProto.table23;
    }
    
    static Descriptors.Descriptor getDescriptor24() {
        return ApiProto.descriptor24;
    }
    
    static GeneratedMessage.FieldAccessorTable getTable24() {
        return ApiProto.table24;
    }
    
    static Descriptors.Descriptor getDescriptor25() {
        return ApiProto.descriptor25;
    }
    
    static GeneratedMessage.FieldAccessorTable getTable25() {
        return ApiProto.table25;
    }
    
    static Descriptors.Descriptor getDescriptor26() {
        return ApiProto.descriptor26;
    }
    
    static GeneratedMessage.FieldAccessorTable getTable26() {
        return ApiProto.table26;
    }
    
    static Descriptors.Descriptor getDescriptor27() {
        return ApiProto.descriptor27;
    }
    
    static GeneratedMessage.FieldAccessorTable getTable27() {
        return ApiProto.table27;
    }
    
    static Descriptors.Descriptor getDescriptor28() {
        return ApiProto.descriptor28;
    }
    
    static GeneratedMessage.FieldAccessorTable getTable28() {
        return ApiProto.table28;
    }
    
    static Descriptors.Descriptor getDescriptor29() {
        return ApiProto.descriptor29;
    }
    
    static GeneratedMessage.FieldAccessorTable getTable29() {
        return ApiProto.table29;
    }
    
    static Descriptors.Descriptor getDescriptor30() {
        return ApiProto.descriptor30;
    }
    
    static GeneratedMessage.FieldAccessorTable getTable30() {
        return ApiProto.table30;
    }
    
    static Descriptors.Descriptor getDescriptor31() {
        return ApiProto.descriptor31;
    }
    
    static GeneratedMessage.FieldAccessorTable getTable31() {
        return ApiProto.table31;
    }
    
    static Descriptors.Descriptor getDescriptor32() {
        return ApiProto.descriptor32;
    }
    
    static GeneratedMessage.FieldAccessorTable getTable32() {
        return ApiProto.table32;
    }
    
    static Descriptors.Descriptor getDescriptor33() {
        return ApiProto.descriptor33;
    }
    
    static GeneratedMessage.FieldAccessorTable getTable33() {
        return ApiProto.table33;
    }
    
    static Descriptors.Descriptor getDescriptor34() {
        return ApiProto.descriptor34;
    }
    
    static GeneratedMessage.FieldAccessorTable getTable34() {
        return ApiProto.table34;
    }
    
    static Descriptors.Descriptor getDescriptor35() {
        return ApiProto.descriptor35;
    }
    
    static GeneratedMessage.FieldAccessorTable getTable35() {
        return ApiProto.table35;
    }
    
    static Descriptors.Descriptor getDescriptor36() {
        return ApiProto.descriptor36;
    }
    
    static GeneratedMessage.FieldAccessorTable getTable36() {
        return ApiProto.table36;
    }
    
    static Descriptors.Descriptor getDescriptor37() {
        return ApiProto.descriptor37;
    }
    
    static GeneratedMessage.FieldAccessorTable getTable37() {
        return ApiProto.table37;
    }
    
    /**
     * Index 38 is the highest slot. Adding a message type means adding a descriptor field, a table
     * field and the four accessors for a new index; no existing slot should be reused.
     */
    static Descriptors.Descriptor getDescriptor38() {
        return ApiProto.descriptor38;
    }
    
    /**
     * Last table getter; it reads table38, the pair of descriptor38.
     */
    static GeneratedMessage.FieldAccessorTable getTable38() {
        return ApiProto.table38;
    }
    
    /**
     * Each setter stores its argument and returns that same value, because a Java assignment
     * expression yields the assigned value. This lets a caller store the reference and use it in
     * one expression. There is no null check, so passing null clears the slot.
     */
    static Descriptors.FileDescriptor setFileDescriptor(final Descriptors.FileDescriptor fileDescriptor) {
        return ApiProto.fileDescriptor = fileDescriptor;
    }
    
    /**
     * Package-private, so only classes in this package can populate descriptors. Like the
     * file-descriptor setter, it overwrites any earlier value without complaint.
     */
    static Descriptors.Descriptor setDescriptor0(final Descriptors.Descriptor descriptor0) {
        return ApiProto.descriptor0 = descriptor0;
    }
    
    /**
     * These static writes have no synchronisation of their own. Class initialisation gives other
     * threads a guaranteed view only of writes made while the static block runs; writes made later
     * carry no such ordering.
     */
    static GeneratedMessage.FieldAccessorTable setTable0(final GeneratedMessage.FieldAccessorTable table0) {
        return ApiProto.table0 = table0;
    }
    
    static Descriptors.Descriptor setDescriptor1(final Descriptors.Descriptor descriptor1) {
        return ApiProto.descriptor1 = descriptor1;
    }
    
    static GeneratedMessage.FieldAccessorTable setTable1(final GeneratedMessage.FieldAccessorTable table1) {
        return ApiProto.table1 = table1;
    }
    
    static Descriptors.Descriptor setDescriptor2(final Descriptors.Descriptor descriptor2) {
        return ApiProto.descriptor2 = descriptor2;
    }
    
    static GeneratedMessage.FieldAccessorTable setTable2(final GeneratedMessage.FieldAccessorTable table2) {
        return ApiProto.table2 = table2;
    }
    
    static Descriptors.Descriptor setDescriptor3(final Descriptors.Descriptor descriptor3) {
        return ApiProto.descriptor3 = descriptor3;
    }
    
    static GeneratedMessage.FieldAccessorTable setTable3(final GeneratedMessage.FieldAccessorTable table3) {
        return ApiProto.table3 = table3;
    }
    
    static Descriptors.Descriptor setDescriptor4(final Descriptors.Descriptor descriptor4) {
        return ApiProto.descriptor4 = descriptor4;
    }
    
    static GeneratedMessage.FieldAccessorTable setTable4(final GeneratedMessage.FieldAccessorTable table4) {
        return ApiProto.table4 = table4;
    }
    
    static Descriptors.Descriptor setDescriptor5(final Descriptors.Descriptor descriptor5) {
        return ApiProto.descriptor5 = descriptor5;
    }
    
    static GeneratedMessage.FieldAccessorTable setTable5(final GeneratedMessage.FieldAccessorTable table5) {
        return ApiProto.table5 = table5;
    }
    
    static Descriptors.Descriptor setDescriptor6(final Descriptors.Descriptor descriptor6) {
        return ApiProto.descriptor6 = descriptor6;
    }
    
    static GeneratedMessage.FieldAccessorTable setTable6(final GeneratedMessage.FieldAccessorTable table6) {
        return ApiProto.table6 = table6;
    }
    
    static Descriptors.Descriptor setDescriptor7(final Descriptors.Descriptor descriptor7) {
        return ApiProto.descriptor7 = descriptor7;
    }
    
    static GeneratedMessage.FieldAccessorTable setTable7(final GeneratedMessage.FieldAccessorTable table7) {
        return ApiProto.table7 = table7;
    }
    
    static Descriptors.Descriptor setDescriptor8(final Descriptors.Descriptor descriptor8) {
        return ApiProto.descriptor8 = descriptor8;
    }
    
    static GeneratedMessage.FieldAccessorTable setTable8(final GeneratedMessage.FieldAccessorTable table8) {
        return ApiProto.table8 = table8;
    }
    
    static Descriptors.Descriptor setDescriptor9(final Descriptors.Descriptor descriptor9) {
        return ApiProto.descriptor9 = descriptor9;
    }
    
    static GeneratedMessage.FieldAccessorTable setTable9(final GeneratedMessage.FieldAccessorTable table9) {
        return ApiProto.table9 = table9;
    }
    
    /**
     * Same store-and-return shape as setDescriptor0. The compiler cannot tell whether a caller
     * picked the intended index, so a descriptor stored under the wrong number goes unnoticed
     * here.
     */
    static Descriptors.Descriptor setDescriptor10(final Descriptors.Descriptor descriptor10) {
        return ApiProto.descriptor10 = descriptor10;
    }
    
    static GeneratedMessage.FieldAccessorTable setTable10(final GeneratedMessage.FieldAccessorTable table10) {
        return ApiProto.table10 = table10;
    }
    
    static Descriptors.Descriptor setDescriptor11(final Descriptors.Descriptor descriptor11) {
        return ApiProto.descriptor11 = descriptor11;
    }
    
    static GeneratedMessage.FieldAccessorTable setTable11(final GeneratedMessage.FieldAccessorTable table11) {
        return ApiProto.table11 = table11;
    }
    
    static Descriptors.Descriptor setDescriptor12(final Descriptors.Descriptor descriptor12) {
        return ApiProto.descriptor12 = descriptor12;
    }
    
    static GeneratedMessage.FieldAccessorTable setTable12(final GeneratedMessage.FieldAccessorTable table12) {
        return ApiProto.table12 = table12;
    }
    
    static Descriptors.Descriptor setDescriptor13(final Descriptors.Descriptor descriptor13) {
        return ApiProto.descriptor13 = descriptor13;
    }
    
    static GeneratedMessage.FieldAccessorTable setTable13(final GeneratedMessage.FieldAccessorTable table13) {
        return ApiProto.table13 = table13;
    }
    
    static Descriptors.Descriptor setDescriptor14(final Descriptors.Descriptor descriptor14) {
        return ApiProto.descriptor14 = descriptor14;
    }
    
    static GeneratedMessage.FieldAccessorTable setTable14(final GeneratedMessage.FieldAccessorTable table14) {
        return ApiProto.table14 = table14;
    }
    
    static Descriptors.Descriptor setDescriptor15(final Descriptors.Descriptor descriptor15) {
        return ApiProto.descriptor15 = descriptor15;
    }
    
    static GeneratedMessage.FieldAccessorTable setTable15(final GeneratedMessage.FieldAccessorTable table15) {
        return ApiProto.table15 = table15;
    }
    
    static Descriptors.Descriptor setDescriptor16(final Descriptors.Descriptor descriptor16) {
        return ApiProto.descriptor16 = descriptor16;
    }
    
    static GeneratedMessage.FieldAccessorTable setTable16(final GeneratedMessage.FieldAccessorTable table16) {
        return ApiProto.table16 = table16;
    }
    
    static Descriptors.Descriptor setDescriptor17(final Descriptors.Descriptor descriptor17) {
        return ApiProto.descriptor17 = descriptor17;
    }
    
    static GeneratedMessage.FieldAccessorTable setTable17(final GeneratedMessage.FieldAccessorTable table17) {
        return ApiProto.table17 = table17;
    }
    
    static Descriptors.Descriptor setDescriptor18(final Descriptors.Descriptor descriptor18) {
        return ApiProto.descriptor18 = descriptor18;
    }
    
    static GeneratedMessage.FieldAccessorTable setTable18(final GeneratedMessage.FieldAccessorTable table18) {
        return ApiProto.table18 = table18;
    }
    
    static Descriptors.Descriptor setDescriptor19(final Descriptors.Descriptor descriptor19) {
        return ApiProto.descriptor19 = descriptor19;
    }
    
    static GeneratedMessage.FieldAccessorTable setTable19(final GeneratedMessage.FieldAccessorTable table19) {
        return ApiProto.table19 = table19;
    }
    
    /**
     * Index 20 setter; repeated calls simply replace the previous reference, and the old one is no
     * longer reachable from this class.
     */
    static Descriptors.Descriptor setDescriptor20(final Descriptors.Descriptor descriptor20) {
        return ApiProto.descriptor20 = descriptor20;
    }
    
    static GeneratedMessage.FieldAccessorTable setTable20(final GeneratedMessage.FieldAccessorTable table20) {
        return ApiProto.table20 = table20;
    }
    
    static Descriptors.Descriptor setDescriptor21(final Descriptors.Descriptor descriptor21) {
        return ApiProto.descriptor21 = descriptor21;
    }
    
    static GeneratedMessage.FieldAccessorTable setTable21(final GeneratedMessage.FieldAccessorTable table21) {
        return ApiProto.table21 = table21;
    }
    
    static Descriptors.Descriptor setDescriptor22(final Descriptors.Descriptor descriptor22) {
        return ApiProto.descriptor22 = descriptor22;
    }
    
    static GeneratedMessage.FieldAccessorTable setTable22(final GeneratedMessage.FieldAccessorTable table22) {
        return ApiProto.table22 = table22;
    }
    
    static Descriptors.Descriptor setDescriptor23(final Descriptors.Descriptor descriptor23) {
        return ApiProto.descriptor23 = descriptor23;
    }
    
    static GeneratedMessage.FieldAccessorTable setTable23(final GeneratedMessage.FieldAccessorTable table23) {
        return ApiProto.table23 = table23;
    }
    
    static Descriptors.Descriptor setDescriptor24(final Descriptors.Descriptor descriptor24) {
        return ApiProto.descriptor24 = descriptor24;
    }
    
    static GeneratedMessage.FieldAccessorTable setTable24(final GeneratedMessage.FieldAccessorTable table24) {
        return ApiProto.table24 = table24;
    }
    
    static Descriptors.Descriptor setDescriptor25(final Descriptors.Descriptor descriptor25) {
        return ApiProto.descriptor25 = descriptor25;
    }
    
    static GeneratedMessage.FieldAccessorTable setTable25(final GeneratedMessage.FieldAccessorTable table25) {
        return ApiProto.table25 = table25;
    }
    
    static Descriptors.Descriptor setDescriptor26(final Descriptors.Descriptor descriptor26) {
        return ApiProto.descriptor26 = descriptor26;
    }
    
    static GeneratedMessage.FieldAccessorTable setTable26(final GeneratedMessage.FieldAccessorTable table26) {
        return ApiProto.table26 = table26;
    }
    
    static Descriptors.Descriptor setDescriptor27(final Descriptors.Descriptor descriptor27) {
        return ApiProto.descriptor27 = descriptor27;
    }
    
    static GeneratedMessage.FieldAccessorTable setTable27(final GeneratedMessage.FieldAccessorTable table27) {
        return ApiProto.table27 = table27;
    }
    
    static Descriptors.Descriptor setDescriptor28(final Descriptors.Descriptor descriptor28) {
        return ApiProto.descriptor28 = descriptor28;
    }
    
    static GeneratedMessage.FieldAccessorTable setTable28(final GeneratedMessage.FieldAccessorTable table28) {
        return ApiProto.table28 = table28;
    }
    
    static Descriptors.Descriptor setDescriptor29(final Descriptors.Descriptor descriptor29) {
        return ApiProto.descriptor29 = descriptor29;
    }
    
    static GeneratedMessage.FieldAccessorTable setTable29(final GeneratedMessage.FieldAccessorTable table29) {
        return ApiProto.table29 = table29;
    }
    
    /**
     * Index 30 setter. All setters return their parameter's type, so a caller can chain the stored
     * value into a following call.
     */
    static Descriptors.Descriptor setDescriptor30(final Descriptors.Descriptor descriptor30) {
        return ApiProto.descriptor30 = descriptor30;
    }
    
    static GeneratedMessage.FieldAccessorTable setTable30(final GeneratedMessage.FieldAccessorTable table30) {
        return ApiProto.table30 = table30;
    }
    
    static Descriptors.Descriptor setDescriptor31(final Descriptors.Descriptor descriptor31) {
        return ApiProto.descriptor31 = descriptor31;
    }
    
    static GeneratedMessage.FieldAccessorTable setTable31(final GeneratedMessage.FieldAccessorTable table31) {
        return ApiProto.table31 = table31;
    }
    
    static Descriptors.Descriptor setDescriptor32(final Descriptors.Descriptor descriptor32) {
        return ApiProto.descriptor32 = descriptor32;
    }
    
    static GeneratedMessage.FieldAccessorTable setTable32(final GeneratedMessage.FieldAccessorTable table32) {
        return ApiProto.table32 = table32;
    }
    
    static Descriptors.Descriptor setDescriptor33(final Descriptors.Descriptor descriptor33) {
        return ApiProto.descriptor33 = descriptor33;
    }
    
    static GeneratedMessage.FieldAccessorTable setTable33(final GeneratedMessage.FieldAccessorTable table33) {
        return ApiProto.table33 = table33;
    }
    
    static Descriptors.Descriptor setDescriptor34(final Descriptors.Descriptor descriptor34) {
        return ApiProto.descriptor34 = descriptor34;
    }
    
    static GeneratedMessage.FieldAccessorTable setTable34(final GeneratedMessage.FieldAccessorTable table34) {
        return ApiProto.table34 = table34;
    }
    
    static Descriptors.Descriptor setDescriptor35(final Descriptors.Descriptor descriptor35) {
        return ApiProto.descriptor35 = descriptor35;
    }
    
    static GeneratedMessage.FieldAccessorTable setTable35(final GeneratedMessage.FieldAccessorTable table35) {
        return ApiProto.table35 = table35;
    }
    
    static Descriptors.Descriptor setDescriptor36(final Descriptors.Descriptor descriptor36) {
        return ApiProto.descriptor36 = descriptor36;
    }
    
    static GeneratedMessage.FieldAccessorTable setTable36(final GeneratedMessage.FieldAccessorTable table36) {
        return ApiProto.table36 = table36;
    }
    
    static Descriptors.Descriptor setDescriptor37(final Descriptors.Descriptor descriptor37) {
        return ApiProto.descriptor37 = descriptor37;
    }
    
    static GeneratedMessage.FieldAccessorTable setTable37(final GeneratedMessage.FieldAccessorTable table37) {
        return ApiProto.table37 = table37;
    }
    
    /**
     * setDescriptor38 and setTable38 close the range. There is no setter past index 38, so a file
     * with more message types would have no slot to hold them.
     */
    static Descriptors.Descriptor setDescriptor38(final Descriptors.Descriptor descriptor38) {
        return ApiProto.descriptor38 = descriptor38;
    }
    
    /**
     * The final table setter. Its value is read back only through getTable38.
     */
    static GeneratedMessage.FieldAccessorTable setTable38(final GeneratedMessage.FieldAccessorTable table38) {
        return ApiProto.table38 = table38;
    }
    
    static {
        // Each descriptor chunk is stored XOR-encoded with a 5-character repeating key
        final String[] descriptorData = new String[18];
        // Source text for chunk 0. Each block below repeats the same steps with its own literal
        // and writes one slot of descriptorData, in slot order 0 to 17.
        final String s = "";
        int n2;
        int length2;
        // n, n2 and length2 all start as the source length. n bounds the loop, and n2 is re-read
        // on each pass through n4, so both stay equal to the length for the whole loop.
        int n = (n2 = (length2 = (s).length()));
        // toCharArray returns a fresh array, so the XOR rewrites that copy in place and leaves the
        // literal itself unchanged.
        final char[] charArray = s.toCharArray();
        // n3 is the position being transformed, and it also selects the key character.
        int n3 = 0;
        while (n > n3) {
            final int n4;
            // n4 is read from n2, which always equals n, and the while condition has already
            // checked n > n3. This test therefore always holds, so each pass transforms exactly
            // one character and advances.
            if ((n4 = n2) > n3) {
                final char c = charArray[n3];
                // The key index is n3 % 5, which cycles through the key: position 7 uses key index
                // 2, and position 10 uses key index 0. XOR of two chars yields an int, and the
                // cast keeps the low 16 bits; since both operands fit in 16 bits, no data is lost.
                // Applying the same XOR twice restores the input, so a stored literal must be
                // produced with this key, starting at key index 0.
                charArray[n3] = (char)(c ^ "ir;F9".charAt(n3 % "ir;F9".length()));
                // Advancing n3 here keeps the loop finite; without it the while condition would
                // never change.
                ++n3;
                // Writes n2 and length2 with the value they already hold, so the loop bounds do
                // not change.
                n2 = (length2 = n4);
            }
        }
        // intern returns the pooled instance for equal text. The chunk goes into slot 0 because
        // the library joins the array in index order.
        descriptorData[0] = new String(charArray).intern();
        // Chunk 1 uses the same steps as chunk 0 with fresh locals. Each block restarts the key
        // position at 0, so a chunk's transform does not depend on the lengths of earlier chunks.
        final String s2 = "";
        int n6;
        int length3;
        int n5 = (n6 = (length3 = (s2).length()));
        final char[] charArray2 = s2.toCharArray();
        int n7 = 0;
        while (n5 > n7) {
            final int n8;
            if ((n8 = n6) > n7) {
                final char c2 = charArray2[n7];
                charArray2[n7] = (char)(c2 ^ "ir;F9".charAt(n7 % "ir;F9".length()));
                ++n7;
                n6 = (length3 = n8);
            }
        }
        // Slot 1. Swapping two slots would change the joined text, and the parse at the end would
        // then fail or build a different file.
        descriptorData[1] = new String(charArray2).intern();
        // Chunk 2 source; from here on each block differs from chunk 0 only in its literal, its
        // local names and its target slot.
        final String s3 = "";
        int n10;
        int length4;
        int n9 = (n10 = (length4 = (s3).length()));
        final char[] charArray3 = s3.toCharArray();
        int n11 = 0;
        while (n9 > n11) {
            final int n12;
            if ((n12 = n10) > n11) {
                final char c3 = charArray3[n11];
                charArray3[n11] = (char)(c3 ^ "ir;F9".charAt(n11 % "ir;F9".length()));
                ++n11;
                n10 = (length4 = n12);
            }
        }
        // Slot 2 of the 18-slot array.
        descriptorData[2] = new String(charArray3).intern();
        // Chunk 3 source. Its loop runs once per character of this literal, so a longer literal
        // costs proportionally more work during class initialisation only.
        final String s4 = "";
        int n14;
        int length5;
        int n13 = (n14 = (length5 = (s4).length()));
        final char[] charArray4 = s4.toCharArray();
        int n15 = 0;
        while (n13 > n15) {
            final int n16;
            if ((n16 = n14) > n15) {
                final char c4 = charArray4[n15];
                charArray4[n15] = (char)(c4 ^ "ir;F9".charAt(n15 % "ir;F9".length()));
                ++n15;
                n14 = (length5 = n16);
            }
        }
        // Slot 3. Every chunk is interned, so its text also lives in the JVM string pool.
        descriptorData[3] = new String(charArray4).intern();
        // Chunk 4 source. Its locals are scoped to the static block and are dropped when
        // initialisation ends; only descriptorData is handed onward.
        final String s5 = "";
        int n18;
        int length6;
        int n17 = (n18 = (length6 = (s5).length()));
        final char[] charArray5 = s5.toCharArray();
        int n19 = 0;
        while (n17 > n19) {
            final int n20;
            if ((n20 = n18) > n19) {
                final char c5 = charArray5[n19];
                charArray5[n19] = (char)(c5 ^ "ir;F9".charAt(n19 % "ir;F9".length()));
                ++n19;
                n18 = (length6 = n20);
            }
        }
        // Slot 4. The array has exactly 18 slots, numbered 0 to 17, and each block fills one.
        descriptorData[4] = new String(charArray5).intern();
        // Chunk 5 source. The protobuf runtime later turns each char into one byte, so every char
        // after the XOR must lie between 0 and 255 to reach the parser intact.
        final String s6 = "";
        int n22;
        int length7;
        int n21 = (n22 = (length7 = (s6).length()));
        final char[] charArray6 = s6.toCharArray();
        int n23 = 0;
        while (n21 > n23) {
            final int n24;
            if ((n24 = n22) > n23) {
                final char c6 = charArray6[n23];
                charArray6[n23] = (char)(c6 ^ "ir;F9".charAt(n23 % "ir;F9".length()));
                ++n23;
                n22 = (length7 = n24);
            }
        }
        // Slot 5.
        descriptorData[5] = new String(charArray6).intern();
        // Chunk 6 source, transformed with the same key phase rule: its first character uses key
        // index 0.
        final String s7 = "";
        int n26;
        int length8;
        int n25 = (n26 = (length8 = (s7).length()));
        final char[] charArray7 = s7.toCharArray();
        int n27 = 0;
        while (n25 > n27) {
            final int n28;
            if ((n28 = n26) > n27) {
                final char c7 = charArray7[n27];
                charArray7[n27] = (char)(c7 ^ "ir;F9".charAt(n27 % "ir;F9".length()));
                ++n27;
                n26 = (length8 = n28);
            }
        }
        // Slot 6.
        descriptorData[6] = new String(charArray7).intern();
        // Chunk 7 source.
        final String s8 = "";
        int n30;
        int length9;
        int n29 = (n30 = (length9 = (s8).length()));
        final char[] charArray8 = s8.toCharArray();
        int n31 = 0;
        while (n29 > n31) {
            final int n32;
            if ((n32 = n30) > n31) {
                final char c8 = charArray8[n31];
                charArray8[n31] = (char)(c8 ^ "ir;F9".charAt(n31 % "ir;F9".length()));
                ++n31;
                n30 = (length9 = n32);
            }
        }
        // Slot 7. Chunks are only boundaries in the array; the parser sees them as one continuous
        // text, so a record may span two chunks.
        descriptorData[7] = new String(charArray8).intern();
        // Chunk 8 source.
        final String s9 = "";
        int n34;
        int length10;
        int n33 = (n34 = (length10 = (s9).length()));
        final char[] charArray9 = s9.toCharArray();
        int n35 = 0;
        while (n33 > n35) {
            final int n36;
            if ((n36 = n34) > n35) {
                final char c9 = charArray9[n35];
                charArray9[n35] = (char)(c9 ^ "ir;F9".charAt(n35 % "ir;F9".length()));
                ++n35;
                n34 = (length10 = n36);
            }
        }
        // Slot 8.
        descriptorData[8] = new String(charArray9).intern();
        // Chunk 9 source.
        final String s10 = "";
        int n38;
        int length11;
        int n37 = (n38 = (length11 = (s10).length()));
        final char[] charArray10 = s10.toCharArray();
        int n39 = 0;
        while (n37 > n39) {
            final int n40;
            if ((n40 = n38) > n39) {
                final char c10 = charArray10[n39];
                charArray10[n39] = (char)(c10 ^ "ir;F9".charAt(n39 % "ir;F9".length()));
                ++n39;
                n38 = (length11 = n40);
            }
        }
        // Slot 9, the midpoint of the array.
        descriptorData[9] = new String(charArray10).intern();
        // Chunk 10 source. As in every block, the loop's inner test cannot fail, so the body runs
        // exactly length times.
        final String s11 = "";
        int n42;
        int length12;
        int n41 = (n42 = (length12 = (s11).length()));
        final char[] charArray11 = s11.toCharArray();
        int n43 = 0;
        while (n41 > n43) {
            final int n44;
            if ((n44 = n42) > n43) {
                final char c11 = charArray11[n43];
                charArray11[n43] = (char)(c11 ^ "ir;F9".charAt(n43 % "ir;F9".length()));
                ++n43;
                n42 = (length12 = n44);
            }
        }
        // Slot 10.
        descriptorData[10] = new String(charArray11).intern();
        // Chunk 11 source.
        final String s12 = "";
        int n46;
        int length13;
        int n45 = (n46 = (length13 = (s12).length()));
        final char[] charArray12 = s12.toCharArray();
        int n47 = 0;
        while (n45 > n47) {
            final int n48;
            if ((n48 = n46) > n47) {
                final char c12 = charArray12[n47];
                charArray12[n47] = (char)(c12 ^ "ir;F9".charAt(n47 % "ir;F9".length()));
                ++n47;
                n46 = (length13 = n48);
            }
        }
        // Slot 11.
        descriptorData[11] = new String(charArray12).intern();
        // Chunk 12 source.
        final String s13 = "";
        int n50;
        int length14;
        int n49 = (n50 = (length14 = (s13).length()));
        final char[] charArray13 = s13.toCharArray();
        int n51 = 0;
        while (n49 > n51) {
            final int n52;
            if ((n52 = n50) > n51) {
                final char c13 = charArray13[n51];
                charArray13[n51] = (char)(c13 ^ "ir;F9".charAt(n51 % "ir;F9".length()));
                ++n51;
                n50 = (length14 = n52);
            }
        }
        // Slot 12.
        descriptorData[12] = new String(charArray13).intern();
        // Chunk 13 source.
        final String s14 = "";
        int n54;
        int length15;
        int n53 = (n54 = (length15 = (s14).length()));
        final char[] charArray14 = s14.toCharArray();
        int n55 = 0;
        while (n53 > n55) {
            final int n56;
            if ((n56 = n54) > n55) {
                final char c14 = charArray14[n55];
                charArray14[n55] = (char)(c14 ^ "ir;F9".charAt(n55 % "ir;F9".length()));
                ++n55;
                n54 = (length15 = n56);
            }
        }
        // Slot 13.
        descriptorData[13] = new String(charArray14).intern();
        // Chunk 14 source.
        final String s15 = "";
        int n58;
        int length16;
        int n57 = (n58 = (length16 = (s15).length()));
        final char[] charArray15 = s15.toCharArray();
        int n59 = 0;
        while (n57 > n59) {
            final int n60;
            if ((n60 = n58) > n59) {
                final char c15 = charArray15[n59];
                charArray15[n59] = (char)(c15 ^ "ir;F9".charAt(n59 % "ir;F9".length()));
                ++n59;
                n58 = (length16 = n60);
            }
        }
        // Slot 14.
        descriptorData[14] = new String(charArray15).intern();
        // Chunk 15 source.
        final String s16 = "";
        int n62;
        int length17;
        int n61 = (n62 = (length17 = (s16).length()));
        final char[] charArray16 = s16.toCharArray();
        int n63 = 0;
        while (n61 > n63) {
            final int n64;
            if ((n64 = n62) > n63) {
                final char c16 = charArray16[n63];
                charArray16[n63] = (char)(c16 ^ "ir;F9".charAt(n63 % "ir;F9".length()));
                ++n63;
                n62 = (length17 = n64);
            }
        }
        // Slot 15.
        descriptorData[15] = new String(charArray16).intern();
        // Chunk 16 source.
        final String s17 = "";
        int n66;
        int length18;
        int n65 = (n66 = (length18 = (s17).length()));
        final char[] charArray17 = s17.toCharArray();
        int n67 = 0;
        while (n65 > n67) {
            final int n68;
            if ((n68 = n66) > n67) {
                final char c17 = charArray17[n67];
                charArray17[n67] = (char)(c17 ^ "ir;F9".charAt(n67 % "ir;F9".length()));
                ++n67;
                n66 = (length18 = n68);
            }
        }
        // Slot 16.
        descriptorData[16] = new String(charArray17).intern();
        // Chunk 18 of 18, the last source literal.
        final String s18 = "";
        int n70;
        int length19;
        int n69 = (n70 = (length19 = (s18).length()));
        final char[] charArray18 = s18.toCharArray();
        int n71 = 0;
        while (n69 > n71) {
            final int n72;
            if ((n72 = n70) > n71) {
                final char c18 = charArray18[n71];
                charArray18[n71] = (char)(c18 ^ "ir;F9".charAt(n71 % "ir;F9".length()));
                ++n71;
                n70 = (length19 = n72);
            }
        }
        // Slot 17 is the last; after this line, one block has assigned every slot of
        // descriptorData.
        descriptorData[17] = new String(charArray18).intern();
        // The assigner is the callback the protobuf runtime invokes with the built FileDescriptor.
        // Its own code decides which of the setters above run.
        final Descriptors.FileDescriptor.InternalDescriptorAssigner assigner = new DescriptorAssigner();
        // internalBuildGeneratedFileFrom joins the chunks in order and turns them into bytes, one
        // per char, as ISO-8859-1. It parses a FileDescriptorProto, builds the FileDescriptor
        // against the given dependencies (here none), then invokes the assigner. A parse failure,
        // or a reference to a type from another file, surfaces as IllegalArgumentException. That
        // fails class initialisation with ExceptionInInitializerError and leaves the class
        // unusable in this class loader.
        Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData, new Descriptors.FileDescriptor[0], assigner);
    }
}
