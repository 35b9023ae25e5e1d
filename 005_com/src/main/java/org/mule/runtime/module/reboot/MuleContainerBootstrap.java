package org.mule.runtime.module.reboot;

import com.garletia.licm.EnterpriseLicenseKey;
import com.garletia.licm.LicenseKeyException;
import com.garletia.licm.LicenseManagementFactory;
import com.garletia.licm.impl.MuleLicenseInterrupter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.Supplier;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.mule.runtime.module.reboot.api.MuleContainerBootstrapUtils;
import org.mule.runtime.module.reboot.internal.EEMuleContainerWrapper;
import org.mule.runtime.module.reboot.internal.FipsSecurityManager;
import org.mule.runtime.module.reboot.internal.LicenseKeyHandler;
import org.mule.runtime.module.reboot.internal.MuleContainerWrapper;
import org.slf4j.bridge.SLF4JBridgeHandler;
import org.tanukisoftware.wrapper.WrapperListener;
import org.tanukisoftware.wrapper.WrapperManager;
import org.tanukisoftware.wrapper.event.WrapperEvent;
import org.tanukisoftware.wrapper.event.WrapperEventListener;

/**
 * Handles various Mule container startup tasks.
 */
public class MuleContainerBootstrap {

    private static final String MULE_MODULE_BOOT_POM_FILE_PATH = "META-INF/maven/org.mule.module/mule-module-boot/pom.properties";
    /**
     * This is completed once by the validation thread, with the key or with the failure.
     * awaitLicenseValidation blocks on it.
     */
    private static CompletableFuture<EnterpriseLicenseKey> LICENSE_VALIDATION = new CompletableFuture<>();
    public static final String TESTING_MODE_PROPERTY_NAME = "mule.testingMode";

    /**
     * Each row is name, whether it takes an argument (parsed as a boolean) and description. Only
     * installLicense and main take a value.
     */
    public static final String[][] CLI_OPTIONS = { { "main", "true", "Main Class" },
            { "installLicense", "true", "Replace current license with new license supplied" },
            { "unInstallLicense", "false", "Uninstall current license" },
            { "verifyLicense", "false", "Prints currently installed license details" },
            { "version", "false", "Show product and version information" } };

    /**
     * These are written by the validation thread and read through isBypassLicenseCheck.
     */
    public static boolean eval = false;
    public static boolean testingMode = false;

    /**
     * Main entry point.
     *
     * @param args command line args
     * @throws Exception if anything goes wrong
     */
    public static void main( String[] args ) throws Exception {
        // The default JUL root handlers are dropped before installing the bridge, so JUL records
        // are not logged twice.
        SLF4JBridgeHandler.removeHandlersForRootLogger();
        SLF4JBridgeHandler.install();
        String[] muleCommandArgs = null;
        Integer exitCode = null;
        String errorMessage = null;

        //License check
        try
        {
            CommandLine cmd = parseCommandLine(args);
            muleCommandArgs = cmd.getArgs();
            // A null result means no license option was given, and the container should start
            // while validation runs in the background.
            exitCode = handleLicenseKey(cmd);
        }
        catch (Exception ex)
        {
            System.out.println(ex.getMessage());
            exitCode = 1;
            errorMessage = ex.getMessage();
        }

        //FIPS security check
        try {
            FipsSecurityManager securityMgr = new FipsSecurityManager();
            if (securityMgr.isFipsEnabled()) {
                securityMgr.configureFips();
            }
        } catch(Exception ex) {
            System.out.println("Error found when trying to configure FIPS: " + ex.getMessage());
            exitCode = 2;
            errorMessage = ex.getMessage();
        }

        if (null != exitCode)
        {
            // The wrapper must be started, with a listener that does nothing, before it can be
            // asked to stop with an exit code.
            WrapperManager.start(new WrapperListener()
            {
                @Override
                public Integer start(String[] args) { return null;}
                @Override
                public int stop(int i) { return i; }
                @Override
                public void controlEvent(int i) { }
            }, new String[0]);

            haltAndCatchFire(exitCode, errorMessage);
        }
        else
        {
            // This runs only when neither check set an exit code.
            prepareBootstrapPhase();

            System.out.println("Starting the Mule Container...");

            WrapperManager.start(new EEMuleContainerWrapper(), muleCommandArgs);
        }
    }

    /**
     * Java Service Wrapper way of stopping the runtime on early bootstrap phase.
     * @param exitCode non-zero for non-successful operation
     * @param message the optional message to be printed in the log file
     */
    private static void haltAndCatchFire(Integer exitCode, String message)
    {
        // The message is written to the wrapper log at most once, however many events fire.
        WrapperManager.addWrapperEventListener(new WrapperEventListener()
        {
            private boolean errorAlreadyLogged = false;

            @Override
            public void fired(WrapperEvent wrapperEvent)
            {
                if (!errorAlreadyLogged && null!=message)
                {
                    WrapperManager.log(5, message);
                    errorAlreadyLogged = true;
                }
            }
        }, 4L);

        // A null message leaves the listener silent. An empty one is logged as an empty line.
        WrapperManager.stop(exitCode);
    }

    private static void validateLicense(Supplier<LicenseKeyHandler> licenseKeyHandler) {
        // Validation runs on its own thread, so startup is not held up. Its outcome is only
        // observed through awaitLicenseValidation.
        new Thread(() -> doValidateLicense(licenseKeyHandler)).start();
    }

    private static void doValidateLicense(Supplier<LicenseKeyHandler> licenseKeyHandler) {
        try {
            final EnterpriseLicenseKey key = licenseKeyHandler.get().validate();
            // A null key counts as invalid and is reported as a LicenseKeyException.
            if (key != null) {
                if (isTestingMode()) {
                    // Testing mode is recorded from the system property together with the key's
                    // evaluation flag.
                    setKey(key, true);
                    System.out.println();
                    System.out.println("Running Mule in testing mode");
                    System.out.println();
                    LICENSE_VALIDATION.complete(key);
                } else {
                    setKey(key, false);
                    System.out.println();
                    System.out.println("Valid license key --> " + key);
                    System.out.println();
                }
                LICENSE_VALIDATION.complete(key);
            } else {
                LICENSE_VALIDATION.completeExceptionally(new LicenseKeyException());
            }
        } catch (Exception e) {
            LICENSE_VALIDATION.completeExceptionally(e);
        }
    }

    /**
     * In testing mode this returns without waiting, even if validation is still pending or has
     * failed.
     */
    public static void awaitLicenseValidation() {
        //if in testing mode then there is no need to do license check
        if(isTestingMode())
        {
            return;
        }

        try {
            LICENSE_VALIDATION.get();
        } catch (ExecutionException e) {
            final Throwable cause = e.getCause();
            // A LicenseKeyException prints its own console message and logs an empty one. Other
            // causes log the wrapped exception's message.
            if (cause instanceof LicenseKeyException) {
                printInvalidLicenseMessage();
                haltAndCatchFire(1, "");
            } else {
                haltAndCatchFire(1, e.getMessage());
            }
        } catch (Exception e) {
            // Interruption and other non-execution failures propagate unchecked instead of
            // stopping the wrapper.
            throw new RuntimeException(e);
        }
    }

    private static void printInvalidLicenseMessage() {
        System.out.println("Invalid license key, stopping now");
    }

    /**
     * The parameter is named with an underscore so it does not shadow the static field.
     */
    private static void setKey(EnterpriseLicenseKey key, boolean _testingMode) {
        eval = key.isEvaluation();
        testingMode = _testingMode;
    }

    private static boolean isTestingMode() {
        // The property counts when it is present with any value, including an empty one.
        if (System.getProperty(TESTING_MODE_PROPERTY_NAME) != null) {
            return true;
        }
        return false;
    }

    /**
     * Performs tasks required to prepare the system for bootstraping
     *
     * @throws Exception
     */
    private static void prepareBootstrapPhase() throws Exception {
        setSystemMuleVersion();
    }

    /**
     * Determines the MULE_HOME directory by checking the follwoing:
     * <ul>
     * <li>system property 'mule.home' is set (passed as -Dmule.home=/my/home)</li>
     * </ul>
     *
     * @return a File refrence to the MULE_HOME directory
     * @throws Exception
     */
    public static File lookupMuleHome() throws Exception {
        File muleHomeDirectory = null;
        String muleHomeVar = System.getProperty("mule.home");

        // Was the var set manually?
        if (null != muleHomeVar) {
            //Check for empty or reference to itself
            if (!"".equals(muleHomeVar.trim()) && !"%MULE_HOME%".equals(muleHomeVar)) {
                // Ensure a canonical URL
                muleHomeDirectory = new File(muleHomeVar).getCanonicalFile();
            }
        }

        // The path must exist and be a directory. Otherwise the lookup fails instead of returning
        // null.
        if (null != muleHomeDirectory && muleHomeDirectory.exists() && muleHomeDirectory.isDirectory()) {
            return muleHomeDirectory;
        }

        throw new IllegalArgumentException("Either the system property mule.home is not set or does not " + "contain a valid directory.");
    }

    /**
     * Detereming the MULE_BASE directory by checking the follwoing:
     * <ul>
     * <li>system property 'mule.base' is set (passed as -Dmule.base=/my/base)</li>
     * </ul>
     *
     * @return a File refrence to the MULE_BASE directory, or null if it is not set
     * @throws Exception
     */
    public static File lookupMuleBase() throws Exception {
        // Unlike lookupMuleHome, an unset, blank or placeholder value returns null, and existence
        // is not checked.
        File muleHomeDirectory = null;
        String muleBaseVar = System.getProperty("mule.base");

        // Was the var set manually?
        if (null != muleBaseVar) {
            // Ensure that the var is not null and not empty
            //Check for empty or reference to itself
            if (!"".equals(muleBaseVar.trim()) && !"%MULE_BASE%".equals(muleBaseVar)) {
                // Ensure a canonical URL
                muleHomeDirectory = new File(muleBaseVar).getCanonicalFile();
            }
        }

        return muleHomeDirectory;
    }

    public static boolean isBypassLicenseCheck() {
        return eval || testingMode;
    }

    public static long getWrapperPID() {
        return WrapperManager.getWrapperPID();
    }

    public static long getJavaPID() {
        return WrapperManager.getJavaPID();
    }

    /**
     * Retrieves the Mule version using maven properties file and sets the "mule.version" system property.
     */
    private static void setSystemMuleVersion() {
        InputStream mavenPropertiesFile = null;
        try {
            // The version comes from the boot module's Maven pom.properties, looked up relative to
            // MuleContainerWrapper's loader.
            URL artifact = MuleContainerBootstrapUtils.getResource(MULE_MODULE_BOOT_POM_FILE_PATH, MuleContainerWrapper.class);
            mavenPropertiesFile = artifact.openStream();
            Properties pom = new Properties();
            pom.load(mavenPropertiesFile);
            System.setProperty("mule.version", pom.getProperty("version"));
            // The reference version appends the current epoch milliseconds, for example
            // 4.1.0-1700000000000, so it differs on every start.
            System.setProperty("mule.reference.version", pom.getProperty("version") + '-' + new Date().getTime());
        } catch (Exception e) {
        } finally {
            if (mavenPropertiesFile != null) {
                try {
                    mavenPropertiesFile.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private static CommandLine parseCommandLine(String[] args) throws ParseException {
        Options options = new Options();
        for (String[] element : CLI_OPTIONS) {
            options.addOption(element[0], Boolean.parseBoolean(element[1]), element[2]);
        }

        final BasicParser parser = new BasicParser();
        // Stopping at the first non-option passes the remaining arguments through cmd.getArgs() to
        // the container unparsed.
        return parser.parse(options, args, true);
    }

    /**
     * Handles the license and version options of the command line, or starts the license validation when none is given.
     *
     * @param cmd the parsed command line
     * @return the exit code when the process has to stop, or null to go on starting the container
     * @throws Exception
     */
    private static Integer handleLicenseKey(CommandLine cmd) throws Exception {
        // The handler and key are built only if a branch needs them, so plain startup creates the
        // key handler only on the validation thread.
        LazySupplier<LicenseKeyHandler> licenseKeyHandler = new LazySupplier<>(LicenseKeyHandler::new);
        LazySupplier<EnterpriseLicenseKey> key = new LazySupplier<>(LicenseManagementFactory.getInstance().createLicenseKey("mule-ee"));

        // Only one license option is handled, in the order install, uninstall, verify. Each
        // returns an exit code, so the container never starts afterwards.
        if (cmd.hasOption("installLicense")) {
            String strLicenseKeyFile = cmd.getOptionValue("installLicense");
            File keyFile = new File(strLicenseKeyFile);
            // Existence is checked up front so a missing file gives a clear message. The exception
            // turns into exit code 1 in main.
            if (!keyFile.exists()) {
                throw new IOException("License key file - " + strLicenseKeyFile + " not found!");
            }
            //Load the EnterpriseLicenseKey
            key.get().setLicenseKeyFile(strLicenseKeyFile);
            final EnterpriseLicenseKey install = licenseKeyHandler.get().install(key.get());
            System.out.println();
            System.out.println("Installed license key.");
            System.out.println(install);
            System.out.println();
            return 0;
        } else if (cmd.hasOption("unInstallLicense")) {
            licenseKeyHandler.get().unInstall();
            System.out.println();
            System.out.println("Uninstalled license key.");
            System.out.println();
            return 0;
        } else if (cmd.hasOption("verifyLicense")) //terminate after license key verification
        {
            // The already-validated key is wrapped directly. No lazy computation happens here.
            key = new LazySupplier<>(licenseKeyHandler.get().validate());
            if (key.get() != null) {
                System.out.println();
                System.out.println("Valid license key --> " + key.get());
                System.out.println();
                return 0;
            } else {
                return 1;
            }
        } else if (cmd.hasOption("version")) {
            Properties pom = new Properties();
            try (InputStream in = MuleContainerBootstrapUtils.getResource(MULE_MODULE_BOOT_POM_FILE_PATH, MuleContainerWrapper.class).openStream()) {
                pom.load(in);
            }
            System.out.println("Product: " + pom.getProperty("name"));
            System.out.println("Version: " + pom.getProperty("version"));
            return 0;
        }

        validateLicense(licenseKeyHandler);
        return null;
    }

    /**
     * Disposes the license interrupter used during bootstrap.
     */
    public static void dispose() {
        MuleLicenseInterrupter.dispose();
    }

    /**
     * Supplier that computes its value lazily, at most once.
     */
    private static class LazySupplier<T> implements Supplier<T> {

        /**
         * Volatile makes double-checked locking publish the value. Initialized is written last,
         * after value and the supplier are set.
         */
        private volatile boolean initialized = false;
        private T value;
        private Supplier<T> valueSupplier;

        public LazySupplier(Supplier<T> supplier) {
            this.valueSupplier = supplier;
        }

        public LazySupplier(T value) {
            this.value = value;
            this.initialized = true;
            this.valueSupplier = null;
        }

        @Override
        public T get() {
            if (!initialized) {
                synchronized (this) {
                    if (!initialized) {
                        this.value = valueSupplier.get();
                        // The supplier is released after its single use.
                        valueSupplier = null;
                        initialized = true;
                    }
                }
            }
            return value;
        }
    }

}
