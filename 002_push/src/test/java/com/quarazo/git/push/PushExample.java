/*
 * Loads the properties file named by the first argument, copies each property into an options map,
 * runs gitPush with the second argument as server location, and prints the returned log.
 */
package com.quarazo.git.push;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;

/** Calls GitPushToRemote as the host server does. Arguments: OPTIONS_FILE SERVER_LOCATION. */
public class PushExample {

    public static void main(String[] args) throws Exception {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(args[0])) {
            properties.load(in);
        }
        HashMap<String, String> options = new HashMap<String, String>();
        for (String name : properties.stringPropertyNames()) {
            options.put(name, properties.getProperty(name));
        }
        System.out.println(new GitPushToRemote().gitPush(options, args[1]));
    }
}
