// Stand-in for the Redshift JDBC driver: Redshift speaks PostgreSQL's protocol, so jdbc:redshift://host:port/db
// goes to the database db of the PostgreSQL server that the system property stubs.redshift.server names
// (host:port, localhost:5432 when unset), never to the host in the URL. Properties pass on unchanged, so SSL
// options fail as they do against a server without TLS.
package stubs.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

public class RedshiftDriver extends StandInDriver {

    public RedshiftDriver() {
        super("jdbc:redshift://");
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        String database = part(url, "^jdbc:redshift://[^/]+/([^/?]*)", "jdbc:redshift://host:port/database");
        String server = System.getProperty("stubs.redshift.server", "localhost:5432");
        return new org.postgresql.Driver().connect("jdbc:postgresql://" + server + "/" + database, info);
    }
}
