import java.io.InputStream;

/*
 * Definition: This is a static class. Looks for resources in the bundled jar file
 */
public final class ResourceLoader {

    public static InputStream openResource(String resourceName) {
        // Looks the resource up through the thread's class, so names resolve from the root of the
        // jar.
        return Thread.currentThread().getClass().getResourceAsStream(resourceName);
    }

    static {
        new ResourceLoader();
    }
}
