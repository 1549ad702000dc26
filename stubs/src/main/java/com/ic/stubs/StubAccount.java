// Reader for stub_account.properties, the settings file (on the class path) that describes the account
// the sign-in stand-ins (Facebook, Google+, Twitter) sign in. Part of the stand-ins, not of the app.
package com.ic.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class StubAccount {
    private static final Properties PROPERTIES = load();

    private static Properties load() {
        Properties properties = new Properties();
        try (InputStream in = StubAccount.class.getClassLoader().getResourceAsStream("stub_account.properties")) {
            if (in == null) {
                throw new IllegalStateException("stub_account.properties is not on the class path");
            }
            properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("cannot read stub_account.properties", e);
        }
        return properties;
    }

    /**
     * The value for key, or null when the file has no such key.
     */
    public static String get(String key) {
        return PROPERTIES.getProperty(key);
    }
}
