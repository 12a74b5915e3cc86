// Stand-in for the SQL Server JDBC driver on H2 in MSSQLServer mode: jdbc:sqlserver://host:port;database={db}
// opens the H2 file database db (see H2StandInDriver), master when no database is named. The server takes no
// encryption. As on SQL Server, one connection reads every database: they are its catalogs, named bare or in
// brackets in metadata calls, and [catalog].[schema].[table] in queries.
package stubs.jdbc;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.h2.tools.SimpleResultSet;

public class SQLServerDriver extends H2StandInDriver {

    private static final Pattern DATABASE = Pattern.compile(";database(?:Name)?=\\{?([^;}]*)");
    private static final Pattern QUALIFIED = Pattern.compile("\\[([^\\]]+)\\]\\.\\[[^\\]]+\\]\\.\\[");
    private static final String FILE_SUFFIX = ".mv.db";

    public SQLServerDriver() {
        super("jdbc:sqlserver://", "MSSQLServer");
    }

    @Override
    protected String database(String url, Properties info) throws SQLException {
        if ("true".equalsIgnoreCase(info.getProperty("encrypt")) || url.contains(";encrypt=true")) {
            throw new SQLException("The driver could not establish a secure connection to SQL Server by using Secure Sockets"
                    + " Layer (SSL) encryption: the server does not support encryption.", "08S01");
        }
        // Only the URL is read, its key spelled database or databaseName exactly: ;DatabaseName=
        // or a databaseName property opens master, unlike SQL Server's driver.
        Matcher matcher = DATABASE.matcher(url);
        return matcher.find() && !matcher.group(1).isEmpty() ? matcher.group(1) : "master";
    }

    @Override
    protected ResultSet catalogs(Session session) throws SQLException {
        SimpleResultSet catalogs = new SimpleResultSet();
        catalogs.addColumn("TABLE_CAT", Types.VARCHAR, 128, 0);
        try (Stream<Path> files = Files.list(folder())) {
            files.map(file -> file.getFileName().toString()).filter(name -> name.endsWith(FILE_SUFFIX)).sorted()
                    .forEach(name -> catalogs.addRow(name.substring(0, name.length() - FILE_SUFFIX.length())));
        } catch (IOException e) {
            throw new SQLException(e);
        }
        return catalogs;
    }

    @Override
    protected Connection catalog(Session session, String catalog) throws SQLException {
        if (catalog == null || catalog.isEmpty()) {
            return session.main;
        }
        boolean bracketed = catalog.startsWith("[") && catalog.endsWith("]");
        return session.catalogConnection(bracketed ? catalog.substring(1, catalog.length() - 1).replace("]]", "]") : catalog);
    }

    @Override
    protected ResultSet query(Session session, Statement statement, String sql) throws SQLException {
        // Only the first bracketed three-part name is sent to its catalog; unbracketed names or a
        // second catalog reach H2 as written, unlike SQL Server.
        Matcher matcher = QUALIFIED.matcher(sql);
        if (!matcher.find()) {
            return statement.executeQuery(sql);
        }
        return catalog(session, matcher.group(1)).createStatement()
                .executeQuery(sql.substring(0, matcher.start()) + sql.substring(matcher.end(1) + 2));
    }
}
