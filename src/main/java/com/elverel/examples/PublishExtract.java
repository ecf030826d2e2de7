/*
 * Publishes one extract from command-line arguments, and nested finally blocks close the
 * connection before the API is cleaned up, even when a step throws.
 */
package com.elverel.examples;

import com.elverel.TableauException;
import com.elverel.server.ServerAPI;
import com.elverel.server.ServerConnection;

/**
 * Arguments: server user password site file serverPath extractName overwrite [proxyUser proxyPassword]
 */
public class PublishExtract {
    public static void main(String[] args) throws TableauException {
        ServerAPI.initialize();
        try {
            ServerConnection connection = new ServerConnection();
            try {
                // Ten or more arguments set the proxy credentials, before connect so that sign-in
                // uses them.
                if (args.length > 9)
                    connection.setProxyCredentials(args[8], args[9]);
                connection.connect(args[0], args[1], args[2], args[3]);
                connection.publishExtract(args[4], args[5], args[6], Boolean.parseBoolean(args[7]));
                connection.disconnect();
            } finally {
                connection.close();
            }
        } finally {
            ServerAPI.cleanup();
        }
        // Reached only when no step threw.
        System.out.println("Published " + args[6] + " to " + args[0]);
    }
}
