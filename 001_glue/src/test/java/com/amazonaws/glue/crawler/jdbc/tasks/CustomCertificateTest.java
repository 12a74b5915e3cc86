/*
 * Checks how a crawl imports the certificate named by customJDBCCert. Setup writes a starting root
 * file and an empty JKS trust store at the paths from the RDS_ROOT_CERT_PATH and
 * RDS_TRUSTSTORE_URL system properties. It also uploads each test PEM twice to the certs bucket.
 * Each test crawls a server from TraverseJDBCTaskTest.Server and compares the trust files before
 * and after. The tests share these files, so each checks relative to the content it finds rather
 * than a fixed starting state.
 */
package com.amazonaws.glue.crawler.jdbc.tasks;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.glue.crawler.jdbc.tasks.TraverseJDBCTaskTest.Server;
import com.amazonaws.services.s3.model.ObjectMetadata;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Crawls with customJDBCCert: the certificate goes from S3 into the vendor's trust file, named by system properties.
 */
class CustomCertificateTest {

    /**
     * Both system properties must be set, or class initialisation fails with a
     * NullPointerException.
     */
    private static final Path ROOT = Paths.get(System.getProperty("RDS_ROOT_CERT_PATH"));
    /**
     * Removing the leading "file:" turns the URL-style property into a file-system path.
     */
    private static final Path TRUST_STORE = Paths.get(System.getProperty("RDS_TRUSTSTORE_URL").replaceFirst("^file:", ""));
    /**
     * The same password both stores the empty trust store and reloads it in the MySQL test; the
     * two must match.
     */
    private static final char[] PASSWORD = "amazon".toCharArray();

    @BeforeAll
    static void trustFilesAndCertificatesInS3() throws Exception {
        Files.createDirectories(ROOT.getParent());
        Files.write(ROOT, "# roots\n".getBytes());
        KeyStore trustStore = KeyStore.getInstance("JKS");
        // Loading from null creates an empty store, so a size of 1 afterwards means exactly one
        // certificate was added.
        trustStore.load(null, null);
        try (OutputStream out = Files.newOutputStream(TRUST_STORE)) {
            trustStore.store(out, PASSWORD);
        }
        for (String name : new String[] {"rsa2048-sha256", "rsa1024-sha256", "rsa2048-sha1"}) {
            // Each certificate is stored at the top key and again under "skipped/", so the crawl
            // with validation skipped uses a different S3 path from the validated one.
            for (String key : new String[] {name, "skipped/" + name}) {
                Crawls.S3.putObject("certs", key + ".pem", new ByteArrayInputStream(pem(name)), new ObjectMetadata());
            }
        }
    }

    private static byte[] pem(String name) throws Exception {
        // getResourceAsStream returns null for a missing resource, so a missing PEM fails here
        // with a NullPointerException.
        try (InputStream in = CustomCertificateTest.class.getResourceAsStream("/certs/" + name + ".pem")) {
            return in.readAllBytes();
        }
    }

    private static void crawl(Server server, String database, String certificate, int skipValidation) throws Exception {
        // The crawl path names a table below the database that none of these tests create; only
        // the certificate handling is being exercised.
        Crawls.crawl(server.params(database + "/nothing").withString("customJDBCCert", certificate)
                        .withInteger("skipCustomJDBCCertValidation", skipValidation),
                Crawls.configuration(server.vendor(), server.url + database, server.user));
    }

    private static String root() throws Exception {
        return new String(Files.readAllBytes(ROOT));
    }

    @Test
    void aPostgresqlCrawlAppendsTheCertificateToTheRootFileOnce() throws Exception {
        String before = root();
        crawl(Server.POSTGRESQL, "postgres", "s3://certs/rsa2048-sha256.pem", 0);
        String after = root();
        // The root file must end up as its old text followed by exactly the PEM bytes.
        assertEquals(before + new String(pem("rsa2048-sha256")), after);
        crawl(Server.POSTGRESQL, "postgres", "s3://certs/rsa2048-sha256.pem", 0);
        // A second crawl with the same certificate path must leave the file unchanged, so the
        // import happens only once.
        assertEquals(after, root());
    }

    @Test
    void aMysqlCrawlSetsTheCertificateIntoTheJksTrustStore() throws Exception {
        crawl(Server.MYSQL, "mysql", "s3://certs/rsa2048-sha256.pem", 0);
        KeyStore trustStore = KeyStore.getInstance("JKS");
        try (InputStream in = Files.newInputStream(TRUST_STORE)) {
            trustStore.load(in, PASSWORD);
        }
        // The store started empty, so its single alias must hold the uploaded certificate. The
        // alias name is not fixed, so the first alias is read.
        assertEquals(1, trustStore.size());
        assertEquals(CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(pem("rsa2048-sha256"))),
                trustStore.getCertificate(trustStore.aliases().nextElement()));
    }

    // An import is tried once per certificate path and trust file in a process: the skipped one has another path
    @ParameterizedTest
    @CsvSource({"rsa1024-sha256, Subject Public Key Algorithm: 1024-bit RSA key does not pass",
            "rsa2048-sha1, Signature algorithm name: SHA1withRSA does not pass"})
    void weakCertificatesStopTheImportUnlessValidationIsSkipped(String name, String message) throws Exception {
        String before = root();
        // The validated attempt must throw, carry the failed check's text in its message, and
        // leave the root file untouched.
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> crawl(Server.POSTGRESQL, "postgres", "s3://certs/" + name + ".pem", 0));
        assertTrue(e.getMessage().contains(message), e.getMessage());
        assertEquals(before, root());
        // Passing 1 for skipCustomJDBCCertValidation lets the same PEM, fetched from its
        // "skipped/" key, be appended.
        crawl(Server.POSTGRESQL, "postgres", "s3://certs/skipped/" + name + ".pem", 1);
        assertEquals(before + new String(pem(name)), root());
    }

    @Test
    void nothingIsImportedForAMissingObjectOrAVendorWithoutCustomCertificates() throws Exception {
        byte[] before = Files.readAllBytes(ROOT);
        // A certificate key with no object behind it causes neither an error nor an import.
        crawl(Server.POSTGRESQL, "postgres", "s3://certs/missing.pem", 0);
        // Redshift with the 1024-bit certificate neither throws nor imports, since that vendor
        // does not take custom certificates.
        crawl(Server.REDSHIFT, "postgres", "s3://certs/rsa1024-sha256.pem", 0);
        assertArrayEquals(before, Files.readAllBytes(ROOT));
    }
}
