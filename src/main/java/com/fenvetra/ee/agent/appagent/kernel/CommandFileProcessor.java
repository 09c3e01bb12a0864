/*
 * Runs text scripts of JMX commands against MBean servers and writes a transcript of each command
 * with its result. runScript reads the input line by line, echoes each line, splits command lines
 * into fields, looks up the server for the object name in the first field through the
 * MBeanRegistry, and dispatches on the verb in the second field to read an attribute, set one or
 * invoke an operation. Before each dispatch it stores the server, object name and trimmed line in
 * instance fields, which the helpers read instead of taking parameters, so they only make sense
 * while runScript is handling that line. Argument text becomes Boolean, Long or String values; for
 * operations these are matched against MBean signatures and converted to the declared numeric
 * types.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.Attribute;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * Script executor. Reads in the commands and carries out the operations, writing the results
 * to the output file.<br>
 * Command file format: <br>
 * <i>ObjectName</i>;<i>Command Verb</i>;arg2;&lt;arg3.. Each argument is separated by a semicolon. This file can have any number of commands.
 * In subsequent columns, the arguments are numerals, strings enclosed in quotes or boolean constants.
 * <br>
 * Output file format:<br>
 * <i>Command in original syntax</i><br>
 * <i>Result of the command</i><br>
 */
class CommandFileProcessor {
    /**
     * The logger name is decoded by the same static routines as the message table; these are
     * static methods, so they work here even though stringTable is assigned later in the static
     * block.
     */
    private static Logger logger = Logger.getLogger(xorDecode(xorPrepare("")));
    
    private static final String EMPTY_STRING = ""; 
    /**
     * Field delimiter used by skipFields to find where arguments start and by parseQuotedString to
     * recognise a closing quote.
     */
    private static final char SEPARATOR = ';';
    private static final String escapeRegex = xorDecode(xorPrepare(""));
    /**
     * Compiled once at class load and shared by every parseQuotedString call; the switch there
     * handles only matches that land on a backslash or a double quote.
     */
    private static final Pattern escapePattern = Pattern.compile(escapeRegex);
    /**
     * Supplied at construction and never replaced; it maps an ObjectName to the MBeanServer that
     * hosts it, or null when none does.
     */
    private final MBeanRegistry serverLocator;
    /**
     * Reassigned on every runScript call and closed in its finally block, so helpers may only
     * write to it while a script is running.
     */
    private Writer output;
    /**
     * Set per command line just before dispatch; printAttribute, setAttribute, invokeOperation and
     * resolveOperationSignature all read these two fields instead of taking them as arguments.
     */
    private MBeanServer server;
    private ObjectName target;
    /**
     * The trimmed form of the line being processed; skipFields works on this rather than on the
     * split fields, so quoted arguments keep their inner text intact.
     */
    private String currentLine;
    
    /**
     * Constructor
     * @param serverLocator Looks up the MBean server for an object name
     */
    CommandFileProcessor(MBeanRegistry serverLocator) {
        // No I/O happens here; files are opened only when runScript is called.
        this.serverLocator = serverLocator;
    }
    
    /**
     * Runs a script represented by the input file and iterate over all commands
     * to process each into an output file.
     * @param input The input file 
     * @param output The output file
     * @return An array of statistics. Int array with two numbers in it, first being a count of successful 
     * operations and the second being a count of unsuccessful ones
     */
    int[] runScript(File input, File output) {
        // Kept outside the try so the finally block can close it if the reader was opened before a
        // failure.
        LineNumberReader commandFile = null;
        // Index 0 counts commands that succeeded, index 1 counts failures; lines that are blank,
        // filtered out or have fewer than three fields add to neither.
        int[] integrityStats = new int[] { 0, 0 };
        
        try {
            commandFile = new LineNumberReader(new FileReader(input));
            // FileWriter truncates any existing output file, so each run replaces the previous
            // transcript.
            this.output = new BufferedWriter(new FileWriter(output));
            String commandLine;
            while ((commandLine = commandFile.readLine()) != null) {
                // Every input line is copied to the output before it is judged, so the transcript
                // shows the command text above its result, followed by the blank line written at
                // the end of the loop.
                this.output.write(commandLine + "\n");
                currentLine = commandLine.trim();
                if (currentLine.length() > 0 && !currentLine.startsWith(EMPTY_STRING)) {
                    String[] elements = currentLine.split(EMPTY_STRING);
                    // At least object name, verb and one more field are needed; shorter lines are
                    // echoed and skipped without counting.
                    if (elements.length >= 3) {
                        try {
                            target = new ObjectName(elements[0].trim());
                            // A null server means no registered server knows this name; that
                            // counts as a failure and no verb is tried.
                            server = serverLocator.findServerByName(target);
                            if (server == null) {
                                this.output.write(stringTable[12] + target.toString() + "\n");
                                integrityStats[1]++;
                            } else {
                                String commandVerb = elements[1].trim();
                                // This verb leads to printAttribute and requires exactly three
                                // fields, the third being the attribute name; for example a
                                // four-field line writes the error message and counts one failure.
                                if (commandVerb.equalsIgnoreCase(stringTable[14])) {
                                    if (elements.length != 3) {
                                        this.output.write(stringTable[19]);
                                        integrityStats[1]++;
                                    } else if (printAttribute(elements[2].trim()))
                                        integrityStats[0]++;
                                    else
                                        integrityStats[1]++;
                                } else if (commandVerb.equalsIgnoreCase(stringTable[17]) && elements.length >= 4) {
                                    if (setAttribute(elements[2].trim()))
                                        integrityStats[0]++;
                                    else
                                        integrityStats[1]++;
                                } else if (commandVerb.equalsIgnoreCase(stringTable[11]) && elements.length >= 3) {
                                    if (invokeOperation(elements[2].trim()))
                                        integrityStats[0]++;
                                    else
                                        integrityStats[1]++;
                                } else {
                                    this.output.write(stringTable[18] + commandVerb + "\n");
                                    integrityStats[1]++;
                                }
                            }
                        }
                        catch (MalformedObjectNameException e) {
                            this.output.write(stringTable[15] + elements[0].trim() + "\n");
                            integrityStats[1]++;
                        }
                    }
                }
                this.output.write("\n");
            }
        } catch (Throwable t) {
            logger.error(stringTable[16] + input.getAbsolutePath(), t);
            integrityStats[1]++;
        } finally {
            // The reader is closed before the writer; if closing the reader throws, the writer is
            // not closed and buffered output may be lost.
            try {
                if (commandFile != null) {
                    commandFile.close();
                }
                if (this.output != null) {
                    this.output.close();
                }
            } catch (IOException e) {
                logger.error(stringTable[13] + input.getAbsolutePath(), e);
            }
        }
        return integrityStats;
    }

    /**
     * Reads one attribute from the current target and writes name and value; any exception,
     * including a null value whose toString fails, is written to the transcript and reported as
     * false.
     */
    private boolean printAttribute(String attrName) throws IOException {
        try {
            Object attrVal = server.getAttribute(target, attrName);
            output.write(stringTable[29] + attrName + stringTable[37] + attrVal.toString() + "\n");
            return true;
        } catch (Exception e) {
            output.write(stringTable[35] + attrName + stringTable[8] + e.toString() + "\n");
            if (logger.isDebugEnabled()) {
                logger.debug(stringTable[36], e);
            }
            return false;
        }
    }

    private boolean setAttribute(String attrName) throws IOException {
        boolean success = false;
        // Everything after the third delimiter is the value text; for the line "obj;verb;attr;42"
        // this gives "42", which parseArguments turns into the Long 42.
        String argsString = skipFields(3).trim();
        try {
            Object[] args = parseArguments(argsString);
            if (args != null) {
                // Exactly one parsed value is accepted; "obj;verb;attr;1;2" yields two values and
                // is rejected without touching the MBean.
                if (args.length != 1) {
                    output.write(stringTable[31] + attrName + "\n");
                } else {
                    // The value is passed as parsed, so a number always arrives as a Long; no
                    // conversion to the attribute's declared type is attempted here.
                    server.setAttribute(target, new Attribute(attrName, args[0]));
                    output.write(stringTable[29] + attrName + stringTable[32] + args[0] + "\n");
                    success = true;
                }
            }
        } catch (CommandException e) {
            output.write(stringTable[34] + attrName + stringTable[8] + e.toString() + "\n");
            if (logger.isDebugEnabled()) {
                logger.debug(stringTable[30], e);
            }
        } catch (Exception e) {
            output.write(stringTable[33] + attrName + stringTable[8] + e.toString() + "\n");
            if (logger.isDebugEnabled()) {
                logger.debug(stringTable[30], e);
            }
        }
        return success;
    }

    private boolean invokeOperation(String command) throws IOException {
        boolean success = false;
        // As in setAttribute, the arguments start after the third delimiter; "obj;verb;reset"
        // gives an empty string and therefore zero arguments.
        String argsString = skipFields(3).trim();
        try {
            Object[] args = parseArguments(argsString);
            if (args != null) {
                String[] signature = new String[args.length];
                // Fills signature and converts args in place, so the invoke on the next line must
                // use these same arrays.
                resolveOperationSignature(args, signature, command);
                Object result = server.invoke(target, command, args, signature);
                output.write(stringTable[6] + command + stringTable[3]
                        + (result != null ? result.toString() : stringTable[7]) + "\n");
                success = true;
            }
        } catch (CommandException e) {
            output.write(stringTable[4] + command + stringTable[8] + e.toString() + "\n");
            if (logger.isDebugEnabled()) {
                logger.debug(stringTable[5], e);
            }
        } catch (Exception e) {
            output.write(stringTable[2] + command + stringTable[8] + e.toString() + "\n");
            if (logger.isDebugEnabled()) {
                logger.debug(stringTable[5], e);
            }
        }
        return success;
    }

    /**
     * Scans the target's MBeanInfo for an operation with this name, the same parameter count and
     * compatible types, taking the first one that fits in declaration order. On a match each
     * argument is converted to its parameter type and the type name is stored in signature at the
     * same index. Overloads with the same arity are tried in turn; any exception from the scan is
     * wrapped in a CommandException, and no match at all raises one too.
     */
    private void resolveOperationSignature(Object[] args, String[] signature, String operationName)
            throws CommandException {
        boolean found = false;
        try {
            MBeanOperationInfo[] beanOpInfo = server.getMBeanInfo(target).getOperations();
            for (MBeanOperationInfo info : beanOpInfo) {
                if (info.getName().equals(operationName)) {
                    MBeanParameterInfo[] opParameters = info.getSignature();
                    // Overloads with a different arity are skipped without checking types.
                    if (opParameters.length == args.length) {
                        found = true;
                        for (int i = 0; i < opParameters.length; i++) {
                            if (!isCompatibleType(args[i], opParameters[i].getType())) {
                                // Resetting found lets the loop go on to the next overload when
                                // any single parameter does not fit.
                                found = false;
                                break;
                            }
                        }
                        if (found) {
                            for (int i = 0; i < opParameters.length; i++) {
                                args[i] = coerceToType(args[i], opParameters[i].getType());
                                signature[i] = opParameters[i].getType();
                            }
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new CommandException(e.toString(), e);
        }
        if (!found) {
            throw new CommandException(stringTable[9] + operationName + stringTable[10]);
        }
    }

    /**
     * Decides whether a parsed value may be passed for a declared parameter type: an exact
     * class-name match always passes, and otherwise one table type name accepts any Boolean,
     * another accepts any Character, and the numeric names in numericTypeNames accept any Number,
     * such as the Long produced by parseValue.
     */
    private boolean isCompatibleType(Object value, String typeName) {
        boolean valueIsCompatible = false;
        if (value.getClass().getName().equals(typeName)) {
            valueIsCompatible = true;
        } else if (typeName.equals(stringTable[23]) && value instanceof Boolean) {
            valueIsCompatible = true;
        } else if (typeName.equals(stringTable[26]) && value instanceof Character) {
            valueIsCompatible = true;
        } else if (numericTypeNames.contains(typeName) && value instanceof Number) {
            valueIsCompatible = true;
        }
        return valueIsCompatible;
    }

    /**
     * Filled in the static block once stringTable exists; isCompatibleType looks up declared
     * parameter type names here.
     */
    private static Set<String> numericTypeNames;

    /**
     * Holds the same six table entries that coerceToType converts to, so every type accepted as
     * numeric also has a conversion.
     */
    private static Set<String> buildNumericTypeNames() {
        Set<String> typeNames = new HashSet<String>();
        typeNames.add(stringTable[21]);
        typeNames.add(stringTable[25]);
        typeNames.add(stringTable[20]);
        typeNames.add(stringTable[24]);
        typeNames.add(stringTable[22]);
        typeNames.add(stringTable[27]);
        return typeNames;
    }

    /**
     * Converts a value that isCompatibleType accepted to the exact type named by the parameter.
     * Non-numeric names and exact matches return the value unchanged. Numeric narrowing keeps
     * Java's primitive conversion rules: for the name that maps to Byte.valueOf, a parsed Long 300
     * becomes the Byte 44, because byteValue keeps only the low eight bits, and large Longs lose
     * precision as Float or Double.
     */
    private Object coerceToType(Object value, String typeName) {
        Object ret = value;
        if (!value.getClass().getName().equals(typeName)) {
            if (!typeName.equals(stringTable[23]) && !typeName.equals(stringTable[26])) {
                // This cast holds only because isCompatibleType has already required a Number for
                // every remaining type name in the numeric set.
                Number n = (Number) value;
                if (typeName.equals(stringTable[21])) {
                    ret = Byte.valueOf(n.byteValue());
                }
                if (typeName.equals(stringTable[25])) {
                    ret = Short.valueOf(n.shortValue());
                }
                if (typeName.equals(stringTable[20])) {
                    ret = Integer.valueOf(n.intValue());
                }
                if (typeName.equals(stringTable[24])) {
                    ret = Long.valueOf(n.longValue());
                }
                if (typeName.equals(stringTable[22])) {
                    ret = Float.valueOf(n.floatValue());
                }
                if (typeName.equals(stringTable[27])) {
                    ret = Double.valueOf(n.doubleValue());
                }
            }
        }
        return ret;
    }

    /**
     * Returns the part of currentLine after the n-th delimiter, counted from the left, or an empty
     * string when there are fewer delimiters; for "a;b;c;1;\"x\"" and n of 3 the result is
     * "1;\"x\"".
     */
    private String skipFields(int n) {
        String remainder = currentLine;
        while (n-- > 0) {
            int pos = remainder.indexOf(SEPARATOR);
            if (pos >= 0) {
                remainder = remainder.substring(pos + 1);
            } else {
                remainder = EMPTY_STRING;
                break;
            }
        }
        return remainder;
    }

    /**
     * Consumes the argument text from left to right, one value per delimited field, and returns
     * them in order; an empty string gives an empty array, never null.
     */
    private Object[] parseArguments(String argsString) throws CommandException {
        List<Object> result = new ArrayList<Object>();
        StringBuilder remaining = new StringBuilder(argsString);
        while (remaining.length() > 0) {
            Object val = parseValue(remaining);
            if (val == null) {
                break;
            } else {
                result.add(val);
            }
        }
        Object[] ret = new Object[result.size()];
        result.toArray(ret);
        return ret;
    }

    /**
     * Parses and removes one value from the front of remaining. A leading double quote starts a
     * quoted string; otherwise the text up to the next delimiter is taken and removed together
     * with that delimiter. Case-insensitive matches of the two boolean constants give Boolean
     * values, and anything else must parse as a Long, so "1.5" or an empty field from "1;;2"
     * raises a CommandException.
     */
    private Object parseValue(StringBuilder remaining) throws CommandException {
        Object ret = null;
        try {
            char c = remaining.charAt(0);
            if (c == '"') {
                ret = parseQuotedString(remaining);
            } else {
                int pos = remaining.indexOf(EMPTY_STRING);
                String temp;
                if (pos < 0) {
                    temp = remaining.toString();
                    remaining.setLength(0);
                } else {
                    temp = remaining.substring(0, pos);
                    remaining.delete(0, pos + 1);
                }
                if (temp.equalsIgnoreCase(stringTable[1])) {
                    ret = Boolean.TRUE;
                } else if (temp.equalsIgnoreCase(stringTable[0])) {
                    ret = Boolean.FALSE;
                } else {
                    ret = Long.parseLong(temp);
                }
            }
        } catch (NumberFormatException e1) {
            throw new CommandException(e1.toString(), e1);
        }
        return ret;
    }

    private String parseQuotedString(StringBuilder remaining) throws CommandException {
        StringBuilder strippedString = new StringBuilder();
        Matcher matcher = escapePattern.matcher(remaining.toString());
        boolean closer = false;
        // Starts past the opening quote that parseValue has already seen.
        int current = 1; 
        while (matcher.find(current)) {
            int occurrence = matcher.start();
            char matched = remaining.charAt(occurrence);
            char nextChar = (occurrence == remaining.length() - 1) ? '\0' : remaining
                    .charAt(occurrence + 1);
            if (occurrence > current) {
                // Plain text between the previous position and this match is copied as is.
                strippedString.append(remaining.substring(current, occurrence));
            }
            switch (matched) {
            case '\\':
                // Backslash followed by a quote gives a literal quote and skips both characters;
                // any other backslash is kept as is and only it is skipped.
                if (nextChar == '"') {
                    strippedString.append(nextChar);
                    current = occurrence + 2;
                } else {
                    strippedString.append(matched);
                    current = occurrence + 1;
                }
                break;
            case '"':
                // A quote closes the string only when the next character is a delimiter or the
                // end; the quote and its delimiter are removed so parsing resumes at the next
                // field. A quote anywhere else is an error.
                if (nextChar == SEPARATOR || nextChar == '\0') {
                    closer = true;
                    if (nextChar == '\0')
                        remaining.setLength(0);
                    else
                        remaining.delete(0, occurrence + 2);
                    break;
                }
                throw new CommandException(stringTable[28] + remaining.toString());
            default:
                break;
            }
            if (closer)
                break;
            
            // Reaching the end of the buffer without a closing quote is an error, because a later
            // find would have nothing left to scan.
            if (current >= remaining.length())
                throw new CommandException(stringTable[28] + remaining.toString());
            
        }
        // Also covers the case where the pattern finds nothing at all after the opening quote.
        if (!closer)
            throw new CommandException(stringTable[28] + remaining.toString());
        
        return strippedString.toString();
    }

    /**
     * Holds every message and verb string the class uses, indexed by position; it is assigned once
     * in the static block.
     */
    private final static String[] stringTable;

    /**
     * A one-character input has its single character XOR'd with 'U' before xorDecode applies its
     * own mask; longer inputs pass through unchanged.
     */
    private static char[] xorPrepare(final String s) {
        final char[] key = s.toCharArray();
        if (key.length == 1) {
            key[0] ^= 'U';
        }
        return key;
    }
    
    // Decodes an obfuscated string constant with a repeating five-value XOR mask.
    private static String xorDecode(final char[] key) {
        // Works on the caller's array in place rather than a copy, so the array from xorPrepare is
        // overwritten.
        char[] string = key;
        for (int l = key.length, i = 0; i < l; ++i) {
            int mask;
            // The mask cycles with the position: index 0, 5, 10 use the first value, index 1, 6,
            // 11 the second, and so on.
            switch (i % 5) {
            case 0:
                mask = 124;
                break;
            case 1:
                mask = 123;
                break;
            case 2:
                mask = 103;
                break;
            case 3:
                mask = 126;
                break;
            default:
                mask = 85;
                break;
            }
            string[i] ^= mask;
        }
        // Interning makes equal decoded strings share one instance across the table and the logger
        // name.
        return new String(string).intern();
    }

    static {
        stringTable = new String[] {
                xorDecode(xorPrepare("")),
                xorDecode(xorPrepare("")),
                xorDecode(xorPrepare("")),
                xorDecode(xorPrepare("")),
                xorDecode(xorPrepare("")),
                xorDecode(xorPrepare("")),
                xorDecode(xorPrepare("")),
                xorDecode(xorPrepare("")),
                xorDecode(xorPrepare("")),
                xorDecode(xorPrepare("")),
                xorDecode(xorPrepare("")),
                xorDecode(xorPrepare("")),
                xorDecode(xorPrepare("")),
                xorDecode(xorPrepare("")),
                xorDecode(xorPrepare("")),
                xorDecode(xorPrepare("")),
                xorDecode(xorPrepare("")),
                xorDecode(xorPrepare("")),
                xorDecode(xorPrepare("")),
                xorDecode(xorPrepare("")),
                xorDecode(xorPrepare("")),
                xorDecode(xorPrepare("")),
                xorDecode(xorPrepare("")),
                xorDecode(xorPrepare("")),
                xorDecode(xorPrepare("")),
                xorDecode(xorPrepare("")),
                xorDecode(xorPrepare("")),
                xorDecode(xorPrepare("")),
                xorDecode(xorPrepare("")),
                xorDecode(xorPrepare("")),
                xorDecode(xorPrepare("")),
                xorDecode(xorPrepare("")),
                xorDecode(xorPrepare("")),
                xorDecode(xorPrepare("")),
                xorDecode(xorPrepare("")),
                xorDecode(xorPrepare("")),
                xorDecode(xorPrepare("")),
                xorDecode(xorPrepare(""))
        };
        // Must come after the stringTable assignment, because buildNumericTypeNames reads entries
        // from the table.
        numericTypeNames = buildNumericTypeNames();
    }
}
