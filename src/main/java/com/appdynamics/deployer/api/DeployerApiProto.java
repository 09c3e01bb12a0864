/*
 * Holds the protocol buffer schema for the deployer API as static state: one FileDescriptor plus
 * thirteen numbered pairs of message Descriptor and FieldAccessorTable. When the class is first
 * initialized, the static block rebuilds four text chunks by reversing a character-wise XOR. It
 * then passes them to FileDescriptor.internalBuildGeneratedFileFrom together with a
 * DescriptorAssigner instance. Package-private setters store the built objects and public or
 * package-private getters read them back. Each getter returns null until its matching setter has
 * run.
 */
package com.appdynamics.deployer.api;

import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FileDescriptor;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.GeneratedMessage.FieldAccessorTable;

public final class DeployerApiProto {
   /**
    * Fields pair up by number, so descriptorN belongs with tableN; each stays null until
    * setDescriptorN or setTableN stores a value.
    */
   static private Descriptor descriptor1;
   static private FieldAccessorTable table1;
   static private Descriptor descriptor2;
   static private FieldAccessorTable table2;
   static private Descriptor descriptor3;
   static private FieldAccessorTable table3;
   static private Descriptor descriptor4;
   static private FieldAccessorTable table4;
   static private Descriptor descriptor5;
   static private FieldAccessorTable table5;
   static private Descriptor descriptor6;
   static private FieldAccessorTable table6;
   static private Descriptor descriptor7;
   static private FieldAccessorTable table7;
   static private Descriptor descriptor8;
   static private FieldAccessorTable table8;
   static private Descriptor descriptor9;
   static private FieldAccessorTable table9;
   static private Descriptor descriptor10;
   static private FieldAccessorTable table10;
   static private Descriptor descriptor11;
   static private FieldAccessorTable table11;
   static private Descriptor descriptor12;
   static private FieldAccessorTable table12;
   static private Descriptor descriptor13;
   static private FieldAccessorTable table13;
   /**
    * Root descriptor for the whole schema; getFileDescriptor exposes it and setFileDescriptor
    * fills it.
    */
   static private FileDescriptor fileDescriptor;
   static public int version;

   static {
      // The four chunks must stay in index order, because the protobuf library joins the array
      // front to back before parsing it.
      String[] ss;
      ss =
         new String[ 4];

      // Each chunk of the serialized file descriptor is XOR-decoded with a five-byte key.
      char[] cs;
      cs =
         ""
            .toCharArray();
      
      int length;
      length =
         cs.length;
      
      // The key repeats every five characters; for example, j = 7 gives 7 % 5 = 2, so that
      // character is XORed with 68.
      for ( int j = 0; length > j; ++j) {
         
         char c;
         c =
            cs[ j];
            
         final int k;
         switch (j % 5) {
         case 0:
            k =
               49;
            break;
         case 1:
            k =
               75;
            break;
         case 2:
            k =
               68;
            break;
         case 3:
            k =
               115;
            break;
         default:
            k =
               71;
            break;
         }
            
         // XOR with the same key undoes itself, and every key is below 128, so only the low seven
         // bits of each char can change.
         c ^= k;
         
         cs[ j] =
            c;
      }
      
      // intern returns the canonical String instance for this content, so equal chunks share one
      // object.
      ss[ 0] =
         new String(
            cs).intern();

      
      // Second chunk, decoded with the same five-value key cycle restarted at j = 0, so position 0
      // of every chunk uses 49.
      char[] cs1;
      cs1 =
         "".toCharArray();
      
      int length1;
      length1 =
         cs1.length;
      
      for ( int j = 0; length1 > j; ++j) {
         
         char c;
         c =
            cs1[ j];
            
         final int k;
         switch (j % 5) {
         case 0:
            k =
               49;
            break;
         case 1:
            k =
               75;
            break;
         case 2:
            k =
               68;
            break;
         case 3:
            k =
               115;
            break;
         default:
            k =
               71;
            break;
         }
            
         c ^= k;
         
         cs1[ j] =
            c;
      }
      
      ss[ 1] =
         new String(
            cs1).intern();

      
      // Third chunk, same per-position key as the first two.
      char[] cs2;
      cs2 =
         "".toCharArray();
      
      int length2;
      length2 =
         cs2.length;
      
      for ( int j = 0; length2 > j; ++j) {
         
         char c;
         c =
            cs2[ j];
            
         final int k;
         switch (j % 5) {
         case 0:
            k =
               49;
            break;
         case 1:
            k =
               75;
            break;
         case 2:
            k =
               68;
            break;
         case 3:
            k =
               115;
            break;
         default:
            k =
               71;
            break;
         }
            
         c ^= k;
         
         cs2[ j] =
            c;
      }
      
      ss[ 2] =
         new String(
            cs2).intern();

      
      // Fourth and last chunk; its result goes into ss[3].
      char[] cs3;
      cs3 =
         "".toCharArray();
      
      int length3;
      length3 =
         cs3.length;
      
      for ( int j = 0; length3 > j; ++j) {
         
         char c;
         c =
            cs3[ j];
            
         final int k;
         switch (j % 5) {
         case 0:
            k =
               49;
            break;
         case 1:
            k =
               75;
            break;
         case 2:
            k =
               68;
            break;
         case 3:
            k =
               115;
            break;
         default:
            k =
               71;
            break;
         }
            
         c ^= k;
         
         cs3[ j] =
            c;
      }
      
      ss[ 3] =
         new String(
            cs3).intern();

      
      // The assigner is the callback the protobuf library invokes with the FileDescriptor once the
      // joined chunks have been parsed and cross-linked.
      DescriptorAssigner assigner;
      assigner =
         new DescriptorAssigner();
      
      // The empty dependency array means the schema may not import any other proto file. If the
      // joined text fails to parse or validate, the library throws, and class initialization fails
      // with ExceptionInInitializerError. Later uses of the class then fail with
      // NoClassDefFoundError.
      FileDescriptor.internalBuildGeneratedFileFrom(
         ss,
         new FileDescriptor[ 0],
         assigner);
   }
   
   /**
    * Private and empty, so the class acts only as a static holder and cannot be instantiated from
    * outside.
    */
   private DeployerApiProto() {
   }
   
   /**
    * The body adds nothing, so the registry passed in, even null, is left untouched and no error
    * is raised.
    */
   public static void registerAllExtensions(
      ExtensionRegistry registry) {
   }
   
   /**
    * Returns null if called before setFileDescriptor has stored the root, for example from code
    * running during the static block before the assigner is invoked.
    */
   public static FileDescriptor getFileDescriptor() {
      return fileDescriptor;
   }
   
   /**
    * Each getDescriptorN and getTableN pair returns the values last stored by the matching
    * setters, or null before they run; the numbering must match between descriptor and table.
    */
   static Descriptor getDescriptor1() {
      return
         descriptor1;
   }
   static FieldAccessorTable getTable1() {
      return
         table1;
   }
   static Descriptor getDescriptor2() {
      return
         descriptor2;
   }
   static FieldAccessorTable getTable2() {
      return
         table2;
   }
   static Descriptor getDescriptor3() {
      return
         descriptor3;
   }
   static FieldAccessorTable getTable3() {
      return
         table3;
   }
   static Descriptor getDescriptor4() {
      return
         descriptor4;
   }
   static FieldAccessorTable getTable4() {
      return
         table4;
   }
   static Descriptor getDescriptor5() {
      return
         descriptor5;
   }
   static FieldAccessorTable getTable5() {
      return
         table5;
   }
   static Descriptor getDescriptor6() {
      return
         descriptor6;
   }
   static FieldAccessorTable getTable6() {
      return
         table6;
   }
   static Descriptor getDescriptor7() {
      return
         descriptor7;
   }
   static FieldAccessorTable getTable7() {
      return
         table7;
   }
   static Descriptor getDescriptor8() {
      return
         descriptor8;
   }
   static FieldAccessorTable getTable8() {
      return
         table8;
   }
   static Descriptor getDescriptor9() {
      return
         descriptor9;
   }
   static FieldAccessorTable getTable9() {
      return
         table9;
   }
   static Descriptor getDescriptor10() {
      return
         descriptor10;
   }
   static FieldAccessorTable getTable10() {
      return
         table10;
   }
   static Descriptor getDescriptor11() {
      return
         descriptor11;
   }
   static FieldAccessorTable getTable11() {
      return
         table11;
   }
   static Descriptor getDescriptor12() {
      return
         descriptor12;
   }
   static FieldAccessorTable getTable12() {
      return
         table12;
   }
   static Descriptor getDescriptor13() {
      return
         descriptor13;
   }
   static FieldAccessorTable getTable13() {
      return
         table13;
   }
   /**
    * Assignment expressions yield the assigned value, so each setter both stores and returns its
    * argument, letting a caller set and use the value in one expression.
    */
   static FileDescriptor setFileDescriptor(
      FileDescriptor dfd) {
      return
         fileDescriptor =
             dfd;
   }
   /**
    * Package-private like the other setters, so only code in com.appdynamics.deployer.api can
    * replace these descriptors; a second call overwrites the first without any check.
    */
   static Descriptor setDescriptor1(
      Descriptor dd) {
      return
         descriptor1 =
             dd;
   }
   /**
    * Stores the accessor table for the first message type; it should describe the same message as
    * descriptor1, because getTable1 and getDescriptor1 are read as a pair.
    */
   static FieldAccessorTable setTable1(
      FieldAccessorTable fat) {
      return
         table1 =
             fat;
   }
   static Descriptor setDescriptor2(
      Descriptor dd) {
      return
         descriptor2 =
             dd;
   }
   static FieldAccessorTable setTable2(
      FieldAccessorTable fat) {
      return
         table2 =
             fat;
   }
   static Descriptor setDescriptor3(
      Descriptor dd) {
      return
         descriptor3 =
             dd;
   }
   static FieldAccessorTable setTable3(
      FieldAccessorTable fat) {
      return
         table3 =
             fat;
   }
   static Descriptor setDescriptor4(
      Descriptor dd) {
      return
         descriptor4 =
             dd;
   }
   static FieldAccessorTable setTable4(
      FieldAccessorTable fat) {
      return
         table4 =
             fat;
   }
   static Descriptor setDescriptor5(
      Descriptor dd) {
      return
         descriptor5 =
             dd;
   }
   static FieldAccessorTable setTable5(
      FieldAccessorTable fat) {
      return
         table5 =
             fat;
   }
   static Descriptor setDescriptor6(
      Descriptor dd) {
      return
         descriptor6 =
             dd;
   }
   static FieldAccessorTable setTable6(
      FieldAccessorTable fat) {
      return
         table6 =
             fat;
   }
   /**
    * Setters for pairs two through thirteen behave the same way: plain static writes with no
    * synchronization, so another thread reading without a happens-before edge, such as class
    * initialization, may see null.
    */
   static Descriptor setDescriptor7(
      Descriptor dd) {
      return
         descriptor7 =
             dd;
   }
   static FieldAccessorTable setTable7(
      FieldAccessorTable fat) {
      return
         table7 =
             fat;
   }
   static Descriptor setDescriptor8(
      Descriptor dd) {
      return
         descriptor8 =
             dd;
   }
   static FieldAccessorTable setTable8(
      FieldAccessorTable fat) {
      return
         table8 =
             fat;
   }
   static Descriptor setDescriptor9(
      Descriptor dd) {
      return
         descriptor9 =
             dd;
   }
   static FieldAccessorTable setTable9(
      FieldAccessorTable fat) {
      return
         table9 =
             fat;
   }
   static Descriptor setDescriptor10(
      Descriptor dd) {
      return
         descriptor10 =
             dd;
   }
   static FieldAccessorTable setTable10(
      FieldAccessorTable fat) {
      return
         table10 =
             fat;
   }
   static Descriptor setDescriptor11(
      Descriptor dd) {
      return
         descriptor11 =
             dd;
   }
   static FieldAccessorTable setTable11(
      FieldAccessorTable fat) {
      return
         table11 =
             fat;
   }
   static Descriptor setDescriptor12(
      Descriptor dd) {
      return
         descriptor12 =
             dd;
   }
   static FieldAccessorTable setTable12(
      FieldAccessorTable fat) {
      return
         table12 =
             fat;
   }
   static Descriptor setDescriptor13(
      Descriptor dd) {
      return
         descriptor13 =
             dd;
   }
   /**
    * Last setter of the thirteen pairs; adding a fourteenth message type would need a new field,
    * getter and setter, following the same numbering.
    */
   static FieldAccessorTable setTable13(
      FieldAccessorTable fat) {
      return
         table13 =
             fat;
   }
}
