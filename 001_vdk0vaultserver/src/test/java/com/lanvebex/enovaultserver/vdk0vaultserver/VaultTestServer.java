/*
 * Builds the server once per JVM and shares it through static fields: main, session, properties,
 * the temporary folder and the port. start writes an adjusted copy of the bundled settings, names
 * it in the vault.properties system property, builds and wires the server objects, and runs
 * RunApplication on a daemon thread. connect calls start first, so any test can be the first to
 * touch the server. main and spawn run the same server in a child JVM that reports its port on
 * standard output.
 */
package com.lanvebex.enovaultserver.vdk0vaultserver;

import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultProperties;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultClientComImpl;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultTrace;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Vector;

/**
 * One server for all tests, on the shipped settings with an in-memory H2 database and storage
 * folders in a temporary folder. It is built as VaultServerMain builds it after the licence check
 * (which the licence-server stand-in always refuses), then serves requests over the ORB stand-in.
 */
final class VaultTestServer
{
    static VaultServerMain main;
    static IVSSession session;
    static ENOVIVaultProperties properties;
    static Path folder;
    static int port;

    static void start() throws Exception
    {
        start(new String[0]);
    }

    /** Starts the server; each "key=value" given overrides a setting. */
    static synchronized void start(String[] overrides) throws Exception
    {
        // Synchronized and returning once main is set, so all tests share one server and overrides
        // passed to a later start are ignored.
        if (null != main)
            return;
        folder = Files.createTempDirectory("vault");
        Files.createDirectories(folder.resolve("secured"));
        Files.createDirectories(folder.resolve("tmp"));
        Properties settings = new Properties();
        try (InputStream in = VaultTestServer.class.getResourceAsStream("/vaultserver.properties"))
        {
            settings.load(in);
        }
        // Port 0 makes the system pick a free port; the socket is closed at once so the server can
        // bind that port.
        try (ServerSocket free = new ServerSocket(0))
        {
            port = free.getLocalPort();
        }
        // DB_CLOSE_DELAY=-1 keeps the in-memory database while no connection is open, and INIT
        // runs the schema script whenever a connection is made.
        settings.setProperty("VaultServer_DBURL", "jdbc:h2:mem:vault;MODE=DB2;DB_CLOSE_DELAY=-1;LOCK_TIMEOUT=10000;"
                             + "INIT=RUNSCRIPT FROM 'classpath:vault-schema.sql'");
        settings.setProperty("VaultServer_Default_Secured_StorageLocation", folder.resolve("secured").toString());
        settings.setProperty("VaultServer_Default_Tmp_StorageLocation", folder.resolve("tmp").toString());
        settings.setProperty("VaultServer_DaemonPort", Integer.toString(port));
        settings.setProperty("VaultServer_ThreadNumber", "2");
        // Split at the first '='; an override without one makes substring throw.
        for (String override : overrides)
            settings.setProperty(override.substring(0, override.indexOf('=')), override.substring(override.indexOf('=') + 1));
        Path file = folder.resolve("vaultserver.properties");
        try (OutputStream out = new FileOutputStream(file.toFile()))
        {
            settings.store(out, null);
        }
        // Set before new VSSession, which reads its settings from this file.
        System.setProperty("vault.properties", file.toString());

        // VaultServerMain.BuildApplicationEnvironment, from the point after the licence.
        main = new VaultServerMain();
        VaultServerMain._VaultServerMain = main;
        // The client and trace classes run in this same JVM and are told they are inside the
        // server.
        VaultTrace._IsInVaultServer = true;
        VaultClientComImpl.m_bvIsInServer = true;
        session = new VSSession(null, null);
        session.open();
        properties = session.getIVaultProperties();
        set("m_IVSSession", session);
        set("m_VaultServerMain_Name", properties.getProperty("VaultServer_Name"));
        set("m_VaultServerMain_DaemonPort", properties.getProperty("VaultServer_DaemonPort"));
        set("m_VaultServerMain_TimeOut", Integer.valueOf(-1));
        // Read back from the session's properties, so an override of VaultServer_ThreadNumber
        // applies here.
        int threads = Integer.parseInt(properties.getProperty("VaultServer_ThreadNumber"));
        VSComImpl.initComImpl(new String[0]);
        main.m_VSComImpl = new VSComImpl(session);
        session.setIVSCom(main.m_VSComImpl);
        main.m_VSComImpl.registerIOCallback(main);
        VSThreadFilter filter = new VSThreadFilter(main.m_VSComImpl);
        set("m_VSThreadFilter", filter);
        main.m_VSDispatcherList = new Vector();
        main.m_VSThreadGroup = new ThreadGroup("VSThreadGroup");
        // The commit dispatcher comes first, with _nvPriority 0, followed by VSThread-1 to
        // VSThread-n; all are daemon threads, so none keeps the JVM alive.
        VSDispatcher thread = new VSDispatcher(main.m_VSThreadGroup, "VSCommitThread", filter, main.m_VSComImpl);
        thread.setDaemon(true);
        thread._nvPriority = 0;
        main.m_VSDispatcherList.addElement(thread);
        for (int i = 1; i <= threads; i++)
        {
            thread = new VSDispatcher(main.m_VSThreadGroup, "VSThread-" + i, filter, main.m_VSComImpl);
            thread.setDaemon(true);
            main.m_VSDispatcherList.addElement(thread);
        }
        set("m_ThreadNumber", Integer.valueOf(threads + 1));
        ((VSSession) session).setThreadGroup(main.m_VSThreadGroup);
        IVSUserSessionFactory factory = (IVSUserSessionFactory) session;
        // The catcher and the cache threads are built only when their setting is exactly true,
        // each with its own VSDataSource and fresh oid.
        if ("true".equals(properties.getProperty("VaultServer_VSForWCV")))
        {
            VSWCDocsCatcher.m_VSWCDocsCatcher = new VSWCDocsCatcher(properties, session, factory,
                    new VSDataSource(session.getIVSDBCnxPool(), session, newOId()));
            VSWCDocsCatcher.m_VSWCDocsCatcher.setDaemon(true);
            VSWCDocsCatcher.m_VSWCDocsCatcher.start();
        }
        if ("true".equals(properties.getProperty("VaultServer_Cache")))
        {
            main.m_VSCacheManager = new VSCacheManager(properties, session, factory, (IVSDocumentInSession) session,
                    new VSDataSource(session.getIVSDBCnxPool(), session, newOId()));
            main.m_VSCacheManager.setDaemon(true);
            main.m_VSCacheManager.start();
            main.m_VSCCommunityManager = new VSCCommunityManager();
            main.m_VSCCommunityScout = new VSCCommunityScout("VSCCommunityScout", main.m_VSCCommunityManager, properties);
            main.m_VSCCommunityScout.setDaemon(true);
            main.m_VSCCommunityScout.start();
        }

        // BeginApplication runs on this thread; RunApplication goes to a daemon thread so start
        // can return while it serves, and an exception from it is only printed.
        main.BeginApplication();
        Thread run = new Thread(() -> {
            try { main.RunApplication(); } catch (Exception e) { e.printStackTrace(); }
        }, "RunApplication");
        run.setDaemon(true);
        run.start();
        // Tries the port every 50 ms, at most 100 times, about five seconds; start returns even if
        // the port never opens.
        for (int i = 0; i < 100 && !listening(); i++)
            Thread.sleep(50);
    }

    static byte[] newOId()
    {
        byte[] oid = new byte[16];
        com.lanvebex.enovaultclientjava.jnivault.OID.getOID(oid);
        return oid;
    }

    /** The test server alone in its own process, with the settings given: it prints its port, then serves. */
    public static void main(String[] args) throws Exception
    {
        // The PORT line is flushed so spawn can read it, and joining the current thread keeps the
        // process running until it is ended from outside or by shutdown.
        start(args);
        System.out.println("PORT " + port);
        System.out.flush();
        Thread.currentThread().join();
    }

    /** A test server in a second JVM, and the port it listens on. */
    static Process spawn(int[] portOut, String... overrides) throws Exception
    {
        // The same java binary and class path as this JVM, with this class as the main class.
        java.util.List<String> command = new java.util.ArrayList<>(java.util.List.of(
            System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
            VaultTestServer.class.getName()));
        command.addAll(java.util.List.of(overrides));
        // Standard error joins the output, which is read until a PORT line; if the child ends
        // without one, portOut[0] keeps its old value.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        java.io.BufferedReader out = new java.io.BufferedReader(new java.io.InputStreamReader(process.getInputStream()));
        for (String line = out.readLine(); null != line; line = out.readLine())
        {
            if (line.startsWith("PORT "))
            {
                portOut[0] = Integer.parseInt(line.substring(5));
                break;
            }
        }
        // Reads the rest of the output in the background so the child does not block on a full
        // pipe.
        Thread drain = new Thread(() -> { try { while (out.read() >= 0) { } } catch (Exception e) { } });
        drain.setDaemon(true);
        drain.start();
        return process;
    }

    /**
     * True as soon as a TCP connection to the port succeeds; the socket is closed at once.
     */
    private static boolean listening()
    {
        try (java.net.Socket s = new java.net.Socket("127.0.0.1", port))
        {
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    private static void set(String name, Object value) throws Exception
    {
        // Sets a private field of VaultServerMain on main by name; a wrong name throws
        // NoSuchFieldException out of start.
        Field field = VaultServerMain.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(main, value);
    }

    /** A new client connection to the test server. */
    static VaultClientComImpl connect() throws Exception
    {
        start();
        return VaultClientComImpl.getVCComImplInstance("VaultServer", "127.0.0.1", port, true);
    }
}
