/*
 * Runs the real embedded Neo4j, but with authentication turned off, whereas Neo4j requires a login
 * by default.
 */
package stubs;

import java.nio.file.Path;

import org.neo4j.configuration.GraphDatabaseSettings;
import org.neo4j.configuration.connectors.BoltConnector;
import org.neo4j.configuration.helpers.SocketAddress;
import org.neo4j.dbms.api.DatabaseManagementService;
import org.neo4j.dbms.api.DatabaseManagementServiceBuilder;

/**
 * Launcher for the real Neo4j 5 database, embedded, with Bolt on localhost and no authentication.
 */
public class Neo4jLauncher {

    public static void start(int boltPort, Path dataDir) {
        DatabaseManagementService service = new DatabaseManagementServiceBuilder(dataDir.toAbsolutePath())
                .setConfig(BoltConnector.enabled, true)
                .setConfig(BoltConnector.listen_address, new SocketAddress("localhost", boltPort))
                .setConfig(GraphDatabaseSettings.auth_enabled, false)
                .build();
        Runtime.getRuntime().addShutdownHook(new Thread(service::shutdown));
        System.out.println("Neo4j on bolt://localhost:" + boltPort + " (data in " + dataDir.toAbsolutePath() + ")");
    }
}
