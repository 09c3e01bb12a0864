package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.host;

/**
 * The database products the JDBC exit calls recognize, with the vendor name
 * they are reported under.
 */
public enum JDBCProvider {
    ORACLE("Oracle", "oracle.jdbc.driver.PhysicalConnection", "oracle.jdbc.driver.T4CConnection"),
    MYSQL("MySQL", "com.mysql.cj.jdbc.ConnectionImpl", "com.mysql.jdbc.ConnectionImpl"),
    POSTGRES("PostgreSQL", "org.postgresql.jdbc.PgConnection"),
    DB2("DB2"),
    DERBY("Derby"),
    SQL_SERVER("Microsoft SQL Server", "com.microsoft.sqlserver.jdbc.SQLServerConnection"),
    JTDS_SQL_SERVER("Microsoft SQL Server", "net.sourceforge.jtds.jdbc.JtdsConnection"),
    JNET_SQL_SERVER("Microsoft SQL Server", "com.jnetdirect.jsql.JSQLConnection"),
    SYBASE("Sybase"),
    INFORMIX("Informix"),
    POINTBASE("PointBase"),
    ADVANTAGE("Advantage"),
    OTHER("Other");

    private final String vendor;
    private final String[] connectionClassNames;

    JDBCProvider(String vendor, String... connectionClassNames) {
        this.vendor = vendor;
        this.connectionClassNames = connectionClassNames;
    }

    public String getVendor() {
        return this.vendor;
    }

    public String[] getConnectionClassName() {
        return this.connectionClassNames.clone();
    }
}
