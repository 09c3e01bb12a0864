package appdynamics.pb;

import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FileDescriptor;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.GeneratedMessage.FieldAccessorTable;

public final class TransactionMatchPointConfig {
	private static Descriptor internal_static_appdynamics_pb_Agent_KeyValueMatch_descriptor;
	private static FieldAccessorTable internal_static_appdynamics_pb_Agent_KeyValueMatch_fieldAccessorTable;
	private static Descriptor internal_static_appdynamics_pb_Agent_EntryPointMatchCondition_descriptor;
	private static FieldAccessorTable internal_static_appdynamics_pb_Agent_EntryPointMatchCondition_fieldAccessorTable;
	private static Descriptor internal_static_appdynamics_pb_Agent_EntryPointMatchCondition_HTTPMatchRule_descriptor;
	private static FieldAccessorTable internal_static_appdynamics_pb_Agent_EntryPointMatchCondition_HTTPMatchRule_fieldAccessorTable;
	private static Descriptor internal_static_appdynamics_pb_Agent_EntryPointMatchCondition_MVCMatchRule_descriptor;
	private static FieldAccessorTable internal_static_appdynamics_pb_Agent_EntryPointMatchCondition_MVCMatchRule_fieldAccessorTable;
	private static Descriptor internal_static_appdynamics_pb_Agent_EntryPointMatchCondition_DrupalMatchRule_descriptor;
	private static FieldAccessorTable internal_static_appdynamics_pb_Agent_EntryPointMatchCondition_DrupalMatchRule_fieldAccessorTable;
	private static Descriptor internal_static_appdynamics_pb_Agent_EntryPointMatchCondition_WordpressMatchRule_descriptor;
	private static FieldAccessorTable internal_static_appdynamics_pb_Agent_EntryPointMatchCondition_WordpressMatchRule_fieldAccessorTable;
	private static Descriptor internal_static_appdynamics_pb_Agent_EntryPointMatchCondition_CLIMatchRule_descriptor;
	private static FieldAccessorTable internal_static_appdynamics_pb_Agent_EntryPointMatchCondition_CLIMatchRule_fieldAccessorTable;
	private static Descriptor internal_static_appdynamics_pb_Agent_EntryPointMatchCondition_WebServiceMatchRule_descriptor;
	private static FieldAccessorTable internal_static_appdynamics_pb_Agent_EntryPointMatchCondition_WebServiceMatchRule_fieldAccessorTable;
	private static Descriptor internal_static_appdynamics_pb_Agent_NamingScheme_descriptor;
	private static FieldAccessorTable internal_static_appdynamics_pb_Agent_NamingScheme_fieldAccessorTable;
	private static Descriptor internal_static_appdynamics_pb_Agent_MatchPointConfig_descriptor;
	private static FieldAccessorTable internal_static_appdynamics_pb_Agent_MatchPointConfig_fieldAccessorTable;
	private static Descriptor internal_static_appdynamics_pb_Agent_MatchPointConfig_Discovery_descriptor;
	private static FieldAccessorTable internal_static_appdynamics_pb_Agent_MatchPointConfig_Discovery_fieldAccessorTable;
	private static Descriptor internal_static_appdynamics_pb_Agent_MatchPointConfig_CustomMatch_descriptor;
	private static FieldAccessorTable internal_static_appdynamics_pb_Agent_MatchPointConfig_CustomMatch_fieldAccessorTable;
	private static FileDescriptor descriptor;

	static {
		String[] descriptorData = new String[] { decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode("") };
		FileDescriptor.InternalDescriptorAssigner assigner = new FileDescriptor.InternalDescriptorAssigner() {
			public ExtensionRegistry assignDescriptors(FileDescriptor root) {
				descriptor = root;
				internal_static_appdynamics_pb_Agent_KeyValueMatch_descriptor = getDescriptor().getMessageTypes()
						.get(0);
				internal_static_appdynamics_pb_Agent_KeyValueMatch_fieldAccessorTable = new FieldAccessorTable(
						TransactionMatchPointConfig.internal_static_appdynamics_pb_Agent_KeyValueMatch_descriptor,
						new String[] { "Key", "Match", "Source", "KeyResolver" }, KeyValueMatch.class,
						KeyValueMatch.Builder.class);
				internal_static_appdynamics_pb_Agent_EntryPointMatchCondition_descriptor = getDescriptor()
						.getMessageTypes().get(1);
				internal_static_appdynamics_pb_Agent_EntryPointMatchCondition_fieldAccessorTable = new FieldAccessorTable(
						TransactionMatchPointConfig.internal_static_appdynamics_pb_Agent_EntryPointMatchCondition_descriptor,
						new String[] { "Method", "UriResolver", "Path", "Params", "HttpRequest", "Classpath", "File",
								"CliArgument", "WebserviceOperation", "User", "Data", "PayloadHr", "Id" },
						EntryPointMatchCondition.class, EntryPointMatchCondition.Builder.class);
				internal_static_appdynamics_pb_Agent_EntryPointMatchCondition_HTTPMatchRule_descriptor = internal_static_appdynamics_pb_Agent_EntryPointMatchCondition_descriptor
						.getNestedTypes().get(0);
				internal_static_appdynamics_pb_Agent_EntryPointMatchCondition_HTTPMatchRule_fieldAccessorTable = new FieldAccessorTable(
						TransactionMatchPointConfig.internal_static_appdynamics_pb_Agent_EntryPointMatchCondition_HTTPMatchRule_descriptor,
						new String[] { "Path" }, EntryPointMatchCondition.HTTPMatchRule.class,
						EntryPointMatchCondition.HTTPMatchRule.Builder.class);
				internal_static_appdynamics_pb_Agent_EntryPointMatchCondition_MVCMatchRule_descriptor = internal_static_appdynamics_pb_Agent_EntryPointMatchCondition_descriptor
						.getNestedTypes().get(1);
				internal_static_appdynamics_pb_Agent_EntryPointMatchCondition_MVCMatchRule_fieldAccessorTable = new FieldAccessorTable(
						TransactionMatchPointConfig.internal_static_appdynamics_pb_Agent_EntryPointMatchCondition_MVCMatchRule_descriptor,
						new String[] { "Params" }, EntryPointMatchCondition.MVCMatchRule.class,
						EntryPointMatchCondition.MVCMatchRule.Builder.class);
				internal_static_appdynamics_pb_Agent_EntryPointMatchCondition_DrupalMatchRule_descriptor = internal_static_appdynamics_pb_Agent_EntryPointMatchCondition_descriptor
						.getNestedTypes().get(2);
				internal_static_appdynamics_pb_Agent_EntryPointMatchCondition_DrupalMatchRule_fieldAccessorTable = new FieldAccessorTable(
						TransactionMatchPointConfig.internal_static_appdynamics_pb_Agent_EntryPointMatchCondition_DrupalMatchRule_descriptor,
						new String[] { "Moo" }, EntryPointMatchCondition.DrupalMatchRule.class,
						EntryPointMatchCondition.DrupalMatchRule.Builder.class);
				internal_static_appdynamics_pb_Agent_EntryPointMatchCondition_WordpressMatchRule_descriptor = internal_static_appdynamics_pb_Agent_EntryPointMatchCondition_descriptor
						.getNestedTypes().get(3);
				internal_static_appdynamics_pb_Agent_EntryPointMatchCondition_WordpressMatchRule_fieldAccessorTable = new FieldAccessorTable(
						TransactionMatchPointConfig.internal_static_appdynamics_pb_Agent_EntryPointMatchCondition_WordpressMatchRule_descriptor,
						new String[] { "Foo" }, EntryPointMatchCondition.WordpressMatchRule.class,
						EntryPointMatchCondition.WordpressMatchRule.Builder.class);
				internal_static_appdynamics_pb_Agent_EntryPointMatchCondition_CLIMatchRule_descriptor = internal_static_appdynamics_pb_Agent_EntryPointMatchCondition_descriptor
						.getNestedTypes().get(4);
				internal_static_appdynamics_pb_Agent_EntryPointMatchCondition_CLIMatchRule_fieldAccessorTable = new FieldAccessorTable(
						TransactionMatchPointConfig.internal_static_appdynamics_pb_Agent_EntryPointMatchCondition_CLIMatchRule_descriptor,
						new String[] { "ObjClass" }, EntryPointMatchCondition.CLIMatchRule.class,
						EntryPointMatchCondition.CLIMatchRule.Builder.class);
				internal_static_appdynamics_pb_Agent_EntryPointMatchCondition_WebServiceMatchRule_descriptor = internal_static_appdynamics_pb_Agent_EntryPointMatchCondition_descriptor
						.getNestedTypes().get(5);
				internal_static_appdynamics_pb_Agent_EntryPointMatchCondition_WebServiceMatchRule_fieldAccessorTable = new FieldAccessorTable(
						TransactionMatchPointConfig.internal_static_appdynamics_pb_Agent_EntryPointMatchCondition_WebServiceMatchRule_descriptor,
						new String[] { "Name" }, EntryPointMatchCondition.WebServiceMatchRule.class,
						EntryPointMatchCondition.WebServiceMatchRule.Builder.class);
				internal_static_appdynamics_pb_Agent_NamingScheme_descriptor = getDescriptor().getMessageTypes().get(2);
				internal_static_appdynamics_pb_Agent_NamingScheme_fieldAccessorTable = new FieldAccessorTable(
						TransactionMatchPointConfig.internal_static_appdynamics_pb_Agent_NamingScheme_descriptor,
						new String[] { "Order", "Field" }, NamingScheme.class, NamingScheme.Builder.class);
				internal_static_appdynamics_pb_Agent_MatchPointConfig_descriptor = getDescriptor().getMessageTypes()
						.get(3);
				internal_static_appdynamics_pb_Agent_MatchPointConfig_fieldAccessorTable = new FieldAccessorTable(
						TransactionMatchPointConfig.internal_static_appdynamics_pb_Agent_MatchPointConfig_descriptor,
						new String[] { "Enabled", "Method", "EntryType", "Async", "Tmk", "Retk", "DiscoTable",
								"Naming", "Priority", "TrainPercent", "D", "LastUpdatedMs", "CustomMatch",
								"EntryPointKey" },
						MatchPointConfig.class, MatchPointConfig.Builder.class);
				internal_static_appdynamics_pb_Agent_MatchPointConfig_Discovery_descriptor = internal_static_appdynamics_pb_Agent_MatchPointConfig_descriptor
						.getNestedTypes().get(0);
				internal_static_appdynamics_pb_Agent_MatchPointConfig_Discovery_fieldAccessorTable = new FieldAccessorTable(
						TransactionMatchPointConfig.internal_static_appdynamics_pb_Agent_MatchPointConfig_Discovery_descriptor,
						new String[] { "E", "K", "EntryK", "Z" }, MatchPointConfig.Discovery.class,
						MatchPointConfig.Discovery.Builder.class);
				internal_static_appdynamics_pb_Agent_MatchPointConfig_CustomMatch_descriptor = internal_static_appdynamics_pb_Agent_MatchPointConfig_descriptor
						.getNestedTypes().get(1);
				internal_static_appdynamics_pb_Agent_MatchPointConfig_CustomMatch_fieldAccessorTable = new FieldAccessorTable(
						TransactionMatchPointConfig.internal_static_appdynamics_pb_Agent_MatchPointConfig_CustomMatch_descriptor,
						new String[] { "ProfanatorId" }, MatchPointConfig.CustomMatch.class,
						MatchPointConfig.CustomMatch.Builder.class);
				return null;
			}
		};
		FileDescriptor.internalBuildGeneratedFileFrom(descriptorData,
				new FileDescriptor[] { Common.getDescriptor(), EPType.getDescriptor() }, assigner);
	}

	private TransactionMatchPointConfig() {
	}

	public static void registerAllExtensions(ExtensionRegistry registry) {
	}

	public static FileDescriptor getDescriptor() {
		return descriptor;
	}

	// Descriptor chunks are stored XOR-masked with a repeating five-value key.
	private static String decode(String masked) {
		char[] chars = masked.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 71;
				break;
			case 1:
				mask = 30;
				break;
			case 2:
				mask = 67;
				break;
			case 3:
				mask = 47;
				break;
			default:
				mask = 113;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
}
