// Stand-in for a vendor's JDBC driver on H2: a database name is the H2 file database <folder>/<name>, the folder
// being the system property stubs.h2.dir, opened in the vendor's compatibility mode with the caller's user and
// password. Connections, metadata and statements pass through to H2, but for the calls whose answers differ between
// H2 and the vendor: tables are listed with the JDBC type TABLE, and the subclasses give the rest.
package stubs.jdbc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public abstract class H2StandInDriver extends StandInDriver {

    public static final String FOLDER_PROPERTY = "stubs.h2.dir";

    private final String mode;

    protected H2StandInDriver(String prefix, String mode) {
        super(prefix);
        this.mode = mode;
    }

    // The database the URL names; refuses what a server without TLS refuses
    protected abstract String database(String url, Properties info) throws SQLException;

    // A schema that the vendor's server does not show
    protected String hiddenSchema() {
        return "";
    }

    // Readies a database when it is opened
    protected void prepare(Connection h2) throws SQLException {
    }

    protected ResultSet query(Session session, Statement statement, String sql) throws SQLException {
        return statement.executeQuery(sql);
    }

    protected ResultSet catalogs(Session session) throws SQLException {
        return session.main.getMetaData().getCatalogs();
    }

    // The database that a metadata call naming this catalog reads
    protected Connection catalog(Session session, String catalog) throws SQLException {
        return session.main;
    }

    protected static Path folder() throws SQLException {
        String folder = System.getProperty(FOLDER_PROPERTY);
        if (folder == null) {
            throw new SQLException("Set the system property " + FOLDER_PROPERTY + " to the folder of the H2 databases", "08001");
        }
        return Paths.get(folder).toAbsolutePath();
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        return acceptsURL(url) ? new Session(this, info, open(database(url, info), info)).connection : null;
    }

    private Connection open(String database, Properties info) throws SQLException {
        Properties credentials = new Properties();
        credentials.setProperty("user", info.getProperty("user", ""));
        credentials.setProperty("password", info.getProperty("password", ""));
        // H2 makes an empty database when the file is missing, so any database name connects,
        // where a vendor's server refuses one it does not have.
        Connection h2 = new org.h2.Driver().connect("jdbc:h2:" + folder().resolve(database) + ";MODE=" + mode, credentials);
        prepare(h2);
        return h2;
    }

    private interface Handler {
        Object handle(Method method, Object[] args) throws Throwable;
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Handler handler) {
        return (T) Proxy.newProxyInstance(H2StandInDriver.class.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> handler.handle(method, args));
    }

    private static Object invoke(Object target, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    private static String unquote(String name) {
        return name != null && name.length() > 1 && name.startsWith("\"") && name.endsWith("\"")
                ? name.substring(1, name.length() - 1) : name;
    }

    /**
     * One connection as the caller sees it: its own H2 database, and those of other catalogs it reads.
     */
    protected static final class Session {
        private final H2StandInDriver driver;
        private final Properties info;
        final Connection main;
        final Connection connection;
        private final Map<String, Connection> catalogs = new HashMap<>();

        private Session(H2StandInDriver driver, Properties info, Connection main) {
            this.driver = driver;
            this.info = info;
            this.main = main;
            this.connection = proxy(Connection.class, this::onConnection);
        }

        Connection catalogConnection(String name) throws SQLException {
            Connection h2 = catalogs.get(name);
            if (h2 == null) {
                h2 = driver.open(name, info);
                catalogs.put(name, h2);
            }
            return h2;
        }

        private Object onConnection(Method method, Object[] args) throws Throwable {
            switch (method.getName()) {
                case "getMetaData":
                    DatabaseMetaData metaData = main.getMetaData();
                    return proxy(DatabaseMetaData.class, (m, a) -> onMetaData(metaData, m, a));
                case "createStatement":
                    Statement statement = (Statement) invoke(main, method, args);
                    // Only executeQuery on a Statement from createStatement goes through query();
                    // execute, executeUpdate and prepared statements reach H2 unchanged, so a
                    // subclass's rewrite does not apply to them, unlike on the vendor's server.
                    return proxy(Statement.class, (m, a) -> m.getName().equals("executeQuery")
                            ? driver.query(this, statement, (String) a[0]) : invoke(statement, m, a));
                case "close":
                    for (Connection h2 : catalogs.values()) {
                        h2.close();
                    }
                    break;
                default:
                    break;
            }
            return invoke(main, method, args);
        }

        private Object onMetaData(DatabaseMetaData metaData, Method method, Object[] args) throws Throwable {
            switch (method.getName()) {
                case "getConnection":
                    return connection;
                case "getCatalogs":
                    return driver.catalogs(this);
                case "getSchemas":
                    // Without arguments H2 answers unfiltered, so the hidden schema is listed too,
                    // which the vendor's server does not show.
                    return args == null ? invoke(metaData, method, args)
                            : schemas(driver.catalog(this, (String) args[0]), (String) args[1]);
                case "getTables":
                    return tables(driver.catalog(this, (String) args[0]), (String) args[1], (String) args[2], (String[]) args[3]);
                case "getColumns":
                case "getImportedKeys":
                case "getIndexInfo":
                case "getPrimaryKeys":
                    Connection h2 = driver.catalog(this, (String) args[0]);
                    args[0] = null;
                    args[2] = unquote((String) args[2]);
                    return invoke(h2.getMetaData(), method, args);
                default:
                    return invoke(metaData, method, args);
            }
        }

        private ResultSet schemas(Connection h2, String schema) throws SQLException {
            PreparedStatement statement = h2.prepareStatement("SELECT SCHEMA_NAME TABLE_SCHEM, CATALOG_NAME TABLE_CATALOG"
                    + " FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME <> ? AND SCHEMA_NAME LIKE ? ORDER BY 1");
            statement.setString(1, driver.hiddenSchema());
            statement.setString(2, schema == null ? "%" : schema);
            return statement.executeQuery();
        }

        private ResultSet tables(Connection h2, String schema, String table, String[] types) throws SQLException {
            String type = "CASE TABLE_TYPE WHEN 'BASE TABLE' THEN 'TABLE' ELSE TABLE_TYPE END";
            // The result has only the first five of the ten columns JDBC's getTables defines:
            // TYPE_CAT through REF_GENERATION are absent.
            PreparedStatement statement = h2.prepareStatement("SELECT TABLE_CATALOG TABLE_CAT, TABLE_SCHEMA TABLE_SCHEM,"
                    + " TABLE_NAME, " + type + " TABLE_TYPE, REMARKS FROM INFORMATION_SCHEMA.TABLES"
                    + " WHERE TABLE_SCHEMA <> ? AND TABLE_SCHEMA LIKE ? AND TABLE_NAME LIKE ?"
                    + (types == null ? "" : " AND " + type + " IN (" + String.join(",", Collections.nCopies(types.length, "?")) + ")")
                    + " ORDER BY TABLE_TYPE, TABLE_SCHEM, TABLE_NAME");
            statement.setString(1, driver.hiddenSchema());
            statement.setString(2, schema == null ? "%" : schema);
            statement.setString(3, table == null ? "%" : unquote(table));
            for (int i = 0; types != null && i < types.length; i++) {
                statement.setString(4 + i, types[i]);
            }
            return statement.executeQuery();
        }
    }
}
