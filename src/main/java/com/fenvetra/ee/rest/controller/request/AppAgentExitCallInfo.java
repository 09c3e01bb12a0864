/*
 * Carries exit-call backend data between agent and controller: a configuration timestamp, arrays
 * of backend and component ids, a boolean state array, a flag for a full resolution-map response,
 * and a nested ExitCallInfo. Numbered fields 2 through 8 make up the serialized form. Two
 * @NotSerialized constants hold the component-id values named for non-existent and unresolved
 * backends. toString builds a one-line description from eight text pieces, which a static block
 * prepares once at class load.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.FieldNumber;
import com.fenvetra.ee.controller.api.dto.NotSerialized;
import com.fenvetra.ee.controller.api.dto.ProtoFile;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.util.collections.ArrayUtil;

@ProtoFile
public class AppAgentExitCallInfo implements SingularitySerializable {

	@NotSerialized
	private static final long serialVersionUID = 1L;

	public AppAgentExitCallInfo() {
	}

	/**
	 * Field numbers start at 2 and run to 8, and each one must stay unique.
	 */
	@FieldNumber(2)
	private long configurationTimestamp;
	/**
	 * Array getters and setters share the same array object with the caller, so writing to a
	 * returned array changes this object.
	 */
	@FieldNumber(3)
	private long[] exitCallBackendIdsToResolveToComponent;
	@FieldNumber(4)
	private boolean[] exitCallBackendIdsHistoricalState;
	@FieldNumber(5)
	private boolean fullBackendResolutionMapResponse;
	@FieldNumber(6)
	private long[] resolvedBackendComponentIds;
	@FieldNumber(7)
	private long[] agentSelfResolutionBackendIds;
	@FieldNumber(8)
	private ExitCallInfo exitCallInfo;

	@NotSerialized
	public static final long COMP_ID_FOR_NON_EXISTENT_BACKEND = -1;
	
	@NotSerialized
	public static final long COMP_ID_FOR_UNRESOLVED_BACKEND = 0;

	// Text pieces used by toString, stored encoded
	private static final String[] TO_STRING_PARTS;

	static {
		// The array holds eight slots because toString reads indexes 0 through 7. Changing the
		// count means changing toString to match.
		String[] parts = new String[8];
		parts[0] = decode("");
		parts[1] = decode("");
		parts[2] = decode("");
		parts[3] = decode("");
		parts[4] = decode("");
		parts[5] = decode("");
		parts[6] = decode("");
		parts[7] = decode("");
		TO_STRING_PARTS = parts;
	}

	/**
	 * Turns each stored piece into usable text by XOR-ing each character with a key chosen by its
	 * position. It returns an interned string, so equal results share one instance.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int key;
			// The five keys repeat with the position modulo 5. For example, positions 2 and 7 both
			// use the case 2 key.
			switch (index % 5) {
				case 0:
					key = 50;
					break;
				case 1:
					key = 104;
					break;
				case 2:
					key = 121;
					break;
				case 3:
					key = 25;
					break;
				default:
					key = 24;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		// The String is built from the changed char array, so the input string itself is left as
		// it was.
		return new String(chars).intern();
	}

	public long getConfigurationTimestamp() {
		return configurationTimestamp;
	}

	public void setConfigurationTimestamp(long configurationTimestamp) {
		this.configurationTimestamp = configurationTimestamp;
	}

	public long[] getExitCallBackendIdsToResolveToComponent() {
		return exitCallBackendIdsToResolveToComponent;
	}

	public void setExitCallBackendIdsToResolveToComponent(
			long[] exitCallBackendIdsToResolveToComponent) {
		this.exitCallBackendIdsToResolveToComponent = exitCallBackendIdsToResolveToComponent;
	}

	public boolean[] getExitCallBackendIdsHistoricalState() {
		return exitCallBackendIdsHistoricalState;
	}

	public void setExitCallBackendIdsHistoricalState(
			boolean[] changedExitCallBackendIds) {
		this.exitCallBackendIdsHistoricalState = changedExitCallBackendIds;
	}

	public boolean isFullBackendResolutionMapResponse() {
		return fullBackendResolutionMapResponse;
	}

	public void setFullBackendResolutionMapResponse(
			boolean fullBackendResolutionMapResponse) {
		this.fullBackendResolutionMapResponse = fullBackendResolutionMapResponse;
	}

	public long[] getResolvedBackendComponentIds() {
		return resolvedBackendComponentIds;
	}

	public void setResolvedBackendComponentIds(long[] resolvedBackendComponentIds) {
		this.resolvedBackendComponentIds = resolvedBackendComponentIds;
	}

	public long[] getAgentSelfResolutionBackendIds() {
		return agentSelfResolutionBackendIds;
	}

	public void setAgentSelfResolutionBackendIds(long[] agentSelfResolutionBackendIds) {
		this.agentSelfResolutionBackendIds = agentSelfResolutionBackendIds;
	}

	public ExitCallInfo getExitCallInfo() {
		return exitCallInfo;
	}

	public void setExitCallInfo(ExitCallInfo exitCallInfo) {
		this.exitCallInfo = exitCallInfo;
	}


	/**
	 * The method adds a text piece before each field in field order, using the pieces in the order
	 * 2, 7, 5, 0, 4, 1, 6, 3. The long arrays are cast to Object, which sends them to the Object
	 * overload of ArrayUtil.arrayToString. The boolean array is passed without a cast. When
	 * exitCallInfo is null, piece 3 is written in its place, so toString never dereferences it.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		return sb.append(TO_STRING_PARTS[2]).append(configurationTimestamp)
				.append(TO_STRING_PARTS[7]).append(ArrayUtil.arrayToString((Object) exitCallBackendIdsToResolveToComponent))
				.append(TO_STRING_PARTS[5]).append(ArrayUtil.arrayToString(exitCallBackendIdsHistoricalState))
				.append(TO_STRING_PARTS[0]).append(fullBackendResolutionMapResponse)
				.append(TO_STRING_PARTS[4]).append(ArrayUtil.arrayToString((Object) resolvedBackendComponentIds))
				.append(TO_STRING_PARTS[1]).append(ArrayUtil.arrayToString((Object) agentSelfResolutionBackendIds))
				.append(TO_STRING_PARTS[6]).append(exitCallInfo == null ? TO_STRING_PARTS[3] : exitCallInfo.toString()).toString();
		
	}

}
