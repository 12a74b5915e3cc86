// Stand-in for a vendor's JDBC driver: takes the vendor's URLs and hands the connection on to a database this
// machine has. What every stand-in driver shares.
package stubs.jdbc;

import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class StandInDriver implements Driver {

    private final String prefix;

    protected StandInDriver(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(prefix);
    }

    // The first group of the pattern in the URL, or an error naming the form the vendor takes
    protected static String part(String url, String regex, String form) throws SQLException {
        Matcher matcher = Pattern.compile(regex).matcher(url);
        if (!matcher.find()) {
            throw new SQLException("Unsupported URL " + url + ", expecting " + form, "08001");
        }
        return matcher.group(1);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
