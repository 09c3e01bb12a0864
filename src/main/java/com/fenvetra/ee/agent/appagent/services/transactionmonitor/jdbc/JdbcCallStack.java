/*
 * Holds a stack of strings together with a separate finished flag, and prints the whole stack to
 * standard output on every push and whenever printStack is called. Instances are built only
 * through the package-private constructor, which delegates to the private one.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import java.util.Stack;

class JdbcCallStack {
    
    private static final String[] strings;
    private Stack<String> stack;
    /**
     * Set only by markFinished and never cleared, so once finished an instance stays finished.
     */
    private boolean finished;

    static {
        strings = (new String[] { decode(""),
                                 decode("") });
    }

    private JdbcCallStack()
    {
        stack = new Stack<String>();
        finished = false;
    }

    public void push(String s)
    {
        stack.push(s);
        // Each push prints the full stack contents, so the printed line grows with depth.
        System.out.println((new StringBuilder()).append(strings[0]).append(stack).toString());
    }

    public void markFinished()
    {
        finished = true;
    }

    public boolean isFinished()
    {
        return finished;
    }

    public boolean isTopOf(String s)
    {
        return !stack.isEmpty() && stack.get(0).equals(s);
    }

    public void printStack()
    {
        System.out.println((new StringBuilder()).append(strings[1]).append(stack).toString());
    }

    public int depth()
    {
        return stack.size();
    }

    JdbcCallStack(JdbcCallStackAccess access)
    {
        this();
    }

    // XORs each character with a repeating five-value key.
    private static String decode(String s)
    {
        // The key position cycles every five characters, so the sixth character uses the same key
        // as the first; interning makes equal results share one String instance.
        char ac[] = s.toCharArray();
        for(int i = 0; i < ac.length; i++)
        {
            char c = ac[i];
            int j;
            switch(i % 5)
            {
            case 0:
                j = 94;
                break;

            case 1:
                j = 7;
                break;

            case 2:
                j = 23;
                break;

            case 3:
                j = 83;
                break;

            default:
                j = 110;
                break;
            }
            ac[i] = (char)(c ^ j);
        }

        return (new String(ac)).intern();
    }
}
