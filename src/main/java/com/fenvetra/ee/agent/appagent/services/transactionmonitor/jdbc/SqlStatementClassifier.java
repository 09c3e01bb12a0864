/*
 * Sorts SQL text into one of the TYPE_CATEGORY constants and rewrites bind markers with their
 * values. In classify, empty text gets the default category; when there are no attributes and
 * DbCamConfigListener is disabled, SqlParameterizer picks the type and the parameterized SQL is
 * returned; otherwise classifyStatement matches keyword groups within the leading characters.
 * countParameters and bindParameters use one scan rule: an unquoted ':' followed by letters or
 * digits, or an unquoted '?', is a parameter, and resolveParameter maps each 1-based position to a
 * value. JdbcConnectionExitPoint.debugFlag is read on each call and changes how several loops run.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.ee.util.sql.SqlParameterizer;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

public class SqlStatementClassifier {

    /** Logger **/
    final static Logger logger = Logger.getLogger(strings(chars("")));

    /**
     * Results of classify and classifyStatement; classifyStatement returns C, E, B, D, H or F, and
     * gives D when no keyword group matches.
     */
    public static final String TYPE_CATEGORY_B = strings(chars(""));
    public static final String TYPE_CATEGORY_C = strings(chars(""));
    public static final String TYPE_CATEGORY_D = strings(chars(""));
    public static final String TYPE_CATEGORY_E = strings(chars(""));
    public static final String TYPE_CATEGORY_F = strings(chars(""));
    public static final String TYPE_CATEGORY_H = strings(chars(""));
    /* For unidentified statements */
    public static final String TYPE_CATEGORY_DEFAULT = strings(chars(""));

    /**
     * Null marker.  Useful for differentiating nulls when all object 
     * arguments are converted to strings.
     */
    public static final Object NULL_MARKER = new Object();
    
    /**
     * Keywords we are interested in for the various SQL statement types.
     */
    private static final String KEYWORDS_GROUP_ONE = strings(chars(""));
    /**
     * Tested in a fixed order by classifyStatement, so an earlier group wins when a statement
     * matches several; groups six through eight all lead to category F.
     */
    private static final String KEYWORDS_GROUP_TWO = strings(chars(""));
    private static final String KEYWORDS_GROUP_THREE = strings(chars(""));
    private static final String KEYWORDS_GROUP_FOUR = strings(chars(""));
    private static final String KEYWORDS_GROUP_FIVE = strings(chars(""));
    private static final String KEYWORDS_GROUP_SIX = strings(chars(""));
    private static final String KEYWORDS_GROUP_SEVEN = strings(chars(""));
    private static final String KEYWORDS_GROUP_EIGHT = strings(chars(""));

    private static final String referenceTypeName = strings(chars(""));

    private static final String NULL_PLACEHOLDER = strings(chars(""));
    
    private static final String MSG_BIND_VALUE_ERROR = strings(chars(""));

    private static final String REFERENCE_VALUE_METHOD = strings(chars(""));

    private static final String SAMPLE_SQL = strings(chars(""));

    private static final String EMPTY_STATEMENT_TEXT = strings(chars(""));
    
    /**
     * Prints the classification result for a sample statement.
     *
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        // Runs classify on the fixed SAMPLE_SQL text and prints only the resulting SQL, not its
        // category.
        String sql = SAMPLE_SQL;
        BindParameter bind = new BindParameter(sql, null, 0);
        ExitPointInfo epInfo = classify(bind);
        System.out.println(epInfo.getSql());
    }

    /**
     * Classifies the statement held by the given bind parameter.
     * 
     * @param bind
     * @return
     */
    public static ExitPointInfo classify(BindParameter bind) {
        // Read once per call, so the whole switch below sees a single value.
        boolean debug = JdbcConnectionExitPoint.debugFlag;

        String bindName = bind.getName();

        // Empty text returns before any parsing, with EMPTY_STATEMENT_TEXT and the default
        // category.
        if ( StringUtils.isEmpty(bindName) ) {
            return new ExitPointInfo(EMPTY_STATEMENT_TEXT, TYPE_CATEGORY_DEFAULT, null); 
        }
        
        // Bypass advanced processing if there are no attributes to interpret.
        if ( bind.getAttributes() == null && DbCamConfigListener.isEnabled() != true ) {
            // The text is parsed once: its statement type picks the category and its parameterized
            // form replaces the raw SQL in the result, which carries no attributes.
            SqlParameterizer parsed = new SqlParameterizer(bindName);
            String classification = null;
            
            // With the debug flag set, every case falls through to the default.
            switch ( parsed.getStatementType() ) {              
                // Example: text that parses as UPDATE ends as category C when debug is off;
                // statement types with no case here go straight to the default.
                case UPDATE:
                    classification = TYPE_CATEGORY_C; 
                    if ( !debug ) break;
                case DELETE:
                    classification = TYPE_CATEGORY_D; 
                    if ( !debug ) break;
                case INSERT:
                    classification = TYPE_CATEGORY_E; 
                    if ( !debug ) break;                
                case QUERY:
                    classification = TYPE_CATEGORY_B; 
                    if ( !debug ) break;                
                case DDL:
                    classification = TYPE_CATEGORY_H; 
                    if ( !debug ) break;                
                case COMMIT:
                    classification = TYPE_CATEGORY_F;
                    if ( !debug ) break;
                default:
                    classification = TYPE_CATEGORY_DEFAULT;
            }
            return new ExitPointInfo(parsed.toParameterizedSql(), classification, null);
        } 
        
        /* Otherwise classify by keyword and keep the attributes. */
        return new ExitPointInfo(bindName, classifyStatement(bindName), bind.getAttributes());
    }
    
    
    /**
     * The first matching group wins, and each test looks only at the leading characters of the
     * statement; text matching no group is reported as category D, not TYPE_CATEGORY_DEFAULT.
     */
    public static String classifyStatement(String statement) {
        
        if ( containsKeyword(statement, KEYWORDS_GROUP_ONE) ) {
            return TYPE_CATEGORY_C;
            
        } else if ( containsKeyword(statement, KEYWORDS_GROUP_TWO) ) {
            return TYPE_CATEGORY_E;

        } else if ( containsKeyword(statement, KEYWORDS_GROUP_THREE) ){
            return TYPE_CATEGORY_B;

        } else if ( containsKeyword(statement, KEYWORDS_GROUP_FOUR) ){
            return TYPE_CATEGORY_D;

        } else if ( containsKeyword(statement, KEYWORDS_GROUP_FIVE) ){
            return TYPE_CATEGORY_H;

        } else if ( containsKeyword(statement, KEYWORDS_GROUP_SIX) ||
                    containsKeyword(statement, KEYWORDS_GROUP_SEVEN) ||
                    containsKeyword(statement, KEYWORDS_GROUP_EIGHT) ) {
            return TYPE_CATEGORY_F;

        } else {
            return TYPE_CATEGORY_D;
        }
    }

    
    /**
     * Returns true if the keyword occurs within the first STRING_LOOKAHEAD
     * characters of the SQL string, ignoring the case of the SQL string.
     */
    private static boolean containsKeyword(String sql, String keyword) {
        // Both strings are converted to char arrays afresh on every keyword test; nothing is
        // cached between tests.
        char[] sql_upper_c = CharArrayUtil.toCharArray(sql);
        int sql_length = sql.length();
        // Limits the search window: a 100-character statement is searched in its first 20
        // characters (STRING_LOOKAHEAD), while a statement of 20 or fewer uses its length minus
        // one, so a 10-character text is searched in its first 9.
        int length_lookahead = (sql_length > STRING_LOOKAHEAD) ? STRING_LOOKAHEAD : (sql_length - 1);
        
        // get the keyword as a char array
        char[] keyword_c = CharArrayUtil.toCharArray(keyword);
        // Searches from offset 0; only whether a match exists matters here, not its position.
        int index = indexOfIgnoreCase(sql_upper_c, 0, length_lookahead, keyword_c, 0, keyword_c.length, 0);

        if ( index > -1 ) {
            return true;
        } else {
            return false;
        }        
    }
    
    /**
     * Counts parameters with the same scan rules as bindParameters, but writes no output. Example:
     * "a = :id and b = ? and c = ':x'" gives 2, because ':x' sits inside quotes.
     */
    public static int countParameters(String source) {
      boolean debug = JdbcConnectionExitPoint.debugFlag;
      char[] src_c = CharArrayUtil.toCharArray(source);
      int src_c_len = src_c.length;
      int parameterCounter = 0;
      // Flips on every single quote, so a doubled quote inside a literal flips it twice and leaves
      // the state as it was.
      boolean isTicClosed = true;
      
      for (int c = 0; c < src_c_len; c++ ) {
        char ch = src_c[c];
          
        if ( ch == SQL_NAMED_PARAMETER_BRACKET && isTicClosed == true ) {

          // do not interpolate tokens after the first, but strip
          // all remaining alpha-numeric characters
          parameterCounter++;
          
          // Skips the name after ':' so its letters and digits are neither counted nor read as
          // further markers; with debug set, only one character is skipped.
          while ( c+1 < src_c_len &&
                 ( Character.isLetter(src_c[c+1]) ||
                   Character.isDigit(src_c[c+1]) ) ) {
            c++;
            if ( debug ) break;
          }

        } else if ( ch == SQL_UNNAMED_PARAMETER && isTicClosed == true ) {
          parameterCounter ++;

        } else if ( ch == SQL_QUOTE ) {
          
              isTicClosed = !isTicClosed;
              
        }
        
        // With debug set the loop stops after the first character, so at most one parameter is
        // counted.
        if ( debug ) break;        
      }
      
      return parameterCounter;
    }
    
    /**
     * Appends source to destination with each unquoted ':name' or '?' replaced by its value, then
     * returns all of destination, including anything it already held. Positions run 1, 2, 3 across
     * both marker kinds in text order.
     */
    static String bindParameters(String source, Object bindValues, StringBuilder destination) {
      boolean debug = JdbcConnectionExitPoint.debugFlag;
      // Trace text is built only when trace is enabled: an array is described element by element,
      // and anything else (or, with debug set, an array as well) goes through toString.
      if (logger.isTraceEnabled()) {
        if (bindValues instanceof Object[]) {
          logger.trace(JDBC_BIND_TRACE + source + PSTMT_BIND_PARAMETER + 
              StringUtils.describeArguments((Object[]) bindValues));
        }
        if (!(bindValues instanceof Object[]) || debug) {
          logger.trace(JDBC_BIND_TRACE + source + PSTMT_BIND_PARAMETER + bindValues.toString());
        }
      }

      char[] src_c = CharArrayUtil.toCharArray(source);
      int src_c_len = src_c.length;
      int parameterCntr = 1;  // PreparedStatement or CallableStatement counting starts at 1.
      boolean isTicClosed = true;

      for (int c = 0; c < src_c_len; c++ ) {
        char ch = src_c[c];
          
        if ( ch == SQL_NAMED_PARAMETER_BRACKET && isTicClosed == true ) {

          // The ':' and its name are left out of the output, so ':id' becomes just the value; with
          // debug set, only one name character is skipped and the ':' is appended after the value.
          destination.append(resolveParameter(bindValues, parameterCntr++));

          // do not interpolate tokens after the first, but strip all remaining
          // alpha-numeric characters
          while ( c+1 < src_c_len &&
                 ( Character.isLetter(src_c[c+1]) ||
                   Character.isDigit(src_c[c+1]) ) ) {
            c++;
            if ( debug ) break;
          }

          if ( debug ) {
            destination.append(ch);
          }

        } else if ( ch == SQL_UNNAMED_PARAMETER && isTicClosed == true ) {

          // The '?' is replaced by its value; with debug set, the '?' is also kept after the
          // value.
          destination.append(resolveParameter(bindValues, parameterCntr++));

          if ( debug ) {
            destination.append(ch);
          }

        } else {
          // Quotes are copied through and toggle the quoted state, so markers inside a literal
          // such as 'a?b' stay as plain text.
          if ( ch == SQL_QUOTE ) {
            isTicClosed = !isTicClosed;
          }
          destination.append(ch);
        }
        
        // With debug set, only the first character of source is processed.
        if ( debug ) break;
      }
      return destination.toString();    
    }

    /*
     * @param anObject Either an array of positional values or a map keyed by position.
     * @param position The 1-based parameter position.
     */
    private static String resolveParameter(Object anObject, int position) {
      // A value that is missing, or a bindValues that is neither an array nor a map, yields an
      // empty string rather than the word null; an array shorter than the number of markers throws
      // ArrayIndexOutOfBoundsException.
      Object columnValue = null;
      // For binding arguments
      if (anObject instanceof Object[]) {
        // Array is 0 indexed; SQL parameters are 1-indexed
        columnValue = ((Object[]) anObject)[position - 1];
      } else if (anObject instanceof Map<?, ?>) {
        // The lookup uses the boxed Integer position, so a map keyed by anything else finds
        // nothing.
        columnValue = ((Map<?, ?>) anObject).get(position);
      }
      
      if (columnValue == null) {
        return "";
      } else {
        // Unwrap values of the reference type via reflection
        if (ReflectionHelper.getObjectClassName(columnValue).equals(referenceTypeName)) {
          // A value whose class name equals referenceTypeName is unwrapped by calling
          // REFERENCE_VALUE_METHOD on it reflectively; if that call fails, the failure is logged
          // at debug level and the value goes on to the checks below.
          try {
            return (String)ReflectionHelper.invokeNoArgMethod(columnValue, REFERENCE_VALUE_METHOD);
          } catch (ReflectionException2 e) {
            if (logger.isDebugEnabled()) {
              logger.debug(MSG_BIND_VALUE_ERROR + columnValue);
            }
          }
        }
        // special case for null values in a statement
        if (columnValue == SqlStatementClassifier.NULL_MARKER) {
          // NULL_MARKER marks an explicit SQL null, so it prints as NULL_PLACEHOLDER, unlike a
          // missing value, which prints as empty.
          return NULL_PLACEHOLDER;
        }
        // else just return a String
        return ("" + columnValue.toString() + "");
      }
    }
    
    /***
     * substitute bind parameters for all bind characters.
     * @param source Source string
     * @param bindValues Parameter values keyed by 1-based position.
     */
    static String bindNamed(String source, Map bindValues) {
      // The raw Map is handed on as Map<Integer, Object> without checking its key types.
      return bindNamedParameters(source, bindValues);
    }

    /***
     * substitute bind parameters for all bind characters.
     */
    private static String bindNamedParameters(String source, Map<Integer, Object> bindValues) {
      // Sized to the source length plus 16 characters of headroom for substituted values; the
      // builder grows if the values are longer.
      int bufferSize = source.toCharArray().length + 16;
      StringBuilder buffer = new StringBuilder(bufferSize);
      // The buffer starts empty, so the returned text is exactly the bound statement.
      bindParameters(source, bindValues, buffer);
      return buffer.toString();      
    }
    
    /**
     * Returns first occurrence, ignoring the case of the source.
     */
    private static int indexOfIgnoreCase(char[] source_upper, int sourceOffset, int sourceCount, 
            char[] target_upper, int targetOffset, int targetCount, int fromIndex) {
      // Returns the index of the first match relative to sourceOffset, or -1 if there is none;
      // each source character is lowercased before it is compared with the target characters as
      // given.
      boolean debug = JdbcConnectionExitPoint.debugFlag;
      // A start past the window matches an empty target at the window end and fails for any other
      // target.
      if (fromIndex >= sourceCount) {
          return (targetCount == 0 ? sourceCount : -1);
      }
      if (fromIndex < 0) {
          fromIndex = 0;
      }
      if (targetCount == 0) {
          return fromIndex;
      }

      char first = target_upper[targetOffset];
      // The last start index at which the whole target still fits: a window of 9 and a target of 6
      // give max 3.
      int max = sourceOffset + (sourceCount - targetCount);

      for (int i = sourceOffset + fromIndex; i <= max; i++) {
          /* Look for first character. */
          if ((Character.toLowerCase(source_upper[i])) != first) {
              while (++i <= max && 
                      source_upper[i] != first && 
                      !debug);
          }

          /* Found first character, now look at the rest */
          if (i <= max) {
              // j walks the source and k walks the target from their second characters; end is the
              // index just past a full match.
              int j = i + 1;
              int end = j + targetCount - 1;
              int k = targetOffset + 1;
              while (j < end
                      && Character.toLowerCase(source_upper[j]) == target_upper[k]) {
                  j++;
                  k++;
                  if (debug) break;
              }
              if (j == end) {
                  /* Found whole string. */
                  return i - sourceOffset;
              }
          }
          // With debug set, only the first candidate start is examined.
          if (debug) break;
      }
      return -1;
    }

    /**
     * Marker characters shared by countParameters and bindParameters.
     */
    private static final char SQL_NAMED_PARAMETER_BRACKET = ':';
    private static final char SQL_QUOTE = '\'';
    private static final char SQL_UNNAMED_PARAMETER = '?'; 

    private static final String JDBC_BIND_TRACE = strings(chars(""));
    
    private static final String PSTMT_BIND_PARAMETER = strings(chars(""));

    /**
     * The window used by containsKeyword, so a keyword further into a statement is not seen.
     */
    private static final int STRING_LOOKAHEAD = 20;

  /**
   * Flips the one character of a one-character string with a fixed XOR; longer or empty input
   * comes back unchanged.
   */
  private static char [] chars(String str) {
    char [] ret = str.toCharArray();
    int l = ret.length;
    if (l == 1) {
        ret[0] = (char) (ret[0] ^ 0x5e);
        return ret;
    }
    return ret;
  }

  /**
   * XORs each character with a key chosen by its index modulo 5 and interns the result; the input
   * array is changed in place.
   */
  private static String strings(char [] cha) {
      int chlen = cha.length;
      for (int i = 0; (i < chlen); i++) {
        cha[i] ^= ((1 * i) % 5 == 0 ? '\u001b' : 
          (i % 5 == 1 ? 'e' : 
            (i % 5 == 2 ? '\u0010' : 
              (i % 5 == 3 ? '+' : 
                '^'))));
      }
      return new String(cha).intern();
    }
}
