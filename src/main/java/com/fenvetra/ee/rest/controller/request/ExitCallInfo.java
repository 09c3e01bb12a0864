/*
 * Holds resolution info for unresolved backend calls in two lists, local and cross-app. Each list
 * is kept either as a plain UnresolvedBackendCallInfo array, which is serialized, or as compressed
 * bytes with original and compressed lengths, which are not. The getters prefer the plain array.
 * When the array is null and the original length is positive, they decompress through
 * ResolutionInfoDecoder; otherwise they return an empty array. The CompressedData setters copy its
 * two lengths and bytes into the fields. toString walks both lists and appends whichever length
 * pairs are set.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.FieldNumber;
import com.fenvetra.ee.controller.api.dto.NotSerialized;
import com.fenvetra.ee.controller.api.dto.ProtoFile;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.UnresolvedBackendCallInfo;
import com.fenvetra.ee.util.CompressedData;

@ProtoFile
public class ExitCallInfo implements SingularitySerializable {
	@NotSerialized
	private static final long serialVersionUID = 1;

	@FieldNumber(2)
	private UnresolvedBackendCallInfo[] resolutionInfo;
	
	@FieldNumber(3)
	private UnresolvedBackendCallInfo[] crossAppResolutionInfo;
	
	/**
	 * Filled together with originalLength and compressedLength by
	 * setCompressedResolutionInfo(CompressedData). getResolutionInfo passes the whole object to
	 * the decoder rather than passing these fields.
	 */
	@NotSerialized
	byte[] compressedResolutionInfo;
	
	@NotSerialized
	byte[] compressedCrossAppResolutionInfo;
	
	/**
	 * Acts as the switch for compressed data: a value of 0 or below makes getResolutionInfo skip
	 * decompression.
	 */
	@NotSerialized
	int originalLength;
	
	@NotSerialized
	int compressedLength;
	
	@NotSerialized
	int crossAppOriginalLength;
	
	@NotSerialized
	int crossAppCompressedLength;

	private static final String[] STRINGS = {decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode("")};

	// Unmasks a string constant with a repeating five-value XOR key
	private static String decode(String masked) {
		char[] chars = masked.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 69;
					break;
				case 1:
					key = 90;
					break;
				case 2:
					key = 4;
					break;
				case 3:
					key = 53;
					break;
				default:
					key = 104;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * A non-null plain array wins even when compressed bytes are also set, so the bytes are
	 * consulted only while the array is null.
	 */
	public UnresolvedBackendCallInfo[] getResolutionInfo() {

		if (resolutionInfo != null) {
			return resolutionInfo;
		}
		if (originalLength > 0) {
			// Decompresses on every call; the result is not stored back into resolutionInfo.
			return ResolutionInfoDecoder.decompressResolutionInfo(this);
		}
		
        return new UnresolvedBackendCallInfo[0];
	}

	public void setResolutionInfo(UnresolvedBackendCallInfo[] resolutionInfo) {
		this.resolutionInfo = resolutionInfo;
	}

	/**
	 * A null argument leaves the current lengths and bytes unchanged.
	 */
	public void setCompressedResolutionInfo(CompressedData data) {
		if (data == null)
			return;
		setOriginalLength(data.getOriginalLength());
		setCompressedLength(data.getCompressedLength());
		setCompressedResolutionInfo(data
				.getBytes());
	}

	public byte[] getCompressedResolutionInfo() {
		return compressedResolutionInfo;
	}

	public void setCompressedResolutionInfo(
			byte[] compressedExitPointResolutionInfo) {
		this.compressedResolutionInfo = compressedExitPointResolutionInfo;
	}

	public int getOriginalLength() {
		return originalLength;
	}

	public void setOriginalLength(int originalExitPointResolutionInfoLength) {
		this.originalLength = originalExitPointResolutionInfoLength;
	}

	public int getCompressedLength() {
		return compressedLength;
	}

	public void setCompressedLength(int compressedExitPointResolutionInfoLength) {
		this.compressedLength = compressedExitPointResolutionInfoLength;
	}
	
	public UnresolvedBackendCallInfo[] getCrossAppResolutionInfo() {
		if (crossAppResolutionInfo != null) {
			return crossAppResolutionInfo;
		}
		if (crossAppOriginalLength > 0) {
			// Unlike the local list, this passes the lengths and bytes directly instead of this
			// object.
			return ResolutionInfoDecoder.decompress(crossAppOriginalLength, crossAppCompressedLength, compressedCrossAppResolutionInfo);
		}
		
        return new UnresolvedBackendCallInfo[0];
	}

	public void setCrossAppResolutionInfo(UnresolvedBackendCallInfo[] resolutionInfo) {
		this.crossAppResolutionInfo = resolutionInfo;
	}

	public void setCompressedCrossAppResolutionInfo(CompressedData data) {
		if (data == null)
			return;
		setCrossAppOriginalLength(data.getOriginalLength());
		setCrossAppCompressedLength(data.getCompressedLength());
		setCompressedCrossAppResolutionInfo(data
			.getBytes());
	}

	public byte[] getCompressedCrossAppResolutionInfo() {
		return compressedCrossAppResolutionInfo;
	}

	public void setCompressedCrossAppResolutionInfo(
			byte[] compressedExitPointCrossAppResolutionInfo) {
		this.compressedCrossAppResolutionInfo = compressedExitPointCrossAppResolutionInfo;
	}

	public int getCrossAppOriginalLength() {
		return crossAppOriginalLength;
	}

	public void setCrossAppOriginalLength(int originalExitPointCrossAppResolutionInfoLength) {
		this.crossAppOriginalLength = originalExitPointCrossAppResolutionInfoLength;
	}

	public int getCrossAppCompressedLength() {
		return crossAppCompressedLength;
	}

	public void setCrossAppCompressedLength(int compressedExitPointCrossAppResolutionInfoLength) {
		this.crossAppCompressedLength = compressedExitPointCrossAppResolutionInfoLength;
	}
	
	@Override
	public String toString()
	{
	    // Read once, so both loops use the same value; when it is nonzero, each loop appends only
	    // its first entry and then breaks.
	    int breakFlag = ControlFlags.breakLoops;
	    StringBuilder sb = new StringBuilder(STRINGS[4]);
	    UnresolvedBackendCallInfo[] infos;
	    // An empty array still passes this check, so the label and closing brace are appended with
	    // no entries between them.
	    if ((infos = getResolutionInfo()) != null) {
	        sb.append(STRINGS[7]);
	        for (UnresolvedBackendCallInfo rinfo : infos) {
	            // Each entry renders as (id,applicationComponentId,resolutionInfo) followed by
	            // STRINGS[3].
	            sb.append("(").append(rinfo.getId()).append(",").append(rinfo.getApplicationComponentId()).append(",").append(rinfo.getResolutionInfo()).append(STRINGS[3]);
	            if (breakFlag != 0)
	                break;
	        }
	        sb.append("}");
	    }
        if ((infos = getCrossAppResolutionInfo()) != null) {
            sb.append(STRINGS[6]);
            for (UnresolvedBackendCallInfo rinfo : infos) {
                sb.append("(").append(rinfo.getId()).append(",").append(rinfo.getApplicationComponentId()).append(",").append(rinfo.getResolutionInfo()).append(STRINGS[3]);
                if (breakFlag != 0)
                    break;
            }
            sb.append("}");
        }
        // Length pairs appear only when compressed data was set with a positive original length.
        if (originalLength > 0) {
	        sb.append(STRINGS[2]).append(originalLength);
	        sb.append(STRINGS[1]).append(compressedLength);
        }
        if (crossAppOriginalLength > 0) {
            sb.append(STRINGS[0]).append(crossAppOriginalLength);
            sb.append(STRINGS[5]).append(crossAppCompressedLength);
        }
        sb.append("}");
        
        return sb.toString();
	}
}
