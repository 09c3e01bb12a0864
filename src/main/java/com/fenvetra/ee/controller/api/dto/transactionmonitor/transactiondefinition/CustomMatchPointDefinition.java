/*
 * Describes a custom rule for matching a business transaction entry point. It holds a name, an
 * entry-point type, a match rule object and agent-side context. The business transaction name is
 * the identity: getName and setName read and write that same field, and both equals and hashCode
 * depend on it alone, so two definitions with different rules but the same name compare equal.
 * Fields tagged @FieldNumber map into TransactionMonitor.proto. Fields marked @NotSerialized, such
 * as the rule object, attached entity and agent type, stay in memory only. deepCopy and toDTO copy
 * different sets of fields, and toString builds its text from labels filled in by the static
 * block.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.controller.api.dto.AAppComponentConfigObject;
import com.fenvetra.ee.controller.api.dto.EntityDefinition;
import com.fenvetra.ee.controller.api.dto.FieldNumber;
import com.fenvetra.ee.controller.api.dto.NotSerialized;
import com.fenvetra.ee.controller.api.dto.ProtoFile;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;

@ProtoFile(
   fileName = "TransactionMonitor.proto"
)
public class CustomMatchPointDefinition extends AAppComponentConfigObject implements SingularitySerializable {
   @NotSerialized
   private static final long serialVersionUID = 1L;
   @FieldNumber(2)
   private String businessTransactionName;
   /**
    * The rule object is not written by the proto mapping; only the name, entry-point type and the
    * two flags here carry field numbers (2, 4, 5 and 6).
    */
   @NotSerialized
   private IMatchPointRule matchPointRule;
   @FieldNumber(4)
   private TransactionEntryPointType entryPointType;
   @Deprecated
   @FieldNumber(5)
   private boolean background;
   @Deprecated
   @FieldNumber(6)
   private boolean enabled;
   @NotSerialized
   private EntityDefinition attachedEntity;
   @NotSerialized
   private AgentType agentType;
   /**
    * Also transient, so it is excluded from Java serialization as well as from the proto mapping.
    */
   @NotSerialized
   @Deprecated
   private transient String matchRuleString;
   /**
    * Filled by the static block with eight labels; toString reads them in the order 3, 4, 2, 0, 5,
    * 7, 6, 1 rather than by index.
    */
   private static final String[] toStringLabels;

   @Deprecated
   public boolean isEnabled() {
      return this.enabled;
   }

   @Deprecated
   public void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   public CustomMatchPointDefinition() {
   }

   public CustomMatchPointDefinition(String businessTransactionName) {
      this.businessTransactionName = businessTransactionName;
   }

   /**
    * Stores the rule reference as given, so the caller and this definition share the same rule
    * object.
    */
   public CustomMatchPointDefinition(String businessTransactionName, IMatchPointRule matchPointRule) {
      this.businessTransactionName = businessTransactionName;
      this.matchPointRule = matchPointRule;
   }

   public TransactionEntryPointType getEntryPointType() {
      return this.entryPointType;
   }

   public void setEntryPointType(TransactionEntryPointType entryPointType) {
      this.entryPointType = entryPointType;
   }

   @Override
   public boolean equals(Object obj) {
      // Equality is by name alone, which keeps it consistent with hashCode; a subclass instance
      // also passes the instanceof test and can compare equal.
      return !(obj instanceof CustomMatchPointDefinition) ? false : ((CustomMatchPointDefinition)obj).getName().equals(this.getName());
   }

   @Override
   public int hashCode() {
      // Hashes the same field that getName returns and uses 0 for a null name, so objects that are
      // equal by name share a hash.
      return this.businessTransactionName != null ? this.businessTransactionName.hashCode() : 0;
   }

   /**
    * Returns the same field as getEntryPointType; the two accessors are interchangeable.
    */
   public TransactionEntryPointType getTransactionEntryPointType() {
      return this.entryPointType;
   }

   /**
    * An id of -1 is the marker for an agent-local definition; for example, after
    * setLocalToAgent(), getId() returns -1 and this method returns true.
    */
   public boolean isLocalToAgent() {
      return this.getId() == -1L;
   }

   /**
    * Overwrites any id already assigned, so the definition loses its previous id once marked
    * local.
    */
   public void setLocalToAgent() {
      this.setId(-1L);
   }

   /**
    * Copies base-class state through super.deepCopy first, then copies the entry-point type,
    * legacy rule string, name, both flags and the rule reference onto copy. The rule object is
    * shared by reference, not duplicated. attachedEntity and agentType are not carried over.
    */
   public void deepCopy(CustomMatchPointDefinition copy) {
      super.deepCopy(copy);
      this.setApplicationComponentId(0L);
      copy.setEntryPointType(this.entryPointType);
      copy.setMatchRuleString(this.matchRuleString);
      copy.setBusinessTransactionName(this.businessTransactionName);
      copy.setBackground(this.background);
      copy.setEnabled(this.enabled);
      copy.setMatchPointRule(this.matchPointRule);
   }

   /**
    * Builds a new instance rather than filling a passed one. It carries the agent type, enabled
    * flag, attached entity, entry-point type, name, rule reference and application component id,
    * but not the background flag or the legacy rule string. setName and setBusinessTransactionName
    * write the same field, so the second call repeats the first.
    */
   public CustomMatchPointDefinition toDTO() {
      CustomMatchPointDefinition dto = new CustomMatchPointDefinition();
      dto.setAgentType(this.agentType);
      dto.setEnabled(this.enabled);
      dto.setAttachedEntity(this.attachedEntity);
      dto.setEntryPointType(this.entryPointType);
      dto.setName(this.getName());
      dto.setBusinessTransactionName(this.businessTransactionName);
      dto.setMatchPointRule(this.matchPointRule);
      dto.setApplicationComponentId(this.getApplicationComponentId());
      return dto;
   }

   @Deprecated
   public String getMatchRuleAsString() {
      return this.matchRuleString;
   }

   @Deprecated
   public void setMatchRuleString(String matchRuleString) {
      this.matchRuleString = matchRuleString;
   }

   public String getBusinessTransactionName() {
      return this.businessTransactionName;
   }

   public void setBusinessTransactionName(String businessTransactionName) {
      this.businessTransactionName = businessTransactionName;
   }

   /**
    * Name and business transaction name are one field, so setting either one replaces the other.
    */
   @Override
   public void setName(String name) {
      this.businessTransactionName = name;
   }

   @Override
   public String getName() {
      return this.businessTransactionName;
   }

   public IMatchPointRule getMatchPointRule() {
      return this.matchPointRule;
   }

   public void setMatchPointRule(IMatchPointRule matchPointRule) {
      this.matchPointRule = matchPointRule;
   }

   @Deprecated
   public boolean isBackground() {
      return this.background;
   }

   @Deprecated
   public void setBackground(boolean background) {
      this.background = background;
   }

   public EntityDefinition getAttachedEntity() {
      return this.attachedEntity;
   }

   public void setAttachedEntity(EntityDefinition attachedEntity) {
      this.attachedEntity = attachedEntity;
   }

   public AgentType getAgentType() {
      return this.agentType;
   }

   public void setAgentType(AgentType agentType) {
      this.agentType = agentType;
   }

   @Override
   public String toString() {
      // Puts a label before each value: name, rule, entry-point type, background, enabled,
      // attached entity, agent type and rule string, in that order. A quote follows the name and
      // the rule string, and a closing brace ends the text. Null fields print as "null" through
      // string concatenation.
      return toStringLabels[3] + this.businessTransactionName + '\'' + toStringLabels[4] + this.matchPointRule + toStringLabels[2] + this.entryPointType + toStringLabels[0] + this.background + toStringLabels[5] + this.enabled + toStringLabels[7] + this.attachedEntity + toStringLabels[6] + this.agentType + toStringLabels[1] + this.matchRuleString + '\'' + '}';
   }

   // The toString labels are stored XOR-encoded and decoded once at class load.
   static {
      // Each of the eight blocks below follows one pattern. Every character is XORed with a key
      // picked by its position modulo 5: 73, 66, 122, 116 and 127 for remainders 0 to 4. For
      // example, position 7 gives 7 % 5 = 2 and key 122. intern() lets equal labels share one
      // instance.
      String[] labels = new String[8];
      char[] chars = "".toCharArray();
      for (int index = 0; index < chars.length; index++) {
         int key;
         switch (index % 5) {
            case 0:
               key = 73;
               break;
            case 1:
               key = 66;
               break;
            case 2:
               key = 122;
               break;
            case 3:
               key = 116;
               break;
            default:
               key = 127;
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
               key = 73;
               break;
            case 1:
               key = 66;
               break;
            case 2:
               key = 122;
               break;
            case 3:
               key = 116;
               break;
            default:
               key = 127;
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
               key = 73;
               break;
            case 1:
               key = 66;
               break;
            case 2:
               key = 122;
               break;
            case 3:
               key = 116;
               break;
            default:
               key = 127;
               break;
         }
         chars[index] = (char) (chars[index] ^ key);
      }
      labels[2] = new String(chars).intern();
      chars = "".toCharArray();
      for (int index = 0; index < chars.length; index++) {
         int key;
         switch (index % 5) {
            case 0:
               key = 73;
               break;
            case 1:
               key = 66;
               break;
            case 2:
               key = 122;
               break;
            case 3:
               key = 116;
               break;
            default:
               key = 127;
               break;
         }
         chars[index] = (char) (chars[index] ^ key);
      }
      labels[3] = new String(chars).intern();
      chars = "".toCharArray();
      for (int index = 0; index < chars.length; index++) {
         int key;
         switch (index % 5) {
            case 0:
               key = 73;
               break;
            case 1:
               key = 66;
               break;
            case 2:
               key = 122;
               break;
            case 3:
               key = 116;
               break;
            default:
               key = 127;
               break;
         }
         chars[index] = (char) (chars[index] ^ key);
      }
      labels[4] = new String(chars).intern();
      chars = "".toCharArray();
      for (int index = 0; index < chars.length; index++) {
         int key;
         switch (index % 5) {
            case 0:
               key = 73;
               break;
            case 1:
               key = 66;
               break;
            case 2:
               key = 122;
               break;
            case 3:
               key = 116;
               break;
            default:
               key = 127;
               break;
         }
         chars[index] = (char) (chars[index] ^ key);
      }
      labels[5] = new String(chars).intern();
      chars = "".toCharArray();
      for (int index = 0; index < chars.length; index++) {
         int key;
         switch (index % 5) {
            case 0:
               key = 73;
               break;
            case 1:
               key = 66;
               break;
            case 2:
               key = 122;
               break;
            case 3:
               key = 116;
               break;
            default:
               key = 127;
               break;
         }
         chars[index] = (char) (chars[index] ^ key);
      }
      labels[6] = new String(chars).intern();
      chars = "".toCharArray();
      for (int index = 0; index < chars.length; index++) {
         int key;
         switch (index % 5) {
            case 0:
               key = 73;
               break;
            case 1:
               key = 66;
               break;
            case 2:
               key = 122;
               break;
            case 3:
               key = 116;
               break;
            default:
               key = 127;
               break;
         }
         chars[index] = (char) (chars[index] ^ key);
      }
      labels[7] = new String(chars).intern();
      // The static final field is assigned once, after all eight slots hold their labels.
      toStringLabels = labels;
   }
}
