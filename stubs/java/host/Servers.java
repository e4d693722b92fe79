// Starts the two server stand-ins with the sample data:
// host.Servers <ping port> <map port> <data folder> [key]
package host;

import java.nio.file.Path;

public final class Servers {
    private Servers() {
    }

    public static void main(String[] args) throws Exception {
        Path data = Path.of(args[2]);
        new PingServer(Integer.parseInt(args[0]), data.resolve("state.json"), args.length > 3 ? args[3] : null).start();
        MapServer.start(Integer.parseInt(args[1]), data);
    }
}
