/*
 * Hands out int ids for exit-point type names and maps ids back to names through a shared
 * singleton. getId looks the name up first and, only on a miss, draws the next counter value,
 * stores name to id with putIfAbsent and then id to name; getName reads the reverse map. Both maps
 * are sized by the number of TransactionExitPointType constants.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.util.IntKey;
import com.fenvetra.ee.agent.util.NamedCacheMap;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.EnumUtils;
import com.fenvetra.ee.util.javaspecific.CacheMap;
import com.fenvetra.ee.util.javaspecific.CounterState;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ExitPointTypeRegistry {
    private final static Logger logger;

    private static final ExitPointTypeRegistry INSTANCE;

    /**
     * next reserves a value for a new name, and rollback hands it back when that value ends up
     * unused.
     */
    private final CounterState idSource = new CounterState();
    private final CacheMap<String, IntKey> nameToId;
    private final CacheMap<IntKey, String> idToName;

    public static ExitPointTypeRegistry getInstance() {
        return INSTANCE;
    }

    public ExitPointTypeRegistry() {
        nameToId = new NamedCacheMap<String, IntKey>(EnumUtils.enumConstantCount(TransactionExitPointType.class),
                                          decodedStrings[0],
                                          decodedStrings[2]);
        idToName  = new NamedCacheMap<IntKey, String>(EnumUtils.enumConstantCount(TransactionExitPointType.class),
                                           decodedStrings[0],
                                           decodedStrings[1]);
    }

    /**
     * Synchronized, so for callers of getId the counter draw, putIfAbsent and reverse put happen
     * as one step; a repeated name is answered by the lookup below with the id it got first.
     */
    public synchronized int getId(String exitPointType)
    {
        IntKey existingId = nameToId.get(exitPointType);
        if (existingId != null) {
            return existingId.getValue();
        }
        IntKey newId = new IntKey(idSource.next());
        IntKey anotherId = nameToId.putIfAbsent(exitPointType, newId);
        if (anotherId == null) { // null means this call's id was stored first
            logger.info(decodedStrings[3] + newId + decodedStrings[4] + exitPointType);
            // The reverse entry is written only after the forward entry is stored, so getName
            // returns null for that id until this line runs.
            idToName.put(newId, exitPointType);
            return newId.getValue();
        } else {
            // another call stored an id first; give back the reserved one
            idSource.rollback();
            // After rollback the counter is back where it was before this call, so an id lost to
            // putIfAbsent leaves no gap.
            return anotherId.getValue();
        }
    }

    /**
     * Returns null for an id that getId never handed out.
     */
    public String getName(final int channelId) {
        return idToName.get(new IntKey(channelId));
    }

	/**
	 * static and constants
	 */
	private final static String[] decodedStrings = new String[5];
	static
	{

decodedStrings[0] = decodeString(decodeChars(""));
decodedStrings[1] = decodeString(decodeChars(""));
decodedStrings[2] = decodeString(decodeChars(""));
decodedStrings[3] = decodeString(decodeChars(""));
decodedStrings[4] = decodeString(decodeChars(""));

		logger = Logger.getLogger(decodeString(decodeChars("")));
		// Built last because the constructor reads entries of decodedStrings that are filled just
		// above.
		INSTANCE = new ExitPointTypeRegistry();
	}

	private static char[] decodeChars(String obfuscatedChars)
	{
		char[] decodedChars = obfuscatedChars.toCharArray();
		// One-char input is XORed with 74 here, before decodeString applies its own pass.
		if(decodedChars.length == 1)
			decodedChars[0] = (char)(decodedChars[0] ^ 74);

		return decodedChars;
	}

	private static String decodeString(char[] decodedChars)
	{
		// XORs each char in place with one of five values picked by index % 5 and interns the
		// result.
		for(int index=0, len = decodedChars.length; index < len; index++ )
			decodedChars[index] ^= (index % 5 == 0 ? 104 : index % 5 == 1 ? 97 : index % 5 == 2? 99 : index % 5 == 3 ? 77 : 74);
		return (new String(decodedChars)).intern();
	}

}
