package com.datastax.dsegraphloader.impl.input.file;

import static com.datastax.dsegraphloader.cli.LoadTest.load;
import static com.datastax.dsegraphloader.cli.LoadTest.query;
import static com.datastax.dsegraphloader.cli.LoadTest.write;
import static org.junit.Assert.assertEquals;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.eclipse.jetty.util.component.AbstractLifeCycle;
import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStoreContext;
import org.junit.Test;

/**
 * s3:// and hdfs:// inputs, read from an S3 server and a name node started on 127.0.0.1 in this JVM.
 */
public class RemoteFilesTest {

    /**
     * A header row plus two records; each load of it yields the vertices ann (age 31) and ben (age
     * 25).
     */
    private static final String PEOPLE = "name,age\nann,31\nben,25\n";

    /**
     * JUnit 4 builds a new instance for each test method, so every test gets its own temp
     * directory for scripts, the gzip copy and the HDFS base directory. The empty constructor only
     * declares the checked exception this initializer can throw.
     */
    private final File dir = Files.createTempDirectory("remote").toFile();

    public RemoteFilesTest() throws Exception {
    }

    /**
     * Compresses UTF-8 text in memory. The gzip stream is closed by try-with-resources before
     * toByteArray runs, so the gzip trailer is already in the returned bytes.
     */
    private static byte[] gzip(String content) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (OutputStream out = new GZIPOutputStream(bytes)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    @Test
    public void s3FilesLoadThroughTheConfiguredEndpoint() throws Exception {
        // The transient jclouds provider keeps blobs in memory. Its credentials must match those
        // given to the proxy and to the S3 client below, or requests fail to authenticate.
        BlobStoreContext context = ContextBuilder.newBuilder("transient").credentials("loader", "secret").build(BlobStoreContext.class);
        // Port 0 lets the operating system choose a free port; getPort reads the port that was
        // actually bound once the server has started.
        S3Proxy proxy = S3Proxy.builder().blobStore(context.getBlobStore()).endpoint(URI.create("http://127.0.0.1:0"))
            .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, "loader", "secret").build();
        // The loop polls every 10 ms until the lifecycle reports STARTED, so the port is known and
        // requests are accepted before the endpoint string is built.
        proxy.start();
        while (!AbstractLifeCycle.STARTED.equals(proxy.getState())) Thread.sleep(10);
        String endpoint = "http://127.0.0.1:" + proxy.getPort();
        try {
            AmazonS3 s3 = AmazonS3ClientBuilder.standard().withPathStyleAccessEnabled(true)
                .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(endpoint, "us-east-1"))
                .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("loader", "secret"))).build();
            s3.createBucket("data");
            s3.putObject("data", "people.csv", PEOPLE);
            // The compressed copy is written to a local file first and then uploaded from that
            // file under a key ending in .gz.
            File gz = new File(dir, "people.csv.gz");
            Files.write(gz.toPath(), gzip(PEOPLE));
            s3.putObject("data", "zipped/people.csv.gz", gz);

            // The test relies on the loader reading the endpoint property to reach the proxy, and
            // on the two aws properties supplying its credentials.
            System.setProperty("s3.loader.endpoint", endpoint);
            System.setProperty("aws.accessKeyId", "loader");
            System.setProperty("aws.secretKey", "secret");
            // The same rows are loaded twice under different labels: once as plain text and once
            // decompressed through gzip(). Ordering by name therefore gives ann, ann, ben, ben.
            load(write(dir, "s3.groovy", String.join("\n",
                "load(csv('s3://data/people.csv')).asVertices { label 'plain'; key 'name' }",
                "load(csv('s3://data/zipped/people.csv.gz').gzip()).asVertices { label 'zipped'; key 'name' }")), "s3");
            assertEquals(List.of("ann", "ann", "ben", "ben"), query("s3", "g.V().values('name').order()"));
        } finally {
            System.clearProperty("s3.loader.endpoint");
            proxy.stop();
        }
    }

    @Test
    public void hdfsFilesLoadFromTheNameNode() throws Exception {
        Configuration conf = new Configuration();
        // Keeps the cluster's storage inside this test's temp directory.
        conf.set(MiniDFSCluster.HDFS_MINIDFS_BASEDIR, new File(dir, "hdfs").getPath());
        // One data node is enough to hold the single small file.
        MiniDFSCluster cluster = new MiniDFSCluster.Builder(conf).numDataNodes(1).build();
        try {
            FileSystem fs = cluster.getFileSystem();
            try (OutputStream out = fs.create(new Path("/data/people.csv"))) {
                out.write(PEOPLE.getBytes(StandardCharsets.UTF_8));
            }
            // The name node's port is only known after the cluster is built, so the URI is
            // assembled here.
            String uri = "hdfs://127.0.0.1:" + cluster.getNameNodePort() + "/data/people.csv";
            load(write(dir, "hdfs.groovy", "load(csv('" + uri + "')).asVertices { label 'person'; key 'name' }\n"), "hdfs");
            // Ordering by name puts ann before ben, giving the ages 31 then 25. The ages come back
            // as the text read from the CSV.
            assertEquals(List.of("31", "25"), query("hdfs", "g.V().order().by('name').values('age')"));
        } finally {
            cluster.shutdown();
        }
    }
}
