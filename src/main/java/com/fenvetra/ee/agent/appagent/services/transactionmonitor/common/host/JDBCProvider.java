package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.host;

/**
 * The database products the JDBC exit calls recognize, with the vendor name
 * they are reported under.
 */
public enum JDBCProvider {
    ORACLE("Oracle"),
    MYSQL("MySQL"),
    POSTGRES("PostgreSQL"),
    DB2("DB2"),
    DERBY("Derby"),
    SQL_SERVER("Microsoft SQL Server"),
    JTDS_SQL_SERVER("Microsoft SQL Server"),
    JNET_SQL_SERVER("Microsoft SQL Server"),
    SYBASE("Sybase"),
    INFORMIX("Informix"),
    POINTBASE("PointBase"),
    ADVANTAGE("Advantage"),
    OTHER("Other");

    private final String vendor;

    JDBCProvider(String vendor) {
        this.vendor = vendor;
    }

    public String getVendor() {
        return this.vendor;
    }
}
