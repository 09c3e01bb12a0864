/*
 * Keeps sets of class-name strings for JDBC drivers, connections, statements, prepared statements,
 * callable statements and result sets, plus two extra sets for the Oracle statement kinds. load()
 * fills them in two passes. First, each public String constant of this class is sorted into a set
 * by substrings of its field name. Then string-array properties are read from the AgentContext and
 * added. Every constant, pattern, the logger name and the message table pass through xorToChars
 * and xorToString when the class initializes. The getters return the live sets, so callers should
 * read them only after load() has run.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Instances hold no names until load() runs. The constants, patterns and message table are statics
 * shared by all instances and decoded once, when the class is initialized.
 */
public class JdbcDriverClassRegistry {
		
	/**
	 * The logger's category name is decoded the same way as the constants, so it is available
	 * before any other static field is set.
	 */
	private static final Logger logger = Logger.getLogger(xorToString(xorToChars("")));
	
	/**
	 * A constant's field name, not its value, decides which set it joins. Renaming a field can
	 * move its value to another set or out of every set. Its value is decoded once at class
	 * initialization.
	 */
	public final static String MYSQL_DRIVER_CLASS_NAME = xorToString(xorToChars(""));
	public final static String MYSQL_5_0_CONNECTION_CLASS_NAME = xorToString(xorToChars(""));
	public final static String MYSQL_5_0_PREPARED_STATEMENT_1_CLASS_NAME = xorToString(xorToChars(""));
	public final static String MYSQL_5_0_PREPARED_STATEMENT_2_CLASS_NAME = xorToString(xorToChars(""));
	public final static String MYSQL_5_0_STATEMENT_CLASS_NAME = xorToString(xorToChars(""));
	public final static String MYSQL_5_0_CALLABLE_STATEMENT_CLASS_NAME = xorToString(xorToChars(""));
	public final static String MYSQL_RESULTSET_CLASS_NAME = xorToString(xorToChars(""));
	public final static String MYSQL_5_1_CONNECTION_CLASS_NAME = xorToString(xorToChars(""));
	public final static String MYSQL_5_1_STATEMENT_CLASS_NAME = xorToString(xorToChars(""));
	
	public static final String SQLSERVER_DRIVER_CLASS_NAME = xorToString(xorToChars(""));
	public static final String SQLSERVER_CONNECTION_CLASS_NAME = xorToString(xorToChars(""));
	public static final String SQLSERVER_PREPARED_STATEMENT_CLASS_NAME = xorToString(xorToChars(""));
	public static final String SQLSERVER_STATEMENT_CLASS_NAME = xorToString(xorToChars(""));
	public static final String SQLSERVER_CALLABLE_STATEMENT_CLASS_NAME = xorToString(xorToChars(""));
	public static final String SQLSERVER_RESULTSET_CLASS_NAME = xorToString(xorToChars(""));

	public static final String WL_SQLSERVER_CONNECTION_CLASS_NAME = xorToString(xorToChars(""));
	public static final String WL_SQLSERVER_PREPARED_STATEMENT_CLASS_NAME = xorToString(xorToChars(""));
	public static final String WL_SQLSERVER_STATEMENT_CLASS_NAME = xorToString(xorToChars(""));
	public static final String WL_SQLSERVER_CALLABLE_STATEMENT_CLASS_NAME = xorToString(xorToChars(""));
	public static final String WL_SQLSERVER_RESULTSET_CLASS_NAME = xorToString(xorToChars(""));
	
	public final static String TERADATA_CONNECTION_CLASS_NAME = xorToString(xorToChars(""));
	public final static String TERADATA_PREPARED_STATEMENT_CLASS_NAME = xorToString(xorToChars(""));
	public final static String TERADATA_STATEMENT_CLASS_NAME = xorToString(xorToChars(""));
	public static final String TERADATA_CALLABLE_STATEMENT_CLASS_NAME = xorToString(xorToChars(""));
	
	public final static String JTDS_CONNECTION_CLASS_NAME_1 = xorToString(xorToChars(""));
	public final static String JTDS_CONNECTION_CLASS_NAME_2 = xorToString(xorToChars(""));
	public final static String JTDS_STATEMENT_CLASS_NAME = xorToString(xorToChars(""));
	public static final String JTDS_PREPARED_STATEMENT_CLASS_NAME = xorToString(xorToChars(""));
	public final static String JTDS_CALLABLE_STATEMENT_CLASS_NAME = xorToString(xorToChars(""));
	public final static String JTDS_RESULTSET_CLASS_NAME = xorToString(xorToChars(""));
	public final static String JTDS_CACHED_RESULTSET_CLASS_NAME = xorToString(xorToChars(""));
	
	public final static String JSQL_DRIVER_CLASS_NAME = xorToString(xorToChars(""));
	public final static String JSQL_CONNECTION_CLASS_NAME = xorToString(xorToChars(""));
	public final static String JSQL_STATEMENT_CLASS_NAME = xorToString(xorToChars(""));
	public final static String JSQL_STATEMENT_CLASS_NAME_1 = xorToString(xorToChars(""));
	public final static String JSQL_PREPARED_STATEMENT_CLASS_NAME_1 = xorToString(xorToChars(""));
	public final static String JSQL_PREPARED_STATEMENT_CLASS_NAME_2 = xorToString(xorToChars(""));
	public final static String JSQL_PREPARED_STATEMENT_CLASS_NAME_3 = xorToString(xorToChars(""));
	public final static String JSQL_CALLABLE_STATEMENT_CLASS_NAME = xorToString(xorToChars(""));
	public final static String JSQL_CALLABLE_STATEMENT_CLASS_NAME_1 = xorToString(xorToChars(""));
	public final static String JSQL_RESULTSET_CLASS_NAME = xorToString(xorToChars(""));
	
	public final static String JSQL_STATEMENT_UNOBFUSCATED_CLASS_NAME = xorToString(xorToChars(""));
	public final static String JSQL_PREPARED_STATEMENT_UNOBFUSCATED_CLASS_NAME = xorToString(xorToChars(""));
	public final static String JSQL_CALLABLE_STATEMENT_UNOBFUSCATED_CLASS_NAME = xorToString(xorToChars(""));
	public final static String JSQL_RESULTSET_UNOBFUSCATED_CLASS_NAME = xorToString(xorToChars(""));
	
	public static final String IBM_MSSQL_CONNECTION_CLASS_NAME = xorToString(xorToChars(""));
	public static final String IBM_MSSQL_STATEMENT_CLASS_NAME = xorToString(xorToChars(""));
	public static final String IBM_MSSQL_PREPARED_STATEMENT_CLASS_NAME = xorToString(xorToChars(""));
	public static final String IBM_MSSQL_CALLABLE_STATEMENT_CLASS_NAME = xorToString(xorToChars(""));
	
	public final static String MERLIA_DRIVER_CLASS_NAME = xorToString(xorToChars(""));
	public final static String MERLIA_CONNECTION_CLASS_NAME = xorToString(xorToChars(""));
	public final static String MERLIA_PREPARED_STATEMENT_CLASS_NAME = xorToString(xorToChars(""));
	public final static String MERLIA_STATEMENT_CLASS_NAME = xorToString(xorToChars(""));
	public final static String MERLIA_CALLABLE_STATEMENT_CLASS_NAME = xorToString(xorToChars(""));
	public final static String MERLIA_RESULTSET_CLASS_NAME = xorToString(xorToChars(""));
	
	public final static String DB2_DRIVER_CLASS_NAME = xorToString(xorToChars(""));
	public final static String DB2_CONNECTION_CLASS_NAME = xorToString(xorToChars(""));
	public final static String DB2_PREPARED_STATEMENT_CLASS_NAME = xorToString(xorToChars(""));
	public final static String DB2_STATEMENT_CLASS_NAME = xorToString(xorToChars(""));
	public final static String DB2_CALLABLE_STATEMENT_CLASS_NAME = xorToString(xorToChars(""));

	public final static String DATADIRECT_DB2_DRIVER_CLASS_NAME = xorToString(xorToChars(""));
	public final static String DATADIRECT_DB2_CONNECTION_CLASS_NAME = xorToString(xorToChars(""));
	public final static String DATADIRECT_DB2_PREPARED_STATEMENT_CLASS_NAME = xorToString(xorToChars(""));
	public final static String DATADIRECT_DB2_STATEMENT_CLASS_NAME = xorToString(xorToChars(""));
	public final static String DATADIRECT_DB2_CALLABLE_STATEMENT_CLASS_NAME = xorToString(xorToChars(""));
	
	public final static String DATADIRECT_DB2_JEE_CONNECTION_CLASS_NAME = xorToString(xorToChars(""));
	public final static String DATADIRECT_DB2_JEE_PREPARED_STATEMENT_CLASS_NAME = xorToString(xorToChars(""));
	public final static String DATADIRECT_DB2_JEE_STATEMENT_CLASS_NAME = xorToString(xorToChars(""));
	public final static String DATADIRECT_DB2_JEE_CALLABLE_STATEMENT_CLASS_NAME = xorToString(xorToChars(""));
	
	public final static String DB2_TYPE_2_CONNECTION_CLASS_NAME = xorToString(xorToChars(""));
	public final static String DB2_TYPE_2_PREPARED_STATEMENT_CLASS_NAME = xorToString(xorToChars(""));
	public final static String DB2_TYPE_2_STATEMENT_CLASS_NAME = xorToString(xorToChars(""));
	public final static String DB2_TYPE_2_CALLABLE_STATEMENT_CLASS_NAME = xorToString(xorToChars(""));

	public final static String DB2_TYPE_3_CONNECTION_CLASS_NAME = xorToString(xorToChars(""));
	public final static String DB2_TYPE_3A_CONNECTION_CLASS_NAME = xorToString(xorToChars(""));
	public final static String DB2_TYPE_3_CALLABLE_STATEMENT_CLASS_NAME = xorToString(xorToChars(""));
	public final static String DB2_TYPE_3_PREPARED_STATEMENT_CLASS_NAME = xorToString(xorToChars(""));
	public final static String DB2_TYPE_3B_CONNECTION_CLASS_NAME = xorToString(xorToChars(""));
	public final static String DB2_TYPE_3A_PREPARED_STATEMENT_CLASS_NAME = xorToString(xorToChars(""));
	public final static String DB2_TYPE_3_STATEMENT_CLASS_NAME = xorToString(xorToChars(""));
	
	public final static String DB2_10_DOT_5_TYPE_1_DRIVER_NAME = xorToString(xorToChars(""));
	public final static String DB2_10_DOT_5_TYPE_2_DRIVER_NAME = xorToString(xorToChars(""));
	public final static String DB2_10_DOT_5_TYPE_3_DRIVER_NAME = xorToString(xorToChars(""));
	
	public final static String DB2_10_DOT_5_TYPE_1_RESULTSET_CLASS_NAME = xorToString(xorToChars(""));
	public final static String DB2_10_DOT_5_TYPE_2_RESULTSET_CLASS_NAME = xorToString(xorToChars(""));
	public final static String DB2_10_DOT_5_TYPE_3_RESULTSET_CLASS_NAME = xorToString(xorToChars(""));
	
	public final static String AS400_STATEMENT_CLASS_NAME = xorToString(xorToChars(""));
	public final static String AS400_CONNECTION_CLASS_NAME = xorToString(xorToChars(""));
	public final static String AS400_PREPARED_STATEMENT_CLASS_NAME = xorToString(xorToChars(""));
	public final static String AS400_CALLABLE_STATEMENT_CLASS_NAME = xorToString(xorToChars(""));
	public final static String AS400_RESULTSET_CLASS_NAME = xorToString(xorToChars(""));
	
	public final static String ORACLE_CONNECTION_CLASS_NAME_9i = xorToString(xorToChars(""));
	public final static String ORACLE_CONNECTION_CLASS_NAME = xorToString(xorToChars(""));
	public static final String ORACLE_DRIVER_CLASS_NAME = xorToString(xorToChars(""));
	public static final String ORACLE_PREPARED_STATEMENT_CLASS_NAME = xorToString(xorToChars(""));
	public static final String ORACLE_STATEMENT_CLASS_NAME = xorToString(xorToChars(""));
	public static final String ORACLE_CALLABLE_STATEMENT_CLASS_NAME = xorToString(xorToChars(""));
	public static final String ORACLE_PREPARED_STATEMENT_WRAPPER = xorToString(xorToChars(""));
	public static final String ORACLE_RESULTSET_CLASS_NAME = xorToString(xorToChars(""));
	
	public static final String ORACLE_LITE_CONNECTION_CLASS_NAME = xorToString(xorToChars(""));
	public static final String ORACLE_LITE_STATEMENT_CLASS_NAME = xorToString(xorToChars(""));
	public static final String ORACLE_LITE_PREPARED_STATEMENT_CLASS_NAME = xorToString(xorToChars(""));
	public static final String ORACLE_LITE_CALLABLE_STATEMENT_CLASS_NAME = xorToString(xorToChars(""));
	public static final String ORACLE_LITE_RESULTSET_CLASS_NAME = xorToString(xorToChars(""));
	
	public final static String POSTGRES_DRIVER_CLASS_NAME = xorToString(xorToChars(""));
	public final static String POSTGRES_8_CONNECTION_1_CLASS_NAME = xorToString(xorToChars(""));
	public final static String POSTGRES_8_CONNECTION_2_CLASS_NAME = xorToString(xorToChars(""));
	public final static String POSTGRES_8_CONNECTION_3_CLASS_NAME = xorToString(xorToChars(""));
	public final static String POSTGRES_8_STATEMENT_1_CLASS_NAME = xorToString(xorToChars(""));
	public final static String POSTGRES_8_STATEMENT_2_CLASS_NAME = xorToString(xorToChars(""));
	public final static String POSTGRES_8_STATEMENT_3_CLASS_NAME = xorToString(xorToChars(""));
	public final static String POSTGRES_7_STATEMENT_4_CLASS_NAME = xorToString(xorToChars(""));
	public final static String POSTGRES_8_PREPARED_STATEMENT_1_CLASS_NAME = xorToString(xorToChars(""));
	public final static String POSTGRES_8_PREPARED_STATEMENT_2_CLASS_NAME = xorToString(xorToChars(""));
	public final static String POSTGRES_8_PREPARED_STATEMENT_3_CLASS_NAME = xorToString(xorToChars(""));
	public final static String POSTGRES_8_PREPARED_STATEMENT_4_CLASS_NAME = xorToString(xorToChars(""));
	public final static String POSTGRES_8_PREPARED_STATEMENT_5_CLASS_NAME = xorToString(xorToChars(""));
	public final static String POSTGRES_8_CALLABLE_STATEMENT_1_CLASS_NAME = xorToString(xorToChars(""));
	public final static String POSTGRES_8_CALLABLE_STATEMENT_2_CLASS_NAME = xorToString(xorToChars(""));
	public final static String POSTGRES_RESULTSET_CLASS_NAME = xorToString(xorToChars(""));
	
	public final static String SYBASE_DRIVER_CLASS_NAME = xorToString(xorToChars(""));
	public final static String SYBASE_5_5_CONNECTION_CLASS_NAME = xorToString(xorToChars(""));
	public final static String SYBASE_5_5_STATEMENT_CLASS_NAME = xorToString(xorToChars(""));
	public final static String SYBASE_5_5_PREPARED_STATEMENT_CLASS_NAME = xorToString(xorToChars(""));
	public final static String SYBASE_5_5_CALLABLE_STATEMENT_CLASS_NAME = xorToString(xorToChars(""));
	public final static String SYBASE_5_5_RESULTSET_CLASS_NAME = xorToString(xorToChars(""));
	
	public final static String SYBASE_6_0_CONNECTION_CLASS_NAME = xorToString(xorToChars(""));
	public final static String SYBASE_6_0_STATEMENT_CLASS_NAME = xorToString(xorToChars(""));
	public final static String SYBASE_6_0_PREPARED_STATEMENT_CLASS_NAME = xorToString(xorToChars(""));
	public final static String SYBASE_6_0_CALLABLE_STATEMENT_CLASS_NAME = xorToString(xorToChars(""));
	public final static String SYBASE_6_0_RESULTSET_CLASS_NAME = xorToString(xorToChars(""));
	
	public final static String SYBASE_7_0_CONNECTION_CLASS_NAME = xorToString(xorToChars(""));
	public final static String SYBASE_7_0_STATEMENT_CLASS_NAME = xorToString(xorToChars(""));
	public final static String SYBASE_7_0_PREPARED_STATEMENT_CLASS_NAME = xorToString(xorToChars(""));
	public final static String SYBASE_7_0_CALLABLE_STATEMENT_CLASS_NAME = xorToString(xorToChars(""));
	public final static String SYBASE_7_0_RESULTSET_CLASS_NAME = xorToString(xorToChars(""));
	
	public final static String DERBY_EMBED_CONNECTION_CLASS_NAME = xorToString(xorToChars(""));
	public static final String DERBY_EMBED_STATEMENT_CLASS_NAME = xorToString(xorToChars(""));
	public final static String DERBY_EMBED_PREPARED_STATEMENT_CLASS_NAME = xorToString(xorToChars(""));
	public final static String DERBY_EMBED_CALLABLE_STATEMENT_CLASS_NAME = xorToString(xorToChars(""));
	public static final String DERBY_EMBED_RESULTSET_CLASS_NAME = xorToString(xorToChars(""));
	
	public final static String DERBY_CLIENT_CONNECTION_CLASS_NAME = xorToString(xorToChars(""));
	public static final String DERBY_CLIENT_STATEMENT_CLASS_NAME = xorToString(xorToChars(""));
	public final static String DERBY_CLIENT_PREPARED_STATEMENT_CLASS_NAME = xorToString(xorToChars(""));
	public final static String DERBY_CLIENT_CALLABLE_STATEMENT_CLASS_NAME = xorToString(xorToChars(""));
	public static final String DERBY_CLIENT_RESULTSET_CLASS_NAME = xorToString(xorToChars(""));
	
	public final static String POINTBASE_EMBEDDED_CONNECTION_CLASS_NAME_1 = xorToString(xorToChars(""));
	public final static String POINTBASE_EMBEDDED_CONNECTION_CLASS_NAME_2 = xorToString(xorToChars(""));
	public final static String POINTBASE_EMBEDDED_STATEMENT_CLASS_NAME = xorToString(xorToChars(""));
	public final static String POINTBASE_EMBEDDED_PREPARED_STATEMENT_CLASS_NAME_1 = xorToString(xorToChars(""));
	public final static String POINTBASE_EMBEDDED_PREPARED_STATEMENT_CLASS_NAME_2 = xorToString(xorToChars(""));
	public final static String POINTBASE_EMBEDDED_CALLABLE_STATEMENT_CLASS_NAME_1 = xorToString(xorToChars(""));
	public final static String POINTBASE_EMBEDDED_CALLABLE_STATEMENT_CLASS_NAME_2 = xorToString(xorToChars(""));
	
	public static final String MOCK_DB_CONNECTION_CLASS_NAME = xorToString(xorToChars(""));
	public static final String MOCK_DB_PREPARED_STATEMENT_CLASS_NAME = xorToString(xorToChars(""));
	public static final String MOCK_DB_STATEMENT_CLASS_NAME = xorToString(xorToChars(""));

	public final static String TESTAPPSERVER_CONNECTION_CLASS_NAME = xorToString(xorToChars(""));
	public final static String TESTAPPSERVER_STATEMENT_CLASS_NAME = xorToString(xorToChars(""));
	public final static String TESTAPPSERVER_PREPARED_STATEMENT_CLASS_NAME = xorToString(xorToChars(""));
	
	public final static String INFORMIX_DRIVER_CLASS_NAME = xorToString(xorToChars(""));
	public static final String INFORMIX_CONNECTION_CLASS_NAME = xorToString(xorToChars(""));
	public static final String INFORMIX_STATEMENT_CLASS_NAME = xorToString(xorToChars(""));
	public final static String INFORMIX_PREPARED_STATEMENT_CLASS_NAME = xorToString(xorToChars(""));
	public static final String INFORMIX_CALLABLE_STATEMENT_CLASS_NAME = xorToString(xorToChars(""));
	public final static String INFORMIX_RESULTSET_CLASS_NAME = xorToString(xorToChars(""));
	
	public final static String ADVANTAGE_CONNECTION_CLASS_NAME = xorToString(xorToChars(""));
	public final static String ADVANTAGE_STATEMENT_CLASS_NAME = xorToString(xorToChars(""));
	public final static String ADVANTAGE_PREPARED_STATEMENT_CLASS_NAME = xorToString(xorToChars(""));
	public final static String ADVANTAGE_CALLABLE_STATEMENT_CLASS_NAME = xorToString(xorToChars(""));
	public final static String ADVANTAGE_RESULTSET_CLASS_NAME = xorToString(xorToChars(""));
	
	public static final String WEBLOGIC_WRAPPER_CONNECTION_CLASS_NAME = xorToString(xorToChars(""));
	public static final String WEBLOGIC_WRAPPER_STATEMENT_CLASS_NAME = xorToString(xorToChars(""));
	public final static String WEBLOGIC_WRAPPER_PREPARED_STATEMENT_CLASS_NAME = xorToString(xorToChars(""));
	public final static String WEBLOGIC_WRAPPER_PREPARED_STATEMENT_CLASS_NAME_1 = xorToString(xorToChars(""));
	
	public static final String CLARITY_CONNECTION_CLASS_NAME = xorToString(xorToChars(""));
	public static final String CLARITY_STATEMENT_CLASS_NAME = xorToString(xorToChars(""));
	public final static String CLARITY_PREPARED_STATEMENT_CLASS_NAME = xorToString(xorToChars(""));
	public static final String CLARITY_CALLABLE_STATEMENT_CLASS_NAME = xorToString(xorToChars(""));
	public static final String CLARITY_RESULTSET_CLASS_NAME = xorToString(xorToChars(""));

	public static final String H2_CONNECTION_CLASS_NAME = xorToString(xorToChars(""));
	public static final String H2_STATEMENT_CLASS_NAME = xorToString(xorToChars(""));
	public final static String H2_PREPARED_STATEMENT_CLASS_NAME = xorToString(xorToChars(""));
	public static final String H2_CALLABLE_STATEMENT_CLASS_NAME = xorToString(xorToChars(""));
	
	
	/**
	 * These pattern fields are private, so Class.getFields() in loadDriverClassNamesFromFields
	 * never returns them as constants to sort. They are set before load() can run because static
	 * initializers run in textual order.
	 */
	private static final String driverNamePattern = xorToString(xorToChars(""));
	private static final String connectionNamePattern = xorToString(xorToChars(""));
	private static final String statementNamePattern = xorToString(xorToChars(""));
	private static final String pStatmentNamePattern = xorToString(xorToChars(""));
	private static final String cStatementPattern = xorToString(xorToChars(""));
	private static final String rSetPattern = xorToString(xorToChars(""));
	private static final String oracleStatementNamePattern = xorToString(xorToChars(""));
	private static final String oraclePStatmentNamePattern = xorToString(xorToChars(""));

	/**
	 * The eight sets start empty and are filled only by the load methods and the two deprecated
	 * adders. HashSet ignores duplicates, so a name reached by several routes is stored once.
	 */
	private final Set<String> driverClassNames = new HashSet<String>();
	private final Set<String> connectionClassNames = new HashSet<String>();
	private final Set<String> statementClassNames = new HashSet<String>();	
	private final Set<String> preparedStatementClassNames = new HashSet<String>();
	private final Set<String> callableStatementClassNames = new HashSet<String>();
	private final Set<String> resultsetClassNames = new HashSet<String>();
	/**
	 * Initial capacities of 1 and 2 are only sizing hints; both sets grow if more Oracle names
	 * match.
	 */
	private final Set<String> oracleStatementClassNames = new HashSet<String>(1);
	private final Set<String> oraclePreparedStatementClassNames = new HashSet<String>(2);
	
	
	/**
	 * Read only by loadClassNamesFromTxMonitor, which means the AgentContext must be able to
	 * answer property lookups by the time load() is called.
	 */
	private final AgentContext txMonitor;

	/**
	 * Stores the context only; no names are loaded here, so every getter returns an empty set
	 * until load() is called.
	 */
	public JdbcDriverClassRegistry(AgentContext txMonitor) {
		super();
		this.txMonitor = txMonitor;
	}
	
	/**
	 * Constants are loaded before configured names, so the callable pruning in the first pass sees
	 * only constants. The second pass does its own check for configured callable names. Calling
	 * load() again re-adds into the same sets, and duplicates are ignored.
	 */
	public void load(){
		loadDriverClassNamesFromFields();
		loadClassNamesFromTxMonitor();
	}
	
	private void loadDriverClassNamesFromFields() {		
		boolean b = JdbcConnectionExitPoint.debugFlag;
		try {
			// getFields() returns only public fields. Here those are the String constants, so the
			// private patterns, sets and context are never sorted. The array order is unspecified,
			// but the result does not depend on it because sets are filled and pruning runs after
			// the loop.
			Field[] fields = JdbcDriverClassRegistry.class.getFields();

			// each public constant is sorted into one category by the patterns its field name contains
			for (Field f : fields) {					
				String fieldName = f.getName();
				// get(null) works because every public field here is static. The cast needs every
				// public field to be a String. Adding a public field of another type would throw
				// ClassCastException, which ends this pass at the catch below.
				String value = (String) f.get(null);
				// Patterns are tested in a fixed order: driver, connection, result set, callable,
				// prepared, plain statement. The first match wins, so a name that matches two
				// patterns lands only in the earlier set. A name that matches none joins none of
				// the six sets.
				if (fieldName.contains(driverNamePattern)) {
					driverClassNames.add(value);
				} else if (fieldName.contains(connectionNamePattern)) {
					connectionClassNames.add(value);
				} else if (fieldName.contains(rSetPattern))
				{
					resultsetClassNames.add(value);
				} else if (fieldName.contains(cStatementPattern)) {
					callableStatementClassNames.add(value);
				} else if (fieldName.contains(pStatmentNamePattern)) {
					preparedStatementClassNames.add(value);
				} else if (fieldName.contains(statementNamePattern)){
					statementClassNames.add(value);								
				}
				// This check is separate from the chain above. A constant can therefore sit in one
				// of the six main sets and also in one Oracle set. The plain Oracle statement
				// pattern is tested first and wins over the prepared one.
				if (fieldName.contains(oracleStatementNamePattern)) {
					oracleStatementClassNames.add(value);
				} else if (fieldName.contains(oraclePStatmentNamePattern)) {
					oraclePreparedStatementClassNames.add(value);
				}

				if(b) break;
			}
			
			// classes already registered as prepared statements are not kept as callable statements
			Iterator<String> callableIterator = callableStatementClassNames.iterator();
			// Removal goes through the iterator because removing from the set directly while
			// iterating would throw ConcurrentModificationException.
			while (callableIterator.hasNext()) {
				String cName = callableIterator.next();
				if (preparedStatementClassNames.contains(cName)) {
					callableIterator.remove();	
					if(logger.isDebugEnabled()){
						// The message is built only when debug logging is on, so the string
						// concatenation costs nothing otherwise.
						logger.debug(encodedStrings[10] + cName + encodedStrings[11]);
					}							
				}
				if(b) break;
			}				
		} catch (Throwable t) {
			// Catching Throwable keeps a reflection failure from escaping load(). The sets keep
			// whatever was added before the failure, and load() still goes on to read the
			// configured names.
			logger.error(encodedStrings[12], t);
		}			
	}
	
	/**
	 * Each of the four property lookups adds to one set. For example, names from the key at
	 * encodedStrings[6] go only to connectionClassNames. No driver, result-set or Oracle names are
	 * read here. This method is public and can be called on its own, adding to the sets without
	 * clearing them.
	 */
	public void loadClassNamesFromTxMonitor(){		
			boolean b = JdbcConnectionExitPoint.debugFlag;		
			// The for-each loops need a non-null array from getStringArrayProperty; an empty array
			// simply adds nothing.
			String[] connClassNames = txMonitor.getStringArrayProperty(encodedStrings[6]);
			for (String className : connClassNames) {
				logger.info(encodedStrings[2] + className + "");
				connectionClassNames.add(className);
				if(b) break;
			}
			
			final String[] stmtClassNames = txMonitor.getStringArrayProperty(encodedStrings[5]);
			for (String className : stmtClassNames) {
				logger.info(encodedStrings[9] + className + "");
				statementClassNames.add(className);
				if(b) break;
			}
			
			// Prepared names are read before callable names so that the check at the callable loop
			// sees both the constants and these configured prepared names.
			final String[] pstmtClassNames = txMonitor.getStringArrayProperty(encodedStrings[1]);
			for (String className : pstmtClassNames) {
				logger.info(encodedStrings[7] + className + "");
				preparedStatementClassNames.add(className);
				if(b) break;
			}
						
			final String[] callClassNames = txMonitor.getStringArrayProperty(encodedStrings[8]);
			for (String className : callClassNames) {
				// A configured callable name that is already a prepared statement is skipped and
				// only logged at debug level. This matches the pruning done for constants, so no
				// name is in both sets after load().
				if (!preparedStatementClassNames.contains(className)) {
					logger.info(encodedStrings[4] + className + "");
					callableStatementClassNames.add(className);
										
				} else {
					if(logger.isDebugEnabled()){
						logger.debug(encodedStrings[3] + className + encodedStrings[0]);
					}					
				}
				if(b) break;
			}
			
		}

	/**
	 * Returns the internal set itself, not a copy. A caller's additions or removals change the
	 * registry, and HashSet is not synchronized.
	 */
	public Set<String> getConnectionClassNames() {
		return connectionClassNames;
	}

	public Set<String> getStatementClassNames() {
		return statementClassNames;
	}

	public Set<String> getPreparedStatementClassNames() {
		return preparedStatementClassNames;
	}

	/**
	 * Filled only from constants whose names match the Oracle statement pattern; no property adds
	 * to it.
	 */
	public Set<String> getOracleStatementClassNames() {
		return oracleStatementClassNames;
	}
	

	public Set<String> getOraclePreparedStatementClassNames() {
		return oraclePreparedStatementClassNames;
	}

	public Set<String> getCallableStatementClassNames() {
		return callableStatementClassNames;
	}

	/**
	 * Holds only constants whose field names match the driver pattern, since no configured
	 * property adds driver names.
	 */
	public Set<String> getDriverClassNames() {
		return driverClassNames;
	}
	
	
	
	/**
	 * Like the driver set, it holds only matched constants; loadClassNamesFromTxMonitor never adds
	 * result-set names.
	 */
	public Set<String> getResultsetClassNames() {
		return resultsetClassNames;
	}

	
	/**
	 * Adds a PreparedStatement implementation to this registry.
	 * 
	 * @param className A PreparedStatement implementation to add to this registry
	 * @return true if the class name was not registered before
	 */
	@Deprecated
	public boolean addPreparedStatementClassName(String className) {
		// Adds straight to the prepared set without touching the callable set. A name that is
		// already registered as callable stays there, unlike the pruning done in the load methods.
		return preparedStatementClassNames.add(className);
	}
	
	
	/**
	 * Adds a Statement implementation to this registry.
	 * 
	 * @param className A Statement implementation to add to this registry
	 * @return true if the class name was not registered before
	 */
	@Deprecated
	public boolean addStatementClassName(String className) {
		// Returns HashSet.add's result: false when the name is already present, true when it is
		// newly added.
		return statementClassNames.add(className);
	}
	
	static {
		// Builds the message and property-key table. Each of the 13 entries is decoded
		// independently, so the reverse loop order does not affect the result. All 13 indexes, 0
		// through 12, are read by the load methods.
		String[] strings = { 
		"", "", "", "", "", "", "", "", "", "", "", "", "" }; 
		for (int i = strings.length - 1; i >= 0; i--) { 
			strings[i] = xorToString(xorToChars(strings[i]));
		} 
		// The assignment comes before the declaration below, which Java allows for a simple-name
		// assignment in a static block. Any field initializer placed above this block that read
		// encodedStrings would see null, because it runs first.
		encodedStrings = strings;
	}

	
	/**
	 * A blank final assigned once in the static block above; its entries are read only when the
	 * load methods run, after class initialization.
	 */
	private static final String[] encodedStrings;
	
	
	/** 
	* Converts a String into a character array; a single character is XOR-ed with 'w'.
	*/ 
	private static char[] xorToChars(String encoded) { 
		// Strings of any length other than one come back unchanged, as their characters. A
		// one-character string is XOR-ed with 'w' here and then XOR-ed again with the key in
		// xorToString, so it passes through two XORs.
		char[] chars = encoded.toCharArray();
		if (chars.length == 1)
			chars[0] = (char) (encoded.charAt(0) ^ 'w');
		return chars; 
	}
	
	
	/** 
	* XOR-s the characters with a repeating five-character key and returns the interned result.
	*/ 
	private static String xorToString(char[] xored) { 
		// The key cycles by position modulo 5. For example, index 7 gives 7 % 5 = 2, so the key is
		// 'd', and index 9 falls to the default branch, key 'w'. The array passed in is
		// overwritten in place; the two callers pass a fresh array from toCharArray each time.
		for (int i = 0, l = xored.length; i < l; ++i) { 
			char xorByte = xored[i]; 
			int keyByte; 
			switch(i % 5) { 
				case 0: 
					keyByte = 'M'; 
					break; 
				case 1: 
					keyByte = 'w';
					break; 
				case 2:
					keyByte = 'd'; 
					break; 
				case 3:
					keyByte = '\\'; 
					break; 
				default: 
					keyByte = 'w'; 
					break; 
			} 
			// XOR with the same key twice gives back the original character, so running this
			// method over its own output with the same positions restores the input.
			xored[i] = ((char) (xorByte ^ keyByte));
		}
		// intern() makes equal results share one String instance, so two constants with the same
		// value are the same object and can also be compared with ==.
		return new String(xored).intern(); 
	}
}
