/*
 * Reads the first line of the classpath resource revision.txt once, when the application-scoped
 * bean is initialised, and makes it available to pages as the bean named version, with fixed codes
 * in its place when the resource is missing or unreadable.
 */
package conf;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;

import javax.annotation.PostConstruct;
import javax.enterprise.context.ApplicationScoped;
import javax.inject.Named;

/**
 * CDI-Bean, welches bei der Initialisierung das Versionsfile ausliest und als {@link Named} Bean verfügbar macht
 */
@Named("version")
@ApplicationScoped
public class VersionBean implements Serializable {

    private static final long serialVersionUID = 4060724539929317264L;

    /**
     * Stays empty until init has run.
     */
    private String version = "";

    @PostConstruct
    public void init() {
        try {
            InputStream res = getResourceAsStream("revision.txt");
            if ( res != null ) {
                BufferedReader br = new BufferedReader(new InputStreamReader(res));
                // readLine returns null for an empty resource, so the version can end up null.
                String s = br.readLine();
                br.close();
                version = s;
            } else {
                // Marks a missing resource, while F002 below marks a read failure.
                version = "F001";
            }
        } catch (IOException e) {
            version = "F002";
        }

    }

    public static InputStream getResourceAsStream(String Resource) {
        // The leading slash makes the lookup start at the classpath root instead of the package
        // conf.
        return VersionBean.class.getResourceAsStream("/" + Resource);
    }



    public String getVersion() {
        return version;
    }
}
