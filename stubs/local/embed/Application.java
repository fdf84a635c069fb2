/*
 * Stand-in for the game client that the loader downloads and starts: it prints what the loader hands it
 * and shows one label in the loader's frame. stubs/start builds it into the client bundle jar.
 */
package local.embed;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Label;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.Consumer;

public class Application implements Consumer<Object[]> {
    private final Frame frame;

    public Application(Frame frame, Map properties, Path dataDir) {
        this.frame = frame;
        System.out.println("Client c_v " + properties.get("c_v") + " started, data directory " + dataDir);
    }

    @Override
    public void accept(Object[] handed) {
        System.out.println("Client handed the hash states " + handed[0]);
        EventQueue.invokeLater(() -> {
            Label label = new Label("Lumen client running");
            label.setForeground(Color.WHITE);
            frame.removeAll();
            frame.add(label);
            frame.validate();
        });
    }
}
