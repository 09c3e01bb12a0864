/*
 * Provides a handler provider whose createHandler ignores the settings it is given and returns
 * AgentConfigManager's no-op config, and whose getName returns a constant built once in the static
 * initializer.
 */
package com.fenvetra.ee.agent.appagent.services;

class DefaultNameProvider
    implements HandlerProvider
{
    private static final String DEFAULT_NAME;
    
    public CacheKey createHandler(HandlerSettings settings)
    {
        return AgentConfigManager.getNoOpConfig();
    }

    public String getName()
    {
        return DEFAULT_NAME;
    }
    
    static
    {
        // Each character is XORed in place with a key that repeats every five positions, chosen by
        // i % 5; for example, index 7 gives 7 % 5 = 2 and key 62.
        char chars[] = "".toCharArray();
        for (int i = 0, j = chars.length; i < j; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 14;
                    break;
                case 1:
                    key = 28;
                    break;
                case 2:
                    key = 62;
                    break;
                case 3:
                    key = 104;
                    break;
                default:
                    key = 1;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }

        // The result is interned, so every call to getName returns one shared String instance.
        DEFAULT_NAME = (new String(chars)).intern();
    }
    
    private DefaultNameProvider()
    {
    }
    
    /**
     * Delegates to the private no-argument constructor and stores nothing.
     */
    DefaultNameProvider(ServiceFactory factory)
    {
        this();
    }
}
