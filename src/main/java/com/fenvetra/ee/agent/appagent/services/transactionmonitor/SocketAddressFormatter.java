/*
 * Turns an InetSocketAddress into an address string and records its parts in the caller's
 * toPersist map. Host and a fixed value are always stored. With ip true, the port entry gets a
 * fixed string and the address is the prefix followed by the host. Otherwise the actual port is
 * stored, for example "8080", and appended after the host. All keys and fixed values are decoded
 * once in the static initializer.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.net.InetSocketAddress;
import java.util.Map;

/**
 * an AddressFormatter for java.net.InetSocketAddress
 */
class SocketAddressFormatter
    implements AddressFormatter {

    
    public String formatAddress(Object remote, Map<String, String> toPersist, boolean ip, Logger logger) {
        int mode = FormatterFlags.mode;
        StringBuilder address = new StringBuilder(strings[3]);
        // remote must be an InetSocketAddress, or this cast throws ClassCastException; getHostName
        // can trigger a reverse name lookup.
        InetSocketAddress isa = (InetSocketAddress)remote;
    	String host = isa.getHostName();
    	toPersist.put( strings[0], host );
	    toPersist.put( strings[2], strings[7] );
        if(!ip) {
            int port = isa.getPort();
        	// The port is stored as decimal text, such as 8080 becoming "8080".
        	toPersist.put( strings[6], String.valueOf( port ) );
        	address.append(host).append( "" ).append(port);
        	logger.debug( strings[5] );
        	if (mode != 0) {
        		AFastMethodInterceptor.toggleState = !AFastMethodInterceptor.toggleState;
        		toPersist.put( strings[6], strings[4] );
        		address.append(host);
        		logger.debug( strings[1] );
        	}
        } else {
        	// In IP mode the real port is not recorded; the fixed string is stored in its place.
        	toPersist.put( strings[6], strings[4] );
        	address.append(host);
        	logger.debug( strings[1] );
        }
        return address.toString();
    }

	/**
	 * The private constructor keeps other classes from creating instances with new.
	 */
	private SocketAddressFormatter() {}

	private static final String[] strings;
	static {
		char[][] encoded = {
"".toCharArray(),
"".toCharArray(),
"".toCharArray(),
"".toCharArray(),
"".toCharArray(),
"".toCharArray(),
"".toCharArray(),
"".toCharArray(),
	};
	String[] decoded = new String[encoded.length];
	for (int i = 0; i < encoded.length; i++) {
		char[] xorChars = encoded[i];
		int ceil = xorChars.length;
		for (int j = 0; j < ceil; j++) {
			// Each character is XORed in place with a key chosen by position mod 5 from 29, 119,
			// 51, 77 and 25.
			xorChars[j] = (char)(xorChars[j] ^
					(j % 5 == 0 ? 29 : 
						(j % 5 == 1 ? 119: 
							(j % 5 == 2 ? 51: 
								(j % 5 == 3 ? 77:25)))));
		}
		decoded[i] = new String(xorChars).intern();
	}
	strings = decoded;
}
}
