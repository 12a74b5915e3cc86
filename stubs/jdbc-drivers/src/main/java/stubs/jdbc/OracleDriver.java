// Stand-in for the Oracle JDBC driver on H2 in Oracle mode: jdbc:oracle:thin://@host:port/service opens the H2 file
// database named by the service (see H2StandInDriver). The listener takes no TCPS. Oracle has no catalogs and no
// INFORMATION_SCHEMA: a catalog given to a metadata call is not read, and H2's INFORMATION_SCHEMA is not shown.
package stubs.jdbc;

import java.sql.SQLException;
import java.util.Properties;

public class OracleDriver extends H2StandInDriver {

    public OracleDriver() {
        super("jdbc:oracle:", "Oracle");
    }

    @Override
    protected String database(String url, Properties info) throws SQLException {
        if (url.replace(" ", "").toUpperCase().contains("PROTOCOL=TCPS")) {
            throw new SQLException("IO Error: the listener does not take TCPS connections", "08006");
        }
        return part(url, "^jdbc:oracle:thin:(?://@|@//)[^/]+:\\d+/([^/]+)$", "jdbc:oracle:thin://@host:port/service");
    }

    @Override
    protected String hiddenSchema() {
        return "INFORMATION_SCHEMA";
    }
}
