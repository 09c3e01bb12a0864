/*
 * Holds a naming scheme for discovered transactions: a scheme type string plus an array of
 * name/value properties, mapped to TransactionMonitor.proto at field numbers 2 and 3. Apart from
 * accessors there is only toString, which prints the type and passes the properties array through
 * CollectionUtil.arrayToString. Both PHP_VIRTUAL_HOST_ENABLED and the toString labels are set by
 * the static block at class load, so they exist before any instance is built.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.FieldNumber;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.NotSerialized;
import com.fenvetra.ee.controller.api.dto.ProtoFile;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.util.collections.CollectionUtil;

@ProtoFile(
   fileName = "TransactionMonitor.proto"
)
public class DiscoveryNamingConfig implements SingularitySerializable {
   @NotSerialized
   private static final long serialVersionUID = 1L;
   @FieldNumber(2)
   private String namingSchemeType;
   @FieldNumber(3)
   private NameValuePair[] properties;
   /**
    * Public but excluded from the proto mapping. It is assigned in the static block rather than
    * from a constant expression, so it is not a compile-time constant and callers read it at run
    * time.
    */
   @NotSerialized
   public static final String PHP_VIRTUAL_HOST_ENABLED;
   private static final String[] toStringLabels;

   public DiscoveryNamingConfig() {
   }

   /**
    * The varargs array is stored directly without a copy; calling with no properties stores an
    * empty array, not null.
    */
   public DiscoveryNamingConfig(String namingSchemeType, NameValuePair... properties) {
      this.namingSchemeType = namingSchemeType;
      this.properties = properties;
   }

   public String getNamingSchemeType() {
      return this.namingSchemeType;
   }

   public void setNamingSchemeType(String namingSchemeType) {
      this.namingSchemeType = namingSchemeType;
   }

   /**
    * Returns the stored array itself, so a caller that changes its elements changes this config.
    */
   public NameValuePair[] getProperties() {
      return this.properties;
   }

   /**
    * Accepts null, which toString then hands to CollectionUtil.arrayToString as it is.
    */
   public void setProperties(NameValuePair[] properties) {
      this.properties = properties;
   }

   @Override
   public String toString() {
      // Writes label 1, then label 2 with the quoted scheme type, then label 0 with the property
      // list, and ends with a closing brace.
      StringBuilder sb = new StringBuilder();
      sb.append(toStringLabels[1]);
      sb.append(toStringLabels[2]).append(this.namingSchemeType).append('\'');
      sb.append(toStringLabels[0]).append(CollectionUtil.arrayToString(this.properties));
      sb.append('}');
      return sb.toString();
   }

   // The constant and the toString labels are stored XOR-encoded and decoded once at class load.
   static {
      // Uses the same position-keyed XOR, with keys 52, 12, 31, 66 and 60 for positions modulo 5.
      // The first decoded string becomes the public constant and the next three fill labels 0 to
      // 2, so the order of these blocks decides which string lands where.
      String[] labels = new String[3];
      char[] chars = "".toCharArray();
      for (int index = 0; index < chars.length; index++) {
         int key;
         switch (index % 5) {
            case 0:
               key = 52;
               break;
            case 1:
               key = 12;
               break;
            case 2:
               key = 31;
               break;
            case 3:
               key = 66;
               break;
            default:
               key = 60;
               break;
         }
         chars[index] = (char) (chars[index] ^ key);
      }
      PHP_VIRTUAL_HOST_ENABLED = new String(chars).intern();
      chars = "".toCharArray();
      for (int index = 0; index < chars.length; index++) {
         int key;
         switch (index % 5) {
            case 0:
               key = 52;
               break;
            case 1:
               key = 12;
               break;
            case 2:
               key = 31;
               break;
            case 3:
               key = 66;
               break;
            default:
               key = 60;
               break;
         }
         chars[index] = (char) (chars[index] ^ key);
      }
      labels[0] = new String(chars).intern();
      chars = "".toCharArray();
      for (int index = 0; index < chars.length; index++) {
         int key;
         switch (index % 5) {
            case 0:
               key = 52;
               break;
            case 1:
               key = 12;
               break;
            case 2:
               key = 31;
               break;
            case 3:
               key = 66;
               break;
            default:
               key = 60;
               break;
         }
         chars[index] = (char) (chars[index] ^ key);
      }
      labels[1] = new String(chars).intern();
      chars = "".toCharArray();
      for (int index = 0; index < chars.length; index++) {
         int key;
         switch (index % 5) {
            case 0:
               key = 52;
               break;
            case 1:
               key = 12;
               break;
            case 2:
               key = 31;
               break;
            case 3:
               key = 66;
               break;
            default:
               key = 60;
               break;
         }
         chars[index] = (char) (chars[index] ^ key);
      }
      labels[2] = new String(chars).intern();
      toStringLabels = labels;
   }
}
