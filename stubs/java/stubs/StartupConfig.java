package stubs;

/** Stand-in for the config host http://api.appconfig.example/app/config/ (files under stubs/data/www/app/config), its patch files and the update package. */
class StartupConfig {
    static void register(StubServer server) {
    }
}
