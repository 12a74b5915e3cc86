/*
 * Table-driven check that JdbcUrl.fromUrl parses each supported URL form and that
 * getConnectionUrl(ssl, domainMatch) renders it again. It also lists URLs that fromUrl must refuse
 * with InvalidObjectException.
 */
package com.amazonaws.glue.jdbc.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.InvalidObjectException;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

class JdbcUrlTest {

    /**
     * Columns are input URL, ssl, domainMatch and expected URL. PostgreSQL drops the trailing
     * slash. SQL Server turns databaseName or a path database into database={...}, braces every
     * property value, keeps instanceName in place, and adds hostNameInCertificate in the rows
     * where both flags are true. Oracle with ssl becomes a DESCRIPTION with PROTOCOL=TCPS, turning
     * the ":ORCL" form into SERVICE_NAME and adding the certificate DN only when domainMatch is
     * also true. A MongoDB URL without a database gains a trailing "/".
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "jdbc:mysql://db.example.com:3306/sales|false|false|jdbc:mysql://db.example.com:3306/sales",
        "jdbc:postgresql://db.example.com:5432/sales/|true|true|jdbc:postgresql://db.example.com:5432/sales",
        "jdbc:sqlserver://db.example.com:1433;databaseName=sales|false|false|jdbc:sqlserver://db.example.com:1433;database={sales}",
        "jdbc:sqlserver://db.example.com:1433;database=sales|true|true|jdbc:sqlserver://db.example.com:1433;database={sales};hostNameInCertificate=db.example.com",
        "jdbc:sqlserver://db.example.com:1433/sales|false|false|jdbc:sqlserver://db.example.com:1433;database={sales}",
        "jdbc:sqlserver://db.example.com;instanceName=inst:1433;database=sales|false|false|jdbc:sqlserver://db.example.com;instanceName={inst}:1433;database={sales}",
        "jdbc:sqlserver://db.example.com:1433;database=sales;applicationName=crawler|false|false|jdbc:sqlserver://db.example.com:1433;database={sales};applicationName={crawler}",
        "jdbc:sqlserver://db.example.com;instanceName=inst:1433;database=sales;applicationName=crawler|true|true|"
            + "jdbc:sqlserver://db.example.com;instanceName={inst}:1433;database={sales};applicationName={crawler};hostNameInCertificate=db.example.com",
        "jdbc:oracle:thin://@db.example.com:1521/ORCL|false|false|jdbc:oracle:thin://@db.example.com:1521/ORCL",
        "jdbc:oracle:thin:@//db.example.com:1521:ORCL|true|false|jdbc:oracle:thin:@(DESCRIPTION=(ADDRESS=(PROTOCOL=TCPS)(HOST=db.example.com)(PORT=1521))(CONNECT_DATA=(SERVICE_NAME=ORCL)))",
        "jdbc:oracle:thin:@(DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=db.example.com)(PORT=1521))(CONNECT_DATA=(SERVICE_NAME=ORCL)))|true|true|"
            + "jdbc:oracle:thin:@(DESCRIPTION=(ADDRESS=(PROTOCOL=TCPS)(HOST=db.example.com)(PORT=1521))(CONNECT_DATA=(SERVICE_NAME=ORCL))(SECURITY = (SSL_SERVER_CERT_DN = \"CN=db.example.com\")))",
        "jdbc:snowflake://acct.snowflakecomputing.com/?user=crawler&db=SALES&role=READER&warehouse=WH|false|false|jdbc:snowflake://acct.snowflakecomputing.com/?user=crawler&db=SALES&role=READER&warehouse=WH",
        "jdbc:snowflake://acct.snowflakecomputing.com/?user=crawler&db=SALES&role=READER|false|false|jdbc:snowflake://acct.snowflakecomputing.com/?user=crawler&db=SALES&role=READER",
        "mongodb://db.example.com:27017/sales|false|false|mongodb://db.example.com:27017/sales",
        "mongodb://db.example.com:27017|false|false|mongodb://db.example.com:27017/",
        "mongodb+srv://cluster0.example.net/sales|false|false|mongodb+srv://cluster0.example.net/sales",
    })
    void formatsEachUrlFormItParses(String url, boolean ssl, boolean domainMatch, String expected) throws Exception {
        assertEquals(expected, JdbcUrl.fromUrl(url).getConnectionUrl(ssl, domainMatch));
    }

    @ParameterizedTest
    @ValueSource(strings = {"jdbc:sqlserver:/db.example.com", "jdbc:oracle:thin:db.example.com", "mongodb://db.example.com/sales"})
    void refusesAnUnsupportedUrl(String url) {
        // The refused forms are a SQL Server URL with a single slash, an Oracle thin URL without
        // "@", and a MongoDB URL without a port.
        assertThrows(InvalidObjectException.class, () -> JdbcUrl.fromUrl(url));
    }
}
