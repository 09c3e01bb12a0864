/*
 * Parses a JDBC-style connection URL into a database kind, host, port and database name, reading
 * it token by token through the SQLTokenizer base. parse drives everything: it checks the scheme,
 * lets detectDbType classify the driver token, then follows one branch per DBType that calls
 * parseHost, parseDatabase or, for a parenthesised descriptor, parseAddresses and appendValue.
 * These steps share one tokenizer position, so each expects the previous step to leave the current
 * token where it needs it. Results land in the host, port and database fields read by the getters.
 * Keyword and marker text is built once at class load by xorDecode.
 */
package com.fenvetra.ee.util.sql;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.util.sql.JDBCURLTokenizer.DBType;

public class JdbcUrlParser extends SQLTokenizer
{
  /**
   * Members of this set become one-character tokens in nextToken and are never host characters.
   */
  public static final char[] emptyToken = new char[]{};
  /**
   * nextToken returns a match of this as a single token of length 2, and isHostChar rejects it.
   */
  public static final char[] doubleSlash = xorDecode(toXorChars("")).toCharArray();
  public static final char[] urlScheme = xorDecode(toXorChars("")).toCharArray();
  public static final char[] jdbcScheme = xorDecode(toXorChars("")).toCharArray();
  private static char[] prefixScheme = xorDecode(toXorChars("")).toCharArray();
  private static char[] serverListKeyword = xorDecode(toXorChars("")).toCharArray();
  private static char[] portKeyword = xorDecode(toXorChars("")).toCharArray();
  private static char[] hostKeyword = xorDecode(toXorChars("")).toCharArray();
  private static char[] hostKeywordAlt = xorDecode(toXorChars("")).toCharArray();
  private static char[] oracleMarker = xorDecode(toXorChars("")).toCharArray();
  private static char[] odbcPrefix = xorDecode(toXorChars("")).toCharArray();
  private static char[] sybaseLongMarker = xorDecode(toXorChars("")).toCharArray();
  private static char[] sybaseMarker = xorDecode(toXorChars("")).toCharArray();
  private static char[] sqlServerMarker = xorDecode(toXorChars("")).toCharArray();
  private static char[] odbcBridgeMarker = xorDecode(toXorChars("")).toCharArray();
  private static char[] mysqlMarker = xorDecode(toXorChars("")).toCharArray();
  private static char[] postgresMarker = xorDecode(toXorChars("")).toCharArray();
  private static char[] db2Marker = xorDecode(toXorChars("")).toCharArray();
  private static char[] openBracket = "".toCharArray();
  private static char[] closeBracket = "".toCharArray();
  /**
   * Each DBType branch of parse applies its own default when the URL gives no digits after the
   * host.
   */
  private static int mysqlDefaultPort = 3306;

  private static int oracleDefaultPort = 1521;

  private static int postgresDefaultPort = 5432;

  private static int sqlServerDefaultPort = 1433;

  private static int sybaseDefaultPort = 7100;

  private static int db2DefaultPort = 1527;

  /**
   * Null until parse reaches detectDbType; a value of OTHER makes parse return false.
   */
  private DBType dbType;

  public JdbcUrlParser(String url)
  {
    super(url);
  }

  /**
   * Host, port and database stay null, 0 and null until parse sets them; a parse that returns
   * false can still leave earlier fields filled.
   */
  private String host = null;

  private int port = 0;

  private String database = null;

  /**
   * Assigned in the static block further down, because it reads strings, which is initialised
   * after the fields above in textual order.
   */
  private static char[] databaseKeyword;

  /**
   * A host character is anything that is not a digit, the start of doubleSlash, whitespace or an
   * emptyToken member, so letters and most punctuation qualify.
   */
  public boolean isHostChar()
  {
    if (isDigit()) {
      return false;
    }
    if (matches(doubleSlash)) {
      return false;
    }
    if (isOneOf(whitespaceChars)) {
      return false;
    }
    if (isOneOf(emptyToken)) {
      return false;
    }

    return true;
  }

  @Override
  public boolean nextToken()
  {
    boolean strict = strictMode;
    // The previous token is skipped first, so each call walks forward; clearing tokenLength means
    // a false return leaves an empty token.
    this.position += tokenLength;
    tokenLength = 0;
    if (this.position >= textLength) return false;

    while (isOneOf(whitespaceChars)) {
      this.position += 1;
      if (this.position >= textLength) return false;
    }

    if (matches(doubleSlash)) {
      tokenLength = 2;
      return true;
    }

    if (isOneOf(emptyToken)) {
      tokenLength = 1;
      return true;
    }

    int pos;
    // A quoted token runs from the opening quote through the closing one, hence the +1; position
    // is rewound so the token starts at the quote.
    if (isQuote()) {
      pos = this.position;
      this.position += 1;
      while (!isQuote()) {
        this.position += 1;
        if (strict) break;
      }

      tokenLength = this.position - pos;
      tokenLength += 1;
 
      this.position = pos;
      return true;
    }

    // A run of digits becomes one token, which tokenAsInt later reads as a port.
    if (isDigit()) {
      pos = this.position;
      while (isDigit()) {
        this.position += 1;
        if (strict) break;
      }

      tokenLength = this.position - pos;
 
      this.position = pos;
      return true;
    }

    // The end check inside the loop stops the scan at textLength, so isHostChar is never asked
    // past the text.
    if (isHostChar()) {
      pos = this.position;
      while (isHostChar()) {
        this.position += 1;
        if (this.position < textLength) continue;
        tokenLength = this.position - pos;
 
        this.position = pos;
        return true;
      }
 
      tokenLength = this.position - pos;
 
      this.position = pos;
      return true;
    }


    return true;
  }

  /**
   * Classifies the current token against the markers in this fixed order and returns the first
   * match, falling back to OTHER.
   */
  public DBType detectDbType()
  {
    if (matches(oracleMarker)) {
      return DBType.ORACLE;
    }

    // Checked before sybaseMarker; the extra nextToken calls step over the tokens that follow this
    // marker so parse resumes after them.
    if (matches(sybaseLongMarker)) {
      nextToken();
      nextToken();
      nextToken();
      return DBType.SYBASE;
    }

    if (matches(sybaseMarker)) {
      nextToken();
      nextToken();
      return DBType.SYBASE;
    }

    // odbcPrefix counts as SQLSERVER only when followed by ':' and sqlServerMarker; any other
    // continuation gives OTHER.
    if (matches(odbcPrefix)) {
      if ((nextToken()) && (isChar(':'))) {
        if ((nextToken()) && (matches(sqlServerMarker)))
          return DBType.SQLSERVER;
        return DBType.OTHER;
      }

      return DBType.OTHER;
    }

    if (matches(sqlServerMarker)) {
      return DBType.SQLSERVER;
    }
    if (matches(mysqlMarker)) {
      return DBType.MYSQL;
    }
    if (matches(postgresMarker)) {
      return DBType.POSTGRES;
    }
    if (matches(db2Marker)) {
      return DBType.DB2;
    }
    if (matches(odbcBridgeMarker)) {
      return DBType.ODBC_BRIDGE;
    }
    return DBType.OTHER;
  }

  /**
   * Returns true when the URL fits the layout of its detected DBType; only the branch matching
   * dbType has any effect, since each tests a different value.
   */
  public boolean parse()
  {
    boolean strict = strictMode;

    // Tries jdbcScheme, then prefixScheme, then urlScheme, calling reset between tries so each
    // starts from the beginning of the text.
    if (nextMatches(jdbcScheme)) {
      if (!nextIs(':')) return false;
    }
    else {
      reset();
      if (nextMatches(prefixScheme)) {
        if (!nextIs(':')) return false;
      }
      else {
        reset();
        if (!nextMatches(urlScheme)) return false;
      }

    }

    // After the scheme another nextIs(':') must succeed, and the next token must be host
    // characters; that token is what detectDbType inspects.
    if (!nextIs(':')) return false; if ((!nextToken()) || (!isHostChar())) {
      return false;
    }
    this.dbType = detectDbType();

    if (this.dbType == DBType.OTHER) {
      return false;
    }
    // Requires doubleSlash and a host, then an optional ':' and port, then '/' and a database
    // name.
    if (this.dbType == DBType.MYSQL) {
      if (!nextMatches(doubleSlash)) {
        return false;
      }
      if (!parseHost()) {
        return false;
      }
      if ((isChar(':')) && (!nextToken()))
      {
        return false;
      }

      // No digits after the host means no port was written, so mysqlDefaultPort is used.
      if (isDigit()) {
        setPort(tokenAsInt());
        if (strict) setPort(mysqlDefaultPort);
      }
      else {
        setPort(mysqlDefaultPort);
      }

      // The '/' may be the current token or the next one; a URL that ends before the database name
      // fails.
      if ((!isChar('/')) && 
        (!nextToken())) {
        return false;
      }
      if (!isChar('/')) {
        return false;
      }
      if ((nextToken()) && (isHostChar()))
        parseDatabase();
      else {
        return false;
      }
    }

    // After host and optional port, the database comes either after '/' or after databaseKeyword
    // and '='.
    if (this.dbType == DBType.SQLSERVER) {
      if (!nextMatches(doubleSlash)) {
        return false;
      }
      if (!parseHost()) {
        return false;
      }
      // A URL ending right after ':' or after the port counts as success with whatever has been
      // stored so far.
      if ((isChar(':')) && 
        (!nextToken())) {
        return true;
      }

      if (isDigit())
      {
        setPort(tokenAsInt());
        if (!nextToken()) {
          return true;
        }
      }
      else {
        setPort(sqlServerDefaultPort);
      }

      // In non-strict mode the '/' form ends parsing and the keyword form is not looked for.
      if (isChar('/')) {
        if ((!nextToken()) || (!isHostChar())) {
          return false;
        }
        parseDatabase();
        if (!strict) return true;
      }

      if (!nextMatches(databaseKeyword)) {
        return false;
      }
      if (!nextIs('=')) {
        return false;
      }
      if ((!nextToken()) || (!isHostChar())) {
        return false;
      }
      parseDatabase();
    }

    // Follows the same steps as the SQLSERVER branch but falls back to sybaseDefaultPort.
    if (this.dbType == DBType.SYBASE) {
      if (matches(doubleSlash)); if (!parseHost()) {
        return false;
      }
      if ((isChar(':')) && 
        (!nextToken())) {
        return true;
      }

      if (isDigit())
      {
        setPort(tokenAsInt());
        if (!nextToken()) {
          return true;
        }
      }
      else {
        setPort(sybaseDefaultPort);
      }

      if (isChar('/')) {
        if ((!nextToken()) || (!isHostChar())) {
          return false;
        }
        parseDatabase();
        if (!strict) return true;
      }

      if (!nextMatches(databaseKeyword)) {
        return false;
      }
      if (!nextIs('=')) {
        return false;
      }
      if ((!nextToken()) || (!isHostChar())) {
        return false;
      }
      parseDatabase();
    }

    // Same layout as the MySQL branch, with postgresDefaultPort as fallback and a required
    // database name.
    if (this.dbType == DBType.POSTGRES) {
      if (!nextMatches(doubleSlash)) {
        return false;
      }
      if (!parseHost()) {
        return false;
      }
      if ((isChar(':')) && (!nextToken()))
      {
        return false;
      }

      if (isDigit()) {
        setPort(tokenAsInt());
        if (strict) setPort(postgresDefaultPort);
      }
      else {
        setPort(postgresDefaultPort);
      }

      if ((!isChar('/')) && 
        (!nextToken())) {
        return false;
      }
      if (!isChar('/')) {
        return false;
      }
      if ((!nextToken()) || (!isHostChar())) {
        return false;
      }
      parseDatabase();
    }

    // Unlike MySQL and Postgres, the database part is optional here: each missing piece after the
    // port returns true.
    if (this.dbType == DBType.DB2) {
      if (!nextMatches(doubleSlash)) {
        return false;
      }
      if (!parseHost()) {
        return false;
      }
      if ((isChar(':')) && (!nextToken()))
      {
        return false;
      }

      if (isDigit()) {
        setPort(tokenAsInt());
        if (strict) setPort(db2DefaultPort);
      }
      else {
        setPort(db2DefaultPort);
      }

      if ((!isChar('/')) && 
        (!nextToken())) {
        return true;
      }
      if (!isChar('/')) {
        return true;
      }
      if ((!nextToken()) || (!isHostChar())) {
        return true;
      }
      parseDatabase();
    }

    // After '@' the URL holds either a parenthesised descriptor or host, optional port and a name.
    if (this.dbType == DBType.ORACLE) {
      if (!nextIs('@')) {
        return false;
      }
      // Looks at the character just after the '@' token to choose the descriptor form.
      if (charAt(1) == '(') {
        parseAddresses();
        if (!strict) return true;
      }

      if (!parseHost()) {
        return false;
      }
      if ((isChar(':')) && (!nextToken()))
      {
        return false;
      }

      // A numeric port must be followed by ':' and then the name; without digits oracleDefaultPort
      // is used and the current token must already be the name.
      if (isDigit()) {
        setPort(tokenAsInt());
        if (!nextIs(':')) {
          return false;
        }
        if (!nextToken()) {
          return false;
        }
      }
      else
      {
        setPort(oracleDefaultPort);
      }

      if (!isHostChar()) {
        return false;
      }
      parseDatabase();
    }

    // Only a ':' is required; whatever parseHost collects becomes the host.
    if (this.dbType == DBType.ODBC_BRIDGE) {
      if (!nextIs(':')) {
        return false;
      }
      parseHost();
    }

    return true;
  }

  public DBType getDbType() {
    return this.dbType;
  }

  public void setDbType(DBType dbType) {
    this.dbType = dbType;
  }

  public String getHost() {
    return this.host;
  }

  /**
   * Returns true only after storing a host; it reads from the token after the current one.
   */
  public boolean parseHost()
  {
    boolean strict = strictMode;
    StringBuilder sb = new StringBuilder();

    if (!nextToken()) {
      return false;
    }

    // Appends host-character tokens and separators as they alternate and stops at the first token
    // that is neither, e.g. name, separator, name gives one joined string.
    if (isHostChar()) {
      boolean skip = false;
      while (!skip) {
        if (isHostChar()) {
          sb.append(tokenText());
          if (!nextToken()) {
            return false;
          }
        }
        skip = true;
        if (isHostSeparator(0)) {
          sb.append(tokenText());
          skip = false;
          if (!nextToken()) {
            return false;
          }
        }
      }
      if (!strict) {
        this.host = sb.toString();
        return true;
      }
    }
    // Otherwise reads up to four numbers within the current token, each of the first three
    // followed by a '.' that must lie inside tokenLength, to build a dotted address.
    if (!isDigitAt(0)) {
      return false;
    }
    int pos = 0;
    int idx = 0;
    while (idx < 4) {
      if (!isDigitAt(pos))
        return false;
      sb.append(numberAt(pos));
      if (idx < 3) {
        while (charAt(pos) != '.') {
          pos++;
          if (pos >= tokenLength) {
            return false;
          }
        }
        pos++;
        sb.append('.');
      }
      idx++;
      if (strict) break;
    }
    if (!nextToken()) {
      return false;
    }
    if (strict) return false;
 
    this.host = sb.toString();

    return true;
  }

  public int getPort() {
    return this.port;
  }

  public void setPort(int port) {
    this.port = port;
  }

  public String getDatabase() {
    return this.database;
  }

  /**
   * Joins alternating host-character tokens and separators into database, stopping at the first
   * other token or at the end; it always returns true, even when nothing was collected.
   */
  public boolean parseDatabase()
  {
    boolean strict = strictMode;
    StringBuilder sb = new StringBuilder();
    boolean skip = false;
    while (!skip) {
      if (isHostChar()) {
        sb.append(tokenText());
        if ((!nextToken()) && (!strict)) {
          break;
        }
      }
      skip = true;
      if (isHostSeparator(0)) {
        sb.append(tokenText());
        skip = false;
        if (!nextToken()) {
          break;
        }
      }
    }

    this.database = sb.toString();
    return true;
  }

  // Parses a parenthesised Oracle connect descriptor into host, port and database.
  private void parseAddresses() {
    boolean strict = strictMode;
    boolean foundPort = false;
    StringBuilder sb = new StringBuilder();
    StringBuilder dbName = new StringBuilder();

    // Walks every remaining token and looks only at host-character tokens, which can be keywords.
    while (!atEnd() && (nextToken() || strict)) {
      if (!isHostChar()) {
        continue;
      }
      // Each serverListKeyword value is added to the host list, so several entries give a
      // comma-separated host.
      if (matches(serverListKeyword)) {
        appendValue(sb);
        if (!strict) continue;
      }
      // Only the first portKeyword followed by openBracket and digits sets the port; later ones
      // are ignored.
      if (matches(portKeyword) && !foundPort) {
        if (!nextToken() && !strict) {
          break;
        }
        if (!isOneOf(openBracket)) {
          continue;
        }
        if (!nextToken() && !strict) {
          break;
        }
        if (!isDigit()) {
          continue;
        }
        this.port = tokenAsInt();
        foundPort = true;
        if (!strict) continue;
      }
      // Values after hostKeyword or hostKeywordAlt are collected into the database name.
      if (!matches(hostKeyword) && !matches(hostKeywordAlt)) {
        continue;
      }
      appendValue(dbName);
      if (strict) break;
    }

    // Defaults apply only to what the descriptor lacked: the port falls back to oracleDefaultPort,
    // while host and database keep earlier values when nothing was collected.
    if (!foundPort) {
      this.port = oracleDefaultPort;
    }
    if (sb.length() > 0) {
      this.host = sb.toString();
    }
    if (dbName.length() > 0)
      this.database = dbName.toString();
  }

  /**
   * Adds nothing unless the next token is openBracket; otherwise gathers tokens up to closeBracket
   * or the end of the text.
   */
  private void appendValue(StringBuilder sb)
  {
    boolean strict = strictMode;
    if ((nextToken()) && (isOneOf(openBracket))) {
      StringBuilder value = new StringBuilder();
      while ((nextToken()) && (
        (!isOneOf(closeBracket)) || (strict)))
      {
        value.append(tokenText());
        if (atEnd()) {
          break;
        }
      }
      if (value.length() > 0) {
        // A comma goes in only between values, so appending "b" to "a" gives "a,b" and appending
        // to an empty builder gives "b".
        if (sb.length() > 0) sb.append(',');
        sb.append(value);
      }
    }
  }

  /**
   * Shows dbType, the quoted host, port and the quoted database, with labels taken from strings.
   */
  @Override
  public String toString()
  {
    return strings[14] + this.dbType + strings[15] + this.host + 
      '\'' + strings[13] + this.port + strings[12] + this.database + '\'' + 
      '}';
  }

  /**
   * Parses a fixed set of sample URLs from strings and prints one parse result and one parser's
   * toString.
   */
  public static void main(String[] args)
  {
    boolean strict = strictMode;
    String str = strings[7];
    new JdbcUrlParser(str).parse();
    str = strings[6];
    new JdbcUrlParser(str).parse();
    str = strings[8];
    new JdbcUrlParser(str).parse();
    str = strings[0];
    new JdbcUrlParser(str).parse();
    str = strings[2];
    new JdbcUrlParser(str).parse();
    str = strings[3];
    new JdbcUrlParser(str).parse();
    str = strings[9];
    new JdbcUrlParser(str).parse();
    str = strings[11];
    new JdbcUrlParser(str).parse();
    str = strings[1];
    boolean bool = new JdbcUrlParser(str).parse();
    JdbcUrlParser parser = new JdbcUrlParser(strings[4]);
    parser.parse();
    System.out.println(strings[10] + bool);
    System.out.println(strings[5] + parser);
    if (AFastMethodInterceptor.toggleFlag) strictMode = !strict;
  }

  /**
   * Decoded by xorDecode during class initialisation, before the static block below reads entry
   * 16.
   */
  private static final String[] strings = { xorDecode(toXorChars("")), 
    xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")) };

  static {
    databaseKeyword = new String(strings[16]).toCharArray();
  }

  /**
   * Only single-character strings are changed: their one char is XORed with ')' before xorDecode
   * runs.
   */
  private static char[] toXorChars(String s)
  {
    char[] chars = s.toCharArray();
    if (chars.length == 1) {
      chars[0] ^= ')';
    }
    return chars;
  }

  /**
   * XORs each char in place with a key chosen by index mod 5 from 6, 11, 37, 65, 41, so index 7
   * uses 37; the result is interned.
   */
  private static String xorDecode(char[] chars) {
    int length = chars.length; char[] buffer = chars;
    for (int i = 0; i < length; i++) {
      char[] target = buffer;
      int index = i;
      char c = buffer[index];
      int b = i % 5;
      int xor = (b == 0 ? 6 : b == 1 ? 11 : b == 2 ? 37 : b == 3 ? 65 : 41);
      target[index] = (char)(c ^ xor);
    }
    return new String(buffer).intern();
  }
}
