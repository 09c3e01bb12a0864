/*
 * Connects an ExitCallRegistry store to request and discovery traffic. populateRequest copies the
 * store's unresolved calls and registered ids into an outgoing PostRequest and keeps those ids in
 * nodeIds. processUpdate then registers new unresolved calls from a DiscoveryResult, asks the
 * kernel service for an update and marks the kept ids excluded. Resolution maps go straight to the
 * store through updateResolutionInfo. The ids processUpdate acts on are the ones from the latest
 * populateRequest that found any.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.kernel.AgentKernelLoader;
import com.fenvetra.ee.agent.appagent.kernel.spi.KernelService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.DiscoveryResult;
import com.fenvetra.ee.controller.api.dto.NodeResolutionInfo;
import com.fenvetra.ee.rest.controller.request.PostRequest;
import com.fenvetra.ee.util.collections.CollectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class ExitCallRegistry2 implements ResolutionHandler {
	private final ExitCallRegistry store;
	private final KernelService kernelService;
	/**
	 * This is the snapshot of registered ids taken by populateRequest. It is left as it was when
	 * the store has none, so it can still hold an earlier snapshot.
	 */
	private Long[] nodeIds;

	/**
	 * The loaded agent kernel serves as the kernel service. The two-argument constructor lets
	 * another one be supplied.
	 */
	public ExitCallRegistry2(ExitCallRegistry exitCallRegistry) {
		this(exitCallRegistry, AgentKernelLoader.getKernel());
	}

	public ExitCallRegistry2(ExitCallRegistry exitCallRegistry, KernelService kernelService) {
		this.store = exitCallRegistry;
		this.kernelService = kernelService;
	}

	public ExitCallRegistry getStore() {
		return this.store;
	}

	public void updateResolutionInfo(Map<Long, NodeResolutionInfo> resolutionMap) {
		this.store.registerResolutions(resolutionMap);
	}

	public void populateRequest(PostRequest postRequest) {
		List list = this.store.buildUnresolvedCalls(true);
		// The request's unresolved calls are set only when there is at least one, and are
		// otherwise left untouched.
		if (list.size() > 0) {
			postRequest.setUnresolvedCalls(list);
			if (logger.isDebugEnabled()) {
				logger.debug(decryptedStrings[4] + CollectionUtil.join((Collection) list));
			}
		}
		if (this.store.getRegisteredIds().size() != 0) {
			Collection collection = this.store.getRegisteredIds();
			// The ids are captured as an array that processUpdate walks later.
			this.nodeIds = CollectionUtil.toArray(this.store.getRegisteredIds(), new Long[0]);
			if (logger.isDebugEnabled()) {
				logger.debug(decryptedStrings[3] + CollectionUtil.join(collection));
			}
			postRequest.setRegisteredIds(collection);
		}
	}

	public void processUpdate(DiscoveryResult discoveryResult) {
		int flag = AbstractExitCallInterceptor.debugFlag;
		Collection collection = discoveryResult.getUnresolvedCalls();
		// A null or empty set of unresolved calls is skipped, so no kernel update is triggered for
		// it.
		if (collection != null && collection.size() > 0) {
			if (logger.isDebugEnabled()) {
				logger.debug(decryptedStrings[2] + collection);
			}
			this.store.registerUnresolved(collection);
			this.kernelService.triggerUpdate();
		}
		// Ids from the last snapshot are marked excluded in the store. nodeIds is not cleared
		// here, so a later processUpdate marks them again unless a newer request replaced the
		// snapshot.
		if (this.nodeIds != null && this.nodeIds.length > 0) {
			Long[] ids = this.nodeIds;
			int length = ids.length;
			int index = 0;
			do {
				if (index >= length) {
					return;
				}
				Long nodeId = ids[index];
				if (logger.isDebugEnabled()) {
					logger.debug(decryptedStrings[0] + nodeId + decryptedStrings[1]);
				}
				this.store.markExcluded(nodeId);
				index++;
			} while (flag == 0);
		}
	}

	private static char[] prepareChars(String mask) {
		char[] aData = mask.toCharArray();
		if (aData.length == 1) aData[0] ^= 0x21;
		return aData;
	}

	// Decodes an encoded string literal with a rotating XOR key.
	private static String decodeString(char[] chars) {
		int xorMask;
		char[] buf = chars;
		int bufLen = chars.length;
		for (int idx = 0; bufLen > idx; ++idx) {
			buf[idx] = (char)(buf[idx] ^ (xorMask = (idx % 5 == 0 ? 5 : (idx % 5 == 1 ? 113 : (idx % 5 == 2 ? 46 : (idx % 5 == 3 ? 115 : 33))))));
		}
		return new String(buf).intern();
	}

	private static final String[] decryptedStrings = new String[]{
		ExitCallRegistry2.decodeString(ExitCallRegistry2.prepareChars("")),
		ExitCallRegistry2.decodeString(ExitCallRegistry2.prepareChars("")),
		ExitCallRegistry2.decodeString(ExitCallRegistry2.prepareChars("")),
		ExitCallRegistry2.decodeString(ExitCallRegistry2.prepareChars("")),
		ExitCallRegistry2.decodeString(ExitCallRegistry2.prepareChars(""))
	};

	private static final Logger logger = Logger.getLogger(ExitCallRegistry2.decodeString(ExitCallRegistry2.prepareChars("")));
}
