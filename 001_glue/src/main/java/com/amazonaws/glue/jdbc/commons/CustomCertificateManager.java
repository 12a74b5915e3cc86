/*
 * Fetches a custom certificate from S3 and adds it to the trust file that a database vendor's SSL
 * connection settings point at. importCustomJDBCCert picks the trust path for the vendor and stops
 * if that file does not exist. It skips work already done, using an MD5 of path plus URI kept in a
 * static set that lasts for the life of the JVM. It then downloads the object under a 5 MB cap and
 * can check each certificate through parseCerts. Finally it either adds entries to a JKS keystore
 * or appends the raw bytes to a PEM file.
 */
package com.amazonaws.glue.jdbc.commons;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3URI;
import com.amazonaws.services.s3.model.S3Object;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermission;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CustomCertificateManager {
    private static final Logger log = LogManager.getLogger(CustomCertificateManager.class);
    // Hashes of trust store path + custom cert uri already imported, to avoid duplicated imports
    private static Set<String> set = new HashSet<>();

    /**
     * Returns without changing anything when the certificate URI is empty, the vendor is not one
     * of the four handled, the trust file is absent, the hash was seen before, or the S3 object
     * does not exist. Throws RuntimeException when S3 cannot be reached, the object is larger than
     * 5 MB, or validation rejects a certificate.
     */
    public static void importCustomJDBCCert(AmazonS3 s3, String vendor, String jdbcCustomCertificate,
                                            boolean skipCertValidation) throws IOException, KeyStoreException,
                                                    NoSuchAlgorithmException, CertificateException {
        if (StringUtils.isNotEmpty(jdbcCustomCertificate)) {
            log.info("customer cert {} is not empty", jdbcCustomCertificate);
            Map<String, String> connectionProperties = JdbcConnectionProperties.getDriverConnectionProperties(vendor)
                    .getSslWithDNMatchProperties();
            Path defaultCertPath;
            // Only import custom cert for the supported database vendors
            switch (vendor) {
                case "mysql":
                    // The MySQL property holds a file URL, so the leading "file:" is stripped to
                    // get a path; "file:/tmp/ts.jks" becomes "/tmp/ts.jks".
                    defaultCertPath = Paths.get(connectionProperties.get("trustCertificateKeyStoreUrl")
                            .replaceFirst("^file:", ""));
                    break;
                case "postgresql":
                    defaultCertPath = Paths.get(connectionProperties.get("sslrootcert"));
                    break;
                case "sqlserver":
                    // SQL Server takes its trust store from the JVM-wide system property, not from
                    // the vendor's connection properties.
                    defaultCertPath = Paths.get(System.getProperty("javax.net.ssl.trustStore"));
                    break;
                case "oracle":
                    defaultCertPath = Paths.get(connectionProperties.get("javax.net.ssl.trustStore"));
                    break;
                default:
                    log.warn("{} is not imported, since database vendor: {} does not allow custom cert",
                            jdbcCustomCertificate, vendor);
                    return;
            }
            // A missing trust file means no import happens; this method never creates the file.
            if (Files.exists(defaultCertPath)) {
                try {
                    // Gives the owner read, write and execute so the later keystore store or
                    // append can write. A failure here is only logged, so the write further down
                    // may still throw IOException.
                    Files.setPosixFilePermissions(defaultCertPath, new HashSet<>(Arrays.asList(PosixFilePermission.OWNER_WRITE,
                            PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_EXECUTE)));
                } catch (Exception e) {
                    log.warn("Failed to set full permission for owner, because ", e);
                }
                log.info("File with full path {} with permission {} for system user {}", defaultCertPath.toAbsolutePath().toString(),
                        Files.getPosixFilePermissions(defaultCertPath), System.getProperty("user.name"));
                AmazonS3URI uri = new AmazonS3URI(jdbcCustomCertificate);

                // Key on trust store path + custom certificate uri, so the same certificate is
                // imported once into each vendor's trust store
                String customCertHash = DigestUtils.md5Hex(defaultCertPath.toString() + jdbcCustomCertificate);
                log.info("Generate hash for {} as {}", jdbcCustomCertificate, customCertHash);
                // The dedupe check runs before any S3 call, so a repeated import makes no network
                // request.
                if (!set.contains(customCertHash)) {
                    try {
                        // When the object is missing, the method returns before the hash is
                        // recorded, so a later call with the same URI checks S3 again.
                        if (!s3.doesObjectExist(uri.getBucket(), uri.getKey())) {
                            return;
                        }
                    } catch (AmazonClientException e) {
                        throw new RuntimeException("Check that your VPC/subnet has network access to AWS S3 and the " +
                                "connection definition contains a security group with an outbound port rule which can " +
                                "access S3." );
                    }
                    // The hash is recorded before the download and validation run. If either of
                    // those throws, later calls with the same path and URI skip the import.
                    set.add(customCertHash);

                    S3Object s3Object = s3.getObject(uri.getBucket(), uri.getKey());
                    // The size is read from object metadata before the body is read: 1024 * 5 *
                    // 1024 = 5,242,880 bytes.
                    if (s3Object.getObjectMetadata().getContentLength() > 1024 * 5 * 1024) {
                        throw new RuntimeException(String.format("Certificate file: %s exceeds 5 MB", jdbcCustomCertificate));
                    }
                    byte[] bytes = IOUtils.toByteArray(s3Object.getObjectContent());

                    log.info("Get custom certificate: {} as {}", jdbcCustomCertificate, customCertHash);

                    if (!skipCertValidation) {
                        // Each PEM certificate is checked in file order. An RSA key under 2048
                        // bits throws before the algorithm check is reached, so a 1024-bit
                        // SHA256withRSA certificate is rejected for its key size.
                        List<X509Certificate> certs = parseCerts(bytes);
                        for (X509Certificate cert : certs) {
                            String alg = cert.getSigAlgName();
                            PublicKey key = cert.getPublicKey();
                            if (key instanceof RSAPublicKey) {
                                RSAPublicKey rsaKey = (RSAPublicKey) key;
                                int bitLength = rsaKey.getModulus().bitLength();
                                if (bitLength < 2048) {
                                    throw new RuntimeException(String.format("The certificate provided with Signature algorithm name: %s and Subject Public Key Algorithm: %d-bit RSA key does not pass the AWS Glue certificate validation", alg, bitLength));
                                }
                            }
                            // Accepts only SHA-256, SHA-384 or SHA-512 combined with RSA or ECDSA,
                            // compared without regard to case; for example, SHA1withRSA fails.
                            // Non-RSA keys get no size check.
                            boolean valid = alg.equalsIgnoreCase("SHA256withRSA") ||
                                    alg.equalsIgnoreCase("SHA384withRSA") ||
                                    alg.equalsIgnoreCase("SHA512withRSA") ||
                                    alg.equalsIgnoreCase("SHA256withECDSA") ||
                                    alg.equalsIgnoreCase("SHA384withECDSA") ||
                                    alg.equalsIgnoreCase("SHA512withECDSA");
                            if (!valid) {
                                throw new RuntimeException(String.format("The certificate provided with Signature algorithm name: %s does not pass the AWS Glue certificate verification", alg));
                            }
                        }
                    }

                    switch (vendor) {
                        case "mysql":
                        case "sqlserver":
                        case "oracle": {
                            // The JKS-based vendors load the existing keystore with a fixed
                            // password, add every certificate, then write the store back to the
                            // same file. The file must already open with that password, or load
                            // throws.
                            KeyStore ks = KeyStore.getInstance("JKS");
                            String password = "amazon";
                            try (FileInputStream in = new FileInputStream(defaultCertPath.toFile())) {
                                ks.load(in, password.toCharArray());
                            }
                            // The bytes are parsed here even when validation was skipped. Aliases
                            // are the hash plus an index, such as hash0 and hash1, which keeps
                            // them distinct from entries added for other URIs.
                            List<X509Certificate> certs = parseCerts(bytes);
                            for (int i = 0; i < certs.size(); ++i) {
                                ks.setCertificateEntry(customCertHash + i, certs.get(i));
                            }
                            try (FileOutputStream out = new FileOutputStream(defaultCertPath.toFile())) {
                                ks.store(out, password.toCharArray());
                            }
                            break;
                        }
                        default:
                            // PostgreSQL's sslrootcert is a PEM file, so the downloaded bytes are
                            // appended as they are, without being parsed.
                            Files.write(defaultCertPath, bytes, StandardOpenOption.APPEND);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Splits PEM text into lines and gathers the base64 body between BEGIN and END markers. Each
     * END line turns the gathered text into one X.509 certificate.
     */
    private static List<X509Certificate> parseCerts(byte[] bytes) throws CertificateException {
        // Decodes the bytes with the platform default charset and splits on either LF or CRLF. The
        // marker lines must match exactly, so trailing spaces stop a marker from being recognized.
        String[] pemStrings = new String(bytes).split("\\r?\\n");
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        List<X509Certificate> certs = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        for (String pemString : pemStrings) {
            if (pemString.equals("-----END CERTIFICATE-----")) {
                // The gathered base64 is decoded to DER for the factory. The buffer is reset
                // afterward so the next block starts empty.
                byte[] derBytes = DatatypeConverter.parseBase64Binary(cur.toString());
                X509Certificate cert = (X509Certificate)factory.generateCertificate(new ByteArrayInputStream(derBytes));
                certs.add(cert);
                cur = new StringBuilder();
            } else if (!pemString.equals("-----BEGIN CERTIFICATE-----")) {
                cur.append(pemString);
            }
        }
        // Certificates come back in file order. Input with no END line gives an empty list, and
        // the validation loop then checks nothing.
        return certs;
    }
}
