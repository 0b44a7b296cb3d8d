package galvovan;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Drives windows the way a user would, from a test thread.
 */
public final class Ui {

    private Ui() {
    }

    /**
     * Waits until the condition, tested on the event thread so that no event handler is seen half
     * done, holds.
     */
    public static void waitFor(BooleanSupplier condition) {
        long until = System.currentTimeMillis() + 20000;
        boolean[] met = new boolean[1];
        while (true) {
            edt(() -> met[0] = condition.getAsBoolean());
            if (met[0]) {
                return;
            }
            if (System.currentTimeMillis() > until) {
                throw new AssertionError("Timed out");
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
        }
    }

    public static void edt(Runnable action) {
        try {
            SwingUtilities.invokeAndWait(action);
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }

    /**
     * Waits for a showing window of the type that matches.
     */
    public static <T extends Window> T window(Class<T> type, Predicate<T> match) {
        Object[] found = new Object[1];
        waitFor(() -> {
            for (Window window : Window.getWindows()) {
                if (type.isInstance(window) && window.isShowing() && match.test(type.cast(window))) {
                    found[0] = window;
                    return true;
                }
            }
            return false;
        });
        return type.cast(found[0]);
    }

    public static <T extends Component> T find(Container container, Class<T> type, Predicate<T> match) {
        for (Component component : container.getComponents()) {
            if (type.isInstance(component) && match.test(type.cast(component))) {
                return type.cast(component);
            }
            if (component instanceof Container) {
                T inner = find((Container) component, type, match);
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }

    /**
     * Answers the next option pane: types input where it asks for some, then picks the option at
     * index choice (0 is OK, Yes or the first option). Gives the pane's message.
     */
    public static CompletableFuture<String> answer(String input, int choice) {
        return CompletableFuture.supplyAsync(() -> {
            JDialog dialog = window(JDialog.class, d -> find(d, JOptionPane.class,
                    p -> p.getValue() == JOptionPane.UNINITIALIZED_VALUE) != null);
            JOptionPane pane = find(dialog, JOptionPane.class, p -> true);
            edt(() -> {
                if (pane.getWantsInput()) {
                    pane.setInputValue(input);
                }
                pane.setValue(pane.getOptions() != null ? pane.getOptions()[choice] : Integer.valueOf(choice));
            });
            return String.valueOf(pane.getMessage());
        });
    }

    /**
     * Picks the file in the next file chooser.
     */
    public static CompletableFuture<Void> choose(File file) {
        return CompletableFuture.runAsync(() -> {
            JDialog dialog = window(JDialog.class, d -> find(d, JFileChooser.class, c -> true) != null);
            JFileChooser chooser = find(dialog, JFileChooser.class, c -> true);
            edt(() -> {
                chooser.setSelectedFile(file);
                chooser.approveSelection();
            });
        });
    }
}
