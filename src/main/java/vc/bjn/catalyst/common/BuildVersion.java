/*
 * Reads the version, revision, build and date once from a classpath properties file and hands out
 * that one immutable snapshot through get(). Loading runs in the static initializer. A missing or
 * unreadable file, or a date the parser rejects, therefore surfaces as an
 * ExceptionInInitializerError the first time the class is used.
 */
package vc.bjn.catalyst.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.joda.time.DateTime;

/**
 * Version, revision, build and date of this program, as the build wrote them into build-version.properties.
 */
public final class BuildVersion {
    private static final String RESOURCE = "/build-version.properties";

    private static final BuildVersion INSTANCE = load();

    private final String version;
    private final String revision;
    private final String build;
    private final DateTime date;

    private BuildVersion(Properties properties) {
        // A key absent from the file leaves its field null, and toString then prints "null" in its
        // place.
        this.version = properties.getProperty("version");
        this.revision = properties.getProperty("revision");
        this.build = properties.getProperty("build");
        this.date = DateTime.parse(properties.getProperty("date"));
    }

    private static BuildVersion load() {
        Properties properties = new Properties();
        // The leading slash in RESOURCE starts the lookup at the classpath root rather than this
        // package. Try-with-resources closes the stream, and skips the close when the stream is
        // null.
        try (InputStream stream = BuildVersion.class.getResourceAsStream(RESOURCE)) {
            if (stream == null) {
                throw new IllegalStateException("Missing " + RESOURCE);
            }
            properties.load(stream);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + RESOURCE, e);
        }
        return new BuildVersion(properties);
    }

    public static BuildVersion get() {
        return INSTANCE;
    }

    public String getVersion() {
        return version;
    }

    public String getRevision() {
        return revision;
    }

    public String getBuild() {
        return build;
    }

    public DateTime getDate() {
        return date;
    }

    @Override
    public String toString() {
        return version + " (revision " + revision + ", build " + build + ", " + date + ")";
    }
}
