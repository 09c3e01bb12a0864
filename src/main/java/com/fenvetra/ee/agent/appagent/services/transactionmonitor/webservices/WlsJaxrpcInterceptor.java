/*
 * Sets up the entry-point interceptor registered under WLSJAXRPCServiceInterceptor. The static
 * block fixes the name, the description and the registry id once per class load, and builds one
 * WlsJaxrpcHandler that createHandler returns to every instance. The getters and the empty
 * constructor add no state of their own.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

public class WlsJaxrpcInterceptor extends AbstractWebServiceEntryPoint
{

    private static final String name;
    private static final String description;
    private static final int interceptorId;
    /**
     * One handler is shared by all instances. It is assigned only in the static block.
     */
    private static WlsJaxrpcHandler handler;

    public WlsJaxrpcInterceptor()
    {
    }

    @Override
    public int getInterceptorId()
    {
        return interceptorId;
    }

    @Override
    protected InterceptorFactory createHandler()
    {
        return handler;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public String getDescription()
    {
        return description;
    }

    // XOR-decodes an obfuscated string literal with a five-character repeating key
    private static String unscramble(String s)
    {
        char c[] = s.toCharArray();
        for(int i = 0; i < c.length; i++)
        {
            int key;
            // The key repeats every five characters. Index 4 takes the default branch, key 91.
            switch(i % 5)
            {
            case 0:
                key = 42;
                break;

            case 1:
                key = 22;
                break;

            case 2:
                key = 72;
                break;

            case 3:
                key = 23;
                break;

            default:
                key = 91;
                break;
            }
            c[i] = (char)(c[i] ^ key);
        }

        // Interning returns the JVM's canonical instance, so equal results share one String
        // object.
        return (new String(c)).intern();
    }

    static
    {
        description = unscramble("");
        name = unscramble("");
        // The id is the ordinal of WLSJAXRPCServiceInterceptor in the registry enum, so reordering
        // that enum changes what getInterceptorId returns.
        interceptorId = FastInterceptorClassRegistry.Id.WLSJAXRPCServiceInterceptor.ordinal();
        handler = new WlsJaxrpcHandler();
    }
}
