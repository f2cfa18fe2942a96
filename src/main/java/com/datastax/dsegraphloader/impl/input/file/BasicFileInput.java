/*
 * Opens the source named by a URI as a byte stream and wraps it in the chosen decompression, so
 * that subclasses can turn the stream into records. A URI with no scheme or a "file" scheme is
 * read from local disk, and "hdfs" goes through the Hadoop FileSystem API. Only the lowercase "s3"
 * scheme is read from Amazon S3, and any other scheme throws. Every call to getInputStream opens a
 * new stream, which the caller must close. Equality and hashing use only the URI, so two inputs on
 * the same URI are equal even if their compression or subclass differs.
 */
package com.datastax.dsegraphloader.impl.input.file;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.AmazonS3URI;
import com.datastax.dsegraphloader.api.FileInput;
import com.datastax.dsegraphloader.impl.input.BasicDataInput;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.Charset;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BasicFileInput<E> extends BasicDataInput<E> implements FileInput<E> {

    private static final Logger log = LoggerFactory.getLogger(BasicFileInput.class);

    protected final URI file;
    /**
     * Set to the platform default when the object is built; subclasses that decode text can pass
     * it to a reader.
     */
    protected final Charset charset = Charset.defaultCharset();
    protected final FileCompression compression;

    protected BasicFileInput(URI file, FileCompression compression) {
        Preconditions.checkArgument(file != null, "Need to provide input file");
        Preconditions.checkArgument(compression != null, "Invalid compression");

        this.file = file;
        this.compression = compression;
    }

    protected BasicFileInput(String fileName, FileCompression compression) {
        // URI.create rejects strings that are not valid URIs with an IllegalArgumentException, so
        // a raw path containing a space fails here.
        this(URI.create(fileName), compression);
    }

    @Override
    public URI getUri() {
        return file;
    }

    public InputStream getInputStream() throws IOException {
        if (file.getScheme() == null || file.getScheme().equalsIgnoreCase("file")) {
            return compression.newInputStream(new FileInputStream(new File(file.getPath())));
        } else if (file.getScheme().equalsIgnoreCase("hdfs")) {

            Path confDir = null;

            Configuration conf = new Configuration();

            // The first variable that is set wins, in this order: HADOOP_CONF_DIR, then
            // YARN_CONF_DIR, then HADOOP_HOME/conf.
            if (System.getenv().containsKey("HADOOP_CONF_DIR")) {
                confDir = new Path(System.getenv("HADOOP_CONF_DIR"));
            } else if (System.getenv().containsKey("YARN_CONF_DIR")) {
                confDir = new Path(System.getenv("YARN_CONF_DIR"));
            } else if (System.getenv().containsKey("HADOOP_HOME")) {
                confDir = new Path(System.getenv("HADOOP_HOME"), "conf");
            }

            if (confDir != null) {
                log.info("Loading HDFS configuration from {}", confDir);
                // Only core-site.xml is added; without it, the Configuration keeps its built-in
                // defaults.
                conf.addResource(new Path(confDir, "core-site.xml"));
            } else {
                log.debug("could not find HADOOP_CONF_DIR or YARN_CONF_DIR, " +
                    "default HDFS properties have not been loaded.");
            }

            FileSystem fs = FileSystem.get(file, conf);
            return compression.newInputStream(fs.open(new Path(file)));
        } else if (file.getScheme().equals("s3")) {
            // When the system property s3.loader.endpoint is set and not empty, it replaces the
            // client's default endpoint.
            String customEndpoint = System.getProperty("s3.loader.endpoint");
            AmazonS3URI uri = new AmazonS3URI(file);
            AmazonS3Client newClient = new AmazonS3Client(new ClientConfiguration());
            if (customEndpoint != null && !customEndpoint.isEmpty()) {
                newClient.setEndpoint(customEndpoint);
            }
            String path = file.getPath();
            path = path.startsWith("/") ? path.substring(1) : path;
            return compression.newInputStream(newClient.getObject(uri.getBucket(), path).getObjectContent());
        } else {
            // An unsupported scheme fails only when the stream is opened, not when the input is
            // built.
            throw new RuntimeException("File Scheme" + file.getScheme() + "not supported");
        }
    }

    @Override
    public String toString() {
        return getFileName();
    }

    @Override
    public int hashCode() {
        return file.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;

        // Only the URI is compared, which keeps equals consistent with hashCode.
        return other != null && other instanceof BasicFileInput ? ((BasicFileInput) other).file.equals(this.file) : false;
    }
}
