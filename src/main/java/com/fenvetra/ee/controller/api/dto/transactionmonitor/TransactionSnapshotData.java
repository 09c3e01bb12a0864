/*
 * Holds a snapshot's call graph and caller stack, or a compressed byte form of them together with
 * the original length. Custom Java serialization first writes a flag. It then writes either the
 * compressed bytes and length or the graph and stack, and readObject consumes them in that same
 * order. toString reports only a prefix and the compressed byte count.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.FieldNumber;
import com.fenvetra.ee.controller.api.dto.NotSerialized;
import com.fenvetra.ee.controller.api.dto.ProtoFile;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Main call graph and caller stack data classes
 */
@ProtoFile(file="TransactionMonitor.proto")
public class TransactionSnapshotData implements SingularitySerializable {


	@NotSerialized
	private static final long serialVersionUID = 1L;

	@FieldNumber(2)
	private CallGraph callGraph;
	@FieldNumber(3)
	private CallerStack callerStack;
	
	/**
	 * These fields are transient, yet writeObject writes them explicitly. Because neither stream
	 * method calls the default mechanism, only what writeObject writes reaches the stream.
	 */
	@FieldNumber(4)
	private transient boolean isCompressed;
	@FieldNumber(5)
	private transient byte[] compressedData;
	@FieldNumber(6)
	private transient int originalLength;
	@Override
	public String toString()
	{
		// Reports 0 when there is no compressed array, including the uncompressed case.
		int length = compressedData == null ? 0 : compressedData.length;
		return dataPrefix + length +""; 
	}


	public void setCallGraph(CallGraph callGraph) {
		this.callGraph = callGraph;
	}
	public CallGraph getCallGraph() {
		return callGraph;
	}
	public void setCallerStack(CallerStack callerStack) {
		this.callerStack = callerStack;
	}
	public CallerStack getCallerStack() {
		return callerStack;
	}
	public boolean isCompressed() {
		return isCompressed;
	}
	public void setCompressed(boolean isCompressed) {
		this.isCompressed = isCompressed;
	}
	public byte[] getCompressedData() {
		return compressedData;
	}
	public void setCompressedData(byte[] compressedData) {
		this.compressedData = compressedData;
	}
	public int getOriginalLength() {
		return originalLength;
	}
	public void setOriginalLength(int originalLength) {
		this.originalLength = originalLength;
	}
	
	
	

	private void writeObject(ObjectOutputStream out)
	throws IOException
	{
		// The boolean and int are autoboxed and written as objects. readObject must read them in
		// this exact sequence.
		out.writeObject(isCompressed);
		if (isCompressed) {
			out.writeObject(compressedData);
			out.writeObject(originalLength);
		} else {
			out.writeObject(callGraph);
			out.writeObject(callerStack);
		}
		
	}

	private void readObject(ObjectInputStream in)
	throws ClassNotFoundException,
	IOException
	{
		// Converting through String.valueOf and parsing turns the read Boolean back into a
		// primitive; for example, Boolean.TRUE becomes "true" and then true.
		isCompressed = Boolean.parseBoolean(String.valueOf(in.readObject()));
		if (isCompressed) {
			// In the compressed branch, callGraph and callerStack stay null after reading. In the
			// other branch, compressedData stays null and originalLength stays 0.
			compressedData = (byte[]) in.readObject();
			// The same text round trip applies to the length; for example, Integer 4096 becomes
			// "4096" and then 4096.
			originalLength = Integer.parseInt(String.valueOf(in.readObject()));
		} else {
			callGraph = (CallGraph)in.readObject();
			callerStack = (CallerStack)in.readObject();
		}
	}

	
	/**
	 * Decoded once at class load and reused by every toString call.
	 */
	private static final String dataPrefix = decode("");

	// Text is stored XOR-masked with a five-character key
	private static String decode(String masked)
	{
		// Each character is XORed with one of five keys picked by its position modulo 5, so index
		// 5 reuses the key of index 0, and the result is interned.
		char[] chars = masked.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0:
					key = 81;
					break;
				case 1:
					key = 6;
					break;
				case 2:
					key = 29;
					break;
				case 3:
					key = 104;
					break;
				default:
					key = 20;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
	
}
