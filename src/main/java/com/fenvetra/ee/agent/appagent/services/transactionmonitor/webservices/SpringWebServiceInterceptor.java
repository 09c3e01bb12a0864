/*
 * Sets up the entry-point interceptor for Spring web service calls. The static block fixes the
 * name, the description and the registry id once per class load, and it builds one handler that
 * createHandler returns to every instance. The getters only return these static values, so an
 * instance holds no state of its own.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

public class SpringWebServiceInterceptor extends AbstractWebServiceEntryPoint
{

    private static final String name;
    private static final String description;
    private static final int interceptorId;
    /**
     * One handler object is shared by all instances of this interceptor. It is assigned only in
     * the static block.
     */
    private static SpringWebServiceHandler handler;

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
            // The key repeats every five characters by index. For example, character 7 (7 % 5 = 2)
            // is XORed with 118.
            switch(i % 5)
            {
            case 0:
                key = 10;
                break;

            case 1:
                key = 96;
                break;

            case 2:
                key = 118;
                break;

            case 3:
                key = 95;
                break;

            default:
                key = 53;
                break;
            }
            c[i] = (char)(c[i] ^ key);
        }

        // Interning returns the JVM's canonical instance, so equal decoded results share one
        // String object.
        return (new String(c)).intern();
    }

    static
    {
        name = unscramble("");
        description = unscramble("");
        // The id is the ordinal of SpringWSInterceptor in the registry enum, so reordering that
        // enum changes what getInterceptorId returns.
        interceptorId = FastInterceptorClassRegistry.Id.SpringWSInterceptor.ordinal();
        handler = new SpringWebServiceHandler();
    }
}
