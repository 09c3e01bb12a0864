/*
 * Holds the identity of a backend in one of three forms: a node name, a backend id, or an
 * application and tier pair. It also carries an optional exit-call descriptor and an enabled flag.
 * Instances serve as map keys. hashCode mixes the four string fields, while equals and toString
 * both choose their behaviour by which form the key holds. Application names are lowercased by the
 * two-argument constructor and its setter, so keys built from differently cased names compare
 * equal.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import java.util.Objects;

public class BackendKey {
	private String applicationName;
	private String tierName;

	private String nodeName;

	private String backendId;

	private ExitCallInfo exitCallInfo;
	
	private boolean enabled;
	
	private static final String BACKEND_ID_STRING_SEPARATOR = "";
	private static final String NODE_NAME_STRING_SEPARATOR = "";
	
	private static final String[] strings;

	static {
		String[] stringArray = new String[4];
		stringArray[0] = decodeString("".toCharArray());
		stringArray[1] = decodeString("".toCharArray());
		stringArray[2] = decodeString("".toCharArray());
		stringArray[3] = decodeString("".toCharArray());
		strings = stringArray;
	}
	
	public BackendKey() {}

	public BackendKey(String applicationName, String tierName){
		super();
		// toLowerCase throws NullPointerException on a null name, so this constructor needs a
		// non-null application name. The tier name is stored exactly as given.
		this.applicationName = applicationName.toLowerCase();
		this.tierName = tierName;
	}

	public BackendKey(String pNodeName) {
		this.nodeName = pNodeName;
	}
    public BackendKey(ExitCallInfo exitCallInfo) {
        this.exitCallInfo = exitCallInfo;
    }

    public String getApplicationName() {
		return applicationName;
	}

	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName.toLowerCase();
	}

	public String getTierName() {
		return tierName;
	}

	public void setTierName(String tierName) {
		this.tierName = tierName;
	}

	public String getNodeName() {
		return this.nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}
	
	public ExitCallInfo getExitCallInfo() {
		return this.exitCallInfo;
	}

	public String getBackendId() {
		return this.backendId;
	}

	public void setBackendId(String backendId) {
		this.backendId = backendId;
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public String toString() {
		// A node name takes precedence over a backend id, and a backend id over the
		// application/tier form. equals uses the same order when no application name is set.
		if (this.nodeName != null) {
			return strings[3] + this.nodeName + NODE_NAME_STRING_SEPARATOR;
		}
		else if (this.backendId != null) {
			return strings[1] + this.backendId + BACKEND_ID_STRING_SEPARATOR;
		}
		else{
			return(strings[2] + this.applicationName + strings[0] + this.tierName + "");
		}
	}

	@Override
	public int hashCode() {
		// Uses the usual 17/37 accumulation and skips null fields. For example, a key holding only
		// node name "a" hashes to 37*17 + 97 = 726. exitCallInfo and enabled are left out, so keys
		// that differ only in those fields get the same hash.
		int hash = 17;
		if (this.applicationName != null) {
			hash = 37 * hash + applicationName.hashCode();
		}
		if (this.tierName != null) {
			hash = 37 * hash + tierName.hashCode();
		}
		if (this.nodeName != null) {
			hash = 37 * hash + nodeName.hashCode();
		}
		if (this.backendId != null) {
			hash = 37 * hash + backendId.hashCode();
		}
		return hash;
	}

	@Override
	public boolean equals(Object object) {
		if (object instanceof BackendKey) {
			BackendKey backendKey = (BackendKey) object;
			// With no application name, a node-name key compares only node names and a backend-id
			// key compares only backend ids, ignoring all other fields. If both are null as well,
			// the full comparison below runs.
			if (this.applicationName == null){
				if (this.nodeName != null){
					return (this.getNodeName().equals(backendKey.getNodeName()));
				}
				else if (this.backendId != null) {
					return (this.getBackendId().equals(backendKey.getBackendId()));
				}
			}
			if (!Objects.equals(this.getApplicationName(), backendKey.getApplicationName())){
				return false;
			}
			if (!Objects.equals(this.getTierName(), backendKey.getTierName())){
				return false;
			}
			// The full comparison also includes the exit-call descriptor, which hashCode leaves
			// out. The enabled flag is never compared.
			return Objects.equals(this.getNodeName(), backendKey.getNodeName()) && Objects.equals(this.getBackendId(), backendKey.getBackendId()) && Objects.equals(this.getExitCallInfo(), backendKey.getExitCallInfo());
		}
		else{
			return false;
		}
	}


    public void setExitCallInfo(ExitCallInfo exitCallInfo) {
        this.exitCallInfo = exitCallInfo;
    }

	// XOR-decodes the characters in place with a repeating five-value key.
	private static String decodeString(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 78;
					break;
				case 1:
					key = 55;
					break;
				case 2:
					key = 38;
					break;
				case 3:
					key = 18;
					break;
				default:
					key = 97;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
