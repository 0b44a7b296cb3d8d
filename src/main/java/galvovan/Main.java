/*
 * Starts the application. It sets JVM-wide system properties for XPath, TLS trust, certificate
 * issuer fetching and locale providers, initialises logging and proxy handling, then chooses GUI
 * or command-line mode from the first argument. An optional last argument of the form
 * -user.home=path, with %VAR% references expanded, overrides user.home before either mode starts.
 */
package galvovan;

import galvovan.cli.CommandLineInterface;
import galvovan.logg.LogSetup;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.geom.AffineTransform;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import se.pelrabex.mt.proxy.ProxySetup;

public class Main {
    
    /**
     * Returns true when the default screen's default transform is not the identity, that is when
     * the platform scales drawing, for example with a 2x transform on a high-density display.
     */
    public static boolean isHiDPIDisplay()
	{
        GraphicsConfiguration gfxConfig = GraphicsEnvironment.
           getLocalGraphicsEnvironment().
           getDefaultScreenDevice().
           getDefaultConfiguration();
        AffineTransform transform = gfxConfig.getDefaultTransform();
		return !(transform.isIdentity());
	}

    public static void dumpThreadStack(Thread t) {
        StringBuilder sb = new StringBuilder();
        sb.append('\n');
        try {
            for (StackTraceElement e : t.getStackTrace()) {
                sb.append(e.toString());
                sb.append('\n');
            }
        } catch (SecurityException ex) {
            // Swallow if we are not allowed to dump the stack
        }
    }
	
    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) throws Exception {
        System.setProperty("javax.xml.xpath.XPathFactory:http://java.sun.com/jaxp/xpath/dom", "net.sf.saxon.xpath.XPathFactoryImpl");
        
        new AppData(Application.getVersion());
        LogSetup.init();
        
        if (Application.WINDOWS) 
        {
            Logger.getLogger(Main.class.getName()).info("Setting javax.net.ssl.trustStoreType=WINDOWS-ROOT");
            try 
            {
				// This call only checks that the Windows-ROOT key store type exists; if it does
				// not, the KeyStoreException skips the property and TLS keeps its default trust
				// store.
				KeyStore.getInstance("Windows-ROOT");
				System.setProperty("javax.net.ssl.trustStoreType", "Windows-ROOT");
			} 
            catch (KeyStoreException ex) 
            {
				Logger.getLogger(Main.class.getName()).log(Level.SEVERE,
						"Failed to set javax.net.ssl.trustStoreType=WINDOWS-ROOT", ex);
			}
		}
        
        
        Logger.getLogger(Main.class.getName()).info("Setting com.sun.security.enableAIAcaIssuers=true");
		System.setProperty("com.sun.security.enableAIAcaIssuers", "true");
		
		ProxySetup.initialize();
        
        Logger.getLogger(Main.class.getName()).log(Level.INFO, "Running with arguments: {0}", Arrays.asList(args));

        System.setProperty("java.locale.providers", "COMPAT,CLDR");

        if(args.length > 0) {
            // Last 'arg' is special, set user.home=ppp if present
            if(args.length > 1) {
                // Only checked when there are at least two arguments, so a lone -user.home=...
                // argument selects command-line mode with no further arguments. The argument also
                // stays in the array handed to the CLI.
                int last = args.length - 1;
                if(args[last].startsWith("-user.home=")) {
                    String[] split = args[last].split("=");
                    // A value containing a further '=' splits into more than two parts and is
                    // ignored, leaving user.home unchanged.
                    if(split.length == 2) {
                        String expanded = expandEnv(split[1]);
                        System.setProperty("user.home",  expanded);
                    }
                }
            }
            if("-gui".equals(args[0])) {
                Application.runGUI();
            }
            else if("-usb".equals(args[0])) {
                Logger.getLogger(Main.class.getName()).log(Level.INFO, "USB start no longer available");
                System.exit(0);
            }
            else if("-jnlp".equals(args[0])) {
                Logger.getLogger(Main.class.getName()).log(Level.INFO, "Java WebStart no longer available");
                System.exit(0);
            }
            else {
				// Any first argument other than -gui, -usb or -jnlp selects command-line mode;
				// that first argument is dropped and the rest go to the CLI.
				System.setProperty("se.pelrabex.commandline", Boolean.toString(true));
                CommandLineInterface.startCLI(Arrays.copyOfRange(args, 1, args.length));
            }
        }
        else {
            Application.runGUI();
        }
    }

    /**
     * Used for setting user.home.
     * 
     * Expands %ENVIRONMENT% variables
     */
    private static String expandEnv(String arg) {
        // Each %NAME% token is looked up with the name upper-cased, and unset variables become
        // empty; with HOME=/u/a, '%home%/data' becomes '/u/a/data'.
        Pattern pat = Pattern.compile("\\%([A-Za-z0-9_]+)\\%");
        Matcher m = pat.matcher(arg);
        String value = arg;
        while(m.find()) {
            String envValue = System.getenv(m.group(1).toUpperCase());
            if(envValue == null) {
                envValue = "";
            }
            // Quoting makes the token match literally, and quoteReplacement keeps any $ or \ in
            // the value literal; every occurrence of the token is replaced at once, and because m
            // scans the original arg, inserted values are never expanded again.
            pat = Pattern.compile(Pattern.quote(m.group(0)));
            value = pat.matcher(value).replaceAll(Matcher.quoteReplacement(envValue));
        }
        return value;
    }
    
}
