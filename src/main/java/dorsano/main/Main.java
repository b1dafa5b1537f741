package dorsano.main;

import javax.swing.SwingUtilities;

/**
 * Main class. Starts the client on the event dispatch thread.
 */
public class Main {

    /**
     * Entry point.
     *
     * @param args Command line arguments, not used.
     */
    public static void main(String[] args) {
        // Only schedules ClientStartTask; main returns at once.
        SwingUtilities.invokeLater(new ClientStartTask());
    } // public static void main(String[] args) {
} // public class Main {
