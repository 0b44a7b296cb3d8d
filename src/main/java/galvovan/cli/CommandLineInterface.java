/*
 * Runs one command-line command and turns its outcome into a process exit code. startCLI passes
 * the arguments to execute, which drops a trailing -user.home= word, checks the command against
 * the four known names, starts the extension framework and then either hands off to export or
 * drives an AutoExtensionUpdater. The framework is stopped in a finally block on every path once
 * the try is entered. export splits its words into options and key=value parameters, may switch
 * the store to a named repository through openRepository, and passes the rest to CustomExportCLI.
 */
package galvovan.cli;

import galvovan.repository.manager.LocalRepositorySourceModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extender.update.AutoExtensionUpdater;
import se.pelrabex.extender.update.Extension;
import se.pelrabex.extender.update.ExtensionManager;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.connection.MTLocalRepositoryConnection;

/**
 * Runs one command with the extension framework started, then exits with the command's code.
 */
public class CommandLineInterface {

    /**
     * Printed to standard error whenever execute or export rejects the command line, and always
     * paired with exit code 2.
     */
    private static final String USAGE = String.join(System.lineSeparator(),
            "Usage:",
            "  export (-profile FILE | -profileName NAME) (-output DIR | -upload NAME) [-repository NAME] [key=value ...]",
            "  installextensions",
            "  checkextensions",
            "  updateextensions");

    public static void startCLI(String[] args) {
        // System.exit ends the JVM with execute's code. execute is package-private and returns the
        // code instead, so it can be called without ending the process.
        System.exit(execute(args));
    }

    /**
     * Runs the command in args, a trailing -user.home=... left out, and gives the exit code: 0
     * when it succeeded, 1 when it failed and 2 for a wrong command line.
     */
    static int execute(String[] args) {
        // The list is copied into an ArrayList because the list from Arrays.asList has a fixed
        // size, and the remove calls below would throw UnsupportedOperationException on it.
        List<String> words = new ArrayList<>(Arrays.asList(args));
        // Only the final word is checked. The same word anywhere else reaches the command
        // unchanged.
        if (!words.isEmpty() && words.get(words.size() - 1).startsWith("-user.home=")) {
            words.remove(words.size() - 1);
        }
        // With no words left the command is the empty string, which fails the check below. For
        // example, args {"-user.home=/x"} prints the usage and returns 2.
        String command = words.isEmpty() ? "" : words.remove(0);
        if (!Arrays.asList("export", "installextensions", "checkextensions", "updateextensions").contains(command)) {
            System.err.println(USAGE);
            return 2;
        }
        // The framework is started only after the command is known, so a usage error here exits
        // without starting it. The finally block still calls stop for every return inside the try,
        // including export's own usage returns of 2.
        try {
            ExtensionFramework.start();
            if ("export".equals(command)) {
                return export(words);
            }
            // The three extension commands share one updater. installextensions installs; the
            // other two first ask check for the available updates.
            AutoExtensionUpdater updater = new AutoExtensionUpdater();
            if ("installextensions".equals(command)) {
                updater.install();
            } else {
                List<ExtensionManager.UpdateInfo> updates = updater.check();
                List<Extension> extensions = new ArrayList<>();
                // A null result from check counts as no updates, so checkextensions prints nothing
                // and updateextensions passes an empty list.
                for (ExtensionManager.UpdateInfo update : updates == null ? new ArrayList<ExtensionManager.UpdateInfo>() : updates) {
                    extensions.add(update.getExtension());
                    if ("checkextensions".equals(command)) {
                        // Prints one line per update: the extension's name, a space, then the
                        // versions in their toString form.
                        System.out.println(update.getExtension().getName() + " " + update.getVersions());
                    }
                }
                if ("updateextensions".equals(command)) {
                    // Prints the name of each extension that the updater passes to the callback.
                    updater.update(extensions, extension -> System.out.println(extension.getName()));
                }
            }
            // Reached only when the command did not throw; an exception skips hideAll and goes to
            // the catch.
            updater.hideAll();
            return 0;
        } catch (Exception ex) {
            // The stack trace is logged below INFO, so a root level of INFO, as LogSetup sets it,
            // hides it. The user sees only the message, or toString when the message is null.
            Logger.getLogger(CommandLineInterface.class.getName()).log(Level.FINE, null, ex);
            System.err.println(ex.getMessage() != null ? ex.getMessage() : ex.toString());
            return 1;
        } finally {
            ExtensionFramework.stop();
        }
    }

    /**
     * Parses the export words, checks the required combinations and runs the export. Returns 2 for
     * a malformed line and 0 after the export; any failure in between is thrown to execute, which
     * returns 1.
     */
    private static int export(List<String> words) throws Exception {
        Map<String, String> options = new HashMap<>();
        Map<String, String> parameters = new HashMap<>();
        for (int i = 0; i < words.size(); i++) {
            String word = words.get(i);
            // A word starting with "-" takes the next word as its value, whatever that word is, so
            // "-output -upload" makes "-upload" the output path. A repeated option keeps its last
            // value. A final "-" word with nothing after it falls through to the tests below.
            if (word.startsWith("-") && i + 1 < words.size()) {
                options.put(word, words.get(++i));
            } else if (word.contains("=")) {
                // The word is split at the first '=' only, so a=b=c gives key "a" and value "b=c".
                // A later duplicate key replaces the earlier one.
                parameters.put(word.substring(0, word.indexOf('=')), word.substring(word.indexOf('=') + 1));
            } else {
                System.err.println(USAGE);
                return 2;
            }
        }
        boolean profileGiven = options.containsKey("-profile") || options.containsKey("-profileName");
        // Needs one profile source and one destination. When both -profile and -profileName are
        // given, -profile is used below, and -output and -upload may both be set.
        if (!profileGiven || !(options.containsKey("-output") || options.containsKey("-upload"))) {
            System.err.println(USAGE);
            return 2;
        }
        // Without -repository the store's current connection is left as it is.
        if (options.containsKey("-repository")) {
            openRepository(options.get("-repository"));
        }
        CustomExportCLI cli = new CustomExportCLI(parameters);
        if (options.containsKey("-profile")) {
            cli.setProfileFile(new File(options.get("-profile")));
        } else {
            cli.setProfileName(options.get("-profileName"));
        }
        if (options.containsKey("-upload")) {
            cli.setUploadProfileName(options.get("-upload"));
        }
        // Without -output the argument is null, and -upload reaches the export only through
        // setUploadProfileName.
        cli.export(options.containsKey("-output") ? new CustomExportCLI.CliFileUpload(new File(options.get("-output"))) : null);
        return 0;
    }

    /**
     * Searches every repository under the local repository folder, nested folders included, and
     * makes the first one whose name matches exactly the store's connection. No match throws,
     * which execute reports with exit code 1.
     */
    private static void openRepository(String name) throws Exception {
        MTStore store = ExtensionFramework.getStore();
        for (MTLocalRepositoryConnection repository : new LocalRepositorySourceModel(store).getAllRepositories()) {
            if (repository.getName().equals(name)) {
                store.setDataSourceConnection(repository);
                return;
            }
        }
        throw new IllegalArgumentException("No repository named " + name);
    }
}
