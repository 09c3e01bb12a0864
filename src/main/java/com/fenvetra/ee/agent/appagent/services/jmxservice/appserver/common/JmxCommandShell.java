/*
 * Runs an interactive console that reads commands from standard input and runs them against one or
 * more MBeanServers, printing a prompt before each read. run loops over lines, processLine trims
 * each one and hands it to executeCommand, which splits it on spaces. One or two tokens query each
 * server through MBeanCommandRunner.runOnServer with a pattern and an optional attribute. Three
 * tokens invoke a method on a named bean across the whole server set through runOnServers. The
 * output stream and input reader are static, so every shell instance shares them.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Collections;
import java.util.Set;
import java.util.StringTokenizer;

import javax.management.MBeanServer;

@Deprecated
public class JmxCommandShell
{
    private static PrintStream out = System.out;
    /**
     * Static, so all shells read from one buffered System.in; lines buffered by one instance are
     * not seen by another reader.
     */
    private static BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
    private StringBuffer buffer = new StringBuffer();
    private static Logger logger = Logger.getLogger(unpackString(copyChars("")));
    private MBeanServer server;
    private Set<MBeanServer> servers;
    private static final String[] lookupStrings = {unpackString(copyChars("")), unpackString(copyChars("")), unpackString(copyChars("")) };

    public JmxCommandShell(MBeanServer server)
    {
        this.server = server;
        // Wrapping the single server in a set lets executeCommand loop over servers the same way
        // for both constructors; the set-based constructor leaves server null.
        this.servers = Collections.singleton(server);
    }

    public JmxCommandShell(Set<MBeanServer> servers)
    {
        this.servers = servers;
    }

    public void run()
            throws IOException
    {
        onStart();
        printPrompt();
        String line = reader.readLine();
        // Stops when input ends (readLine gives null) or when the trimmed line equals
        // lookupStrings[1], ignoring case; a nonzero JmxAttribute.lookupInt instead ends the loop
        // at the check after the next read.
        while ((null != line) && ((!line.trim().equalsIgnoreCase(lookupStrings[1])) || (JmxAttribute.lookupInt != 0)))
        {
            try
            {
                // Blank lines are skipped but still re-prompted; any Throwable from a command is
                // printed and the loop keeps reading, so one bad command does not end the session.
                if (!line.trim().equals(""))
                    processLine(line);
            }
            catch (Throwable th) {
                th.printStackTrace();
            }
            printPrompt();
            line = reader.readLine();

            if (JmxAttribute.lookupInt != 0)
            {
                break;
            }
        }
    }

    protected void onStart()
    {
    }

    protected void processLine(String input) throws Exception {
        executeCommand(input.trim());
    }

    /**
     * Dispatch by token count: "pat attr" sets both fields, "pat" sets only pattern, "x method
     * bean" discards the first token and invokes method on bean. Four or more tokens match no
     * branch and fall through with pattern and attribute both empty.
     */
    private void executeCommand(String input) throws Exception {
        StringTokenizer tokens = new StringTokenizer(input, " ");
        String pattern = "";
        String attribute = "";
        do
        {
            if (tokens.countTokens() == 1) {
                pattern = tokens.nextToken();

                if (JmxAttribute.lookupInt == 0)
                {
                    break;
                }
            }if (tokens.countTokens() == 2) {
                pattern = tokens.nextToken();
                attribute = tokens.nextToken();

                if (JmxAttribute.lookupInt == 0)
                {
                    break;
                }
            }

            if (tokens.countTokens() != 3)
                break;
            // Only the three-token form prints lookupStrings[0] before invoking.
            System.out.println(lookupStrings[0]);
            tokens.nextToken();
            String methodName = tokens.nextToken();
            String beanName = tokens.nextToken();
            try
            {
                MBeanCommandRunner.runOnServers(this.servers, beanName, methodName);
            } catch (Throwable th) {
                th.printStackTrace();
            }

            // The three-token path returns here, so the per-server pattern query below never runs
            // for it.
            return;
        }
        while (true);

        // Each server is queried in the set's iteration order; a failure on one server throws out
        // of executeCommand and skips the rest.
        for (MBeanServer server : this.servers)
        {
            MBeanCommandRunner.runOnServer(server, pattern, attribute);

            if (JmxAttribute.lookupInt != 0)
            {
                break;
            }
        }
    }

    public void printLine(String line) {
        out.println(line);
    }

    protected void printPrompt() {
        // Uses print rather than println, so input is typed on the same line as the prompt.
        out.print(lookupStrings[2]);
    }

    // Single-character constants carry an extra mask on their only character.
    private static char[] copyChars(String input) {
        char[] chars = input.toCharArray();
        if (chars.length == 1) {
            chars[0] = ((char)(chars[0] ^ 0x62));
        }
        return chars;
    }

    // Reverses the XOR masking applied to string constants.
    private static String unpackString(char[] chars) {
        for (int i = 0; i < chars.length; ++i) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 24;
                    break;
                case 1:
                    key = 32;
                    break;
                case 2:
                    key = 15;
                    break;
                case 3:
                    key = 72;
                    break;
                default:
                    key = 98;
                    break;
            }
            chars[i] = ((char)(chars[i] ^ key));
        }
        return new String(chars).intern();
    }
}
