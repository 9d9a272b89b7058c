/*
 * Config tree in which runtime.core holds one core URL per ABI, plus the expected version and key.
 */
package game.config;

public class SdkConfig {

    public RuntimeConfig runtime;

    public static class RuntimeConfig {
        public CoreConfig core;
    }

    public static class CoreConfig {
        public String urlArmeabiV7a;
        public String urlArm64V8a;
        public String urlX86;
        public String urlX86_64;
        public String version;
        public String key;
    }
}
