/*
 * Parses command-line options and then either runs one short task (encrypt a password, upload
 * logs, print the version or print help) or starts the long-running service. The service path
 * bridges java.util.logging into SLF4J, builds the Spring context from ApplicationConfig, starts
 * the MulticastConfigListener bean and the AmqpListener, and then parks the main thread on WAITER
 * until interrupt() is called. Static fields carry state between the steps: parseArgs sets options
 * and commandLine, which doEncryptPassword and showHelp read later, and listen needs context.
 * Shutdown closes the AMQP Connection bean, interrupts the other non-daemon threads, closes the
 * context and exits the JVM.
 */
package vc.bjn.catalyst.listenerservice;

import com.rabbitmq.client.Connection;

import java.io.Console;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.bridge.SLF4JBridgeHandler;
import org.springframework.beans.factory.BeanDefinitionStoreException;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import vc.bjn.catalyst.common.BuildVersion;
import vc.bjn.catalyst.crypto.AesSecretKeyPasswordEncrypter;
import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.listenerservice.config.ApplicationConfig;
import vc.bjn.catalyst.listenerservice.listener.AmqpListener;
import vc.bjn.catalyst.listenerservice.listener.MulticastConfigListener;
import vc.bjn.catalyst.listenerservice.logsender.LogSender;

/**
 * Startup for the Relay Listener Service.
 *
 * Creates the Spring context and gets the AmqpListener going to service incoming
 * AMQP commands from Relay.
 */
public class ListenerServiceMain
{
  private static final Logger   LOGGER               = LoggerFactory.getLogger(ListenerServiceMain.class);

  /**
   * Set by createSpringContext, so it is null until start has reached that step.
   */
  public static ConfigurableApplicationContext context;

  private static Options        options;
  private static CommandLine    commandLine;
  /**
   * Set by interrupt() and read by listen's wait loop. The flag keeps a notify that arrives before
   * the wait from being lost.
   */
  private static boolean        interrupted          = false;
  private static final Object   WAITER               = new Object();

  /**
   * Recorded by listen only after amqpListener.listen() returns. An interrupt() before that only
   * sets the flag and notifies.
   */
  private static Thread      mainThread;

  public static void main(String[] args)
  {
      // Options are checked in a fixed order, so with several given only the first of
      // encrypt-password, upload-logs, version and help runs. With none of them, the service
      // starts.
      commandLine = parseArgs(args);

      if (commandLine.hasOption("encrypt-password"))
      {
          doEncryptPassword();
      }
      else if (commandLine.hasOption("upload-logs"))
      {
          doUploadLogs();
      }
      else if (commandLine.hasOption("version"))
      {
          showVersion();
      }
      else if (commandLine.hasOption("help"))
      {
          showHelp();
      }
      else
      {
          ListenerServiceMain.start();
      }
  }

  /**
   * Set up AMQP/communication with Relay, then wait until interrupted.
   */
  protected static void start()
  {
      LOGGER.info("Blue Jeans Relay Listener Service starting.");

      bridgeJulLogging();
      createSpringContext();

      context.getBean(MulticastConfigListener.class).start();

      // this will block until the service is interrupted, then shut down all of the threads
      // and exit the program
      ListenerServiceMain.listen();
  }

  protected static CommandLine parseArgs(String[] args)
  {
    // Kept in a static field because showHelp prints from it, so parseArgs must run before
    // showHelp.
    options = new Options();

    // -e takes zero to two values. doEncryptPassword uses them only when exactly two are given.
    options.addOption(
        OptionBuilder
        .withArgName("username> <password")
        .hasOptionalArgs(2)
        .withDescription("encrypt Relay password to store in " + ApplicationConfig.CONFIG_FILENAME)
        .withLongOpt("encrypt-password")
        .create("e"));

    options.addOption("u", "upload-logs",  false, "upload recent log files and config data for analysis");
    options.addOption("v", "version",      false, "show version information");
    options.addOption("h", "help",         false, "show this help");

    CommandLineParser parser      = new PosixParser();

    try
    {
      return parser.parse(options, args);
    }
    catch (ParseException e)
    {
        // A parse failure, such as an unknown option, ends main with an unchecked exception and a
        // stack trace, not the help text.
        throw new RuntimeException(e);
    }
  }

  protected static void doEncryptPassword()
  {
      final String[] optionValues = commandLine.getOptionValues("encrypt-password");

      String username;
      String password;

      // For example, "-e alice" gives one value, so both the username and the password are asked
      // for on the console.
      if (optionValues == null || optionValues.length != 2)
      {
          Console console = System.console();
          // System.console() is null when the process has no interactive terminal. The method then
          // prints the usage line and returns without encrypting.
          if (console == null)
          {
              System.err.println("No console to ask on: give the username and password, --encrypt-password <username> <password>");
              return;
          }
          console.printf("username: ");
          username = console.readLine();
          console.printf("password: ");
          password = new String(console.readPassword());
      }
      else
      {
          password = optionValues[1];
          username = optionValues[0];
      }

      try
      {
          // The username's UTF-8 bytes go in as the second argument.
          // ExchangeClientConfig.configureAuthentication passes the username's bytes to decrypt
          // when it reads the stored value back.
          String encrypted = new AesSecretKeyPasswordEncrypter().encrypt(password, username.getBytes("UTF-8"));

          System.out.println(encrypted);
      }
      catch (EncryptionException | UnsupportedEncodingException e)
      {
          // Failures are only printed, and main then returns normally.
          e.printStackTrace();
      }
  }

  protected static void doUploadLogs()
  {
      new LogSender().readEmailAndSendLogs();
  }

  protected static void showVersion()
  {
      BuildVersion buildVersion = BuildVersion.get();

      System.out.println("Blue Jeans Relay Listener Service");
      System.out.println("version:   " + buildVersion.getVersion());
      System.out.println("revision:  " + buildVersion.getRevision());
      System.out.println("build:     " + buildVersion.getBuild());

      // show the build date in Pacific time
      System.out.println("date:      " + buildVersion.getDate().withZone(DateTimeZone.forID("America/Los_Angeles")));
  }

  protected static void showHelp()
  {
      // The test on os.name chooses an empty string on Windows.
      final String forceNewline =
              System.getProperty("os.name").startsWith("Windows")
                  ? ""
                  : "\u00a0\n"; // a non-breaking space keeps the blank line in the help output

      final String jarFilename = "listenerservice.jar";
      String cmdLineSyntax = "java -jar " + jarFilename;
      final String globalHeader = forceNewline + "options:\n" + forceNewline;

      final String header =
              "\n" +
              "With no additional options, the Listener Service will connect to Relay and listen for commands.\n" +
              globalHeader;

      final String footer =
              "\n" +
              "Configuration settings will be read from " + ApplicationConfig.CONFIG_FILENAME + " in the same directory as the JAR.\n" +
              "An alternate path to " + ApplicationConfig.CONFIG_FILENAME + " may be specified with\njava -D" + ApplicationConfig.CONFIG_PROPERTY + "=../myconfig.properties -jar " + jarFilename;

      // 78 is the column width the help text is wrapped to.
      new HelpFormatter().printHelp(78, cmdLineSyntax, header, options, footer);
  }

  private static void createSpringContext()
  {
      try
      {
          // Building the context loads the properties file and creates the singleton beans at this
          // point. registerShutdownHook then makes the context close when the JVM exits.
          context = new AnnotationConfigApplicationContext(ApplicationConfig.class);
          context.registerShutdownHook();
      }
      catch (BeanDefinitionStoreException e)
      {
          // The extra "missing" log line appears only when the cause's class is exactly
          // FileNotFoundException and its message names the config file. Every
          // BeanDefinitionStoreException ends the process with status 1.
          if (    e.getCause() != null
               && e.getCause().getClass().equals(FileNotFoundException.class)
               && e.getCause().getMessage().contains(ApplicationConfig.CONFIG_FILENAME))
          {
              LOGGER.error("missing {}", ApplicationConfig.CONFIG_FILENAME);
          }
          e.printStackTrace();
          System.exit(1);
      }
  }

  /**
   * Method to tell this program to shut down all threads and exit.
   */
  public static void interrupt()
  {
      // The flag is set before the notify, so the wait loop in listen stops even if it has not yet
      // reached wait().
      ListenerServiceMain.interrupted = true;

      synchronized (WAITER)
      {
          WAITER.notify();
      }

      // Interrupting the main thread also breaks its wait() with an InterruptedException, which
      // listen catches before going on to shut down.
      if (mainThread != null && mainThread.isAlive())
      {
          mainThread.interrupt();
      }
  }

  private static void listen()
  {
      final AmqpListener amqpListener = context.getBean(AmqpListener.class);

      amqpListener.listen();

      mainThread = Thread.currentThread();

      try
      {
          synchronized (WAITER)
          {
            // The loop rechecks the flag after every wakeup, so a wakeup without interrupt() waits
            // again.
            while (!interrupted)
            {
                WAITER.wait();
            }
          }
      }
      catch (InterruptedException e)
      {
          LOGGER.info("Interrupted, exiting");
      }

      LOGGER.info("Shutting down Listener Service.");

      Connection connection = context.getBean(Connection.class);

      if (connection != null)
      {
          try
          {
              // The argument is a timeout in milliseconds. Any failure while closing is ignored,
              // so the remaining shutdown steps still run.
              connection.close(1000);
          }
          catch (Throwable e)
          {
          }
      }

      // Threads are interrupted before the context is closed.
      interruptAllThreads();

      context.close();

      // The process exits with status 1 on this path as well.
      System.exit(1);
  }

  private static void interruptAllThreads()
  {
      // Find root ThreadGroup
      ThreadGroup rootGroup = Thread.currentThread( ).getThreadGroup( );
      ThreadGroup parentGroup;

      // Climbing to the root group lets enumerate see every thread in the JVM, not only those in
      // this thread's group.
      while ( ( parentGroup = rootGroup.getParent( ) ) != null )
      {
          rootGroup = parentGroup;
      }

      // activeCount is only an estimate, so the array starts at twice that size and doubles while
      // enumerate fills it completely, because a full array may have left threads out. For
      // example, 10 active threads give 20 slots, and if all 20 come back filled the array grows
      // to 40.
      Thread[] threads = new Thread[ rootGroup.activeCount( ) * 2 ];

      while (rootGroup.enumerate( threads, true ) == threads.length)
      {
          threads = new Thread[threads.length * 2];
      }

      for ( final Thread t : threads )
      {
          // enumerate fills the array from the start, so the first null marks the end of the list.
          if (t == null)
          {
              break;
          }
          // Daemon threads and the calling thread are skipped.
          if (t.isAlive() && !t.isDaemon() && (t != Thread.currentThread()))
          {
              LOGGER.debug("Interrupting thread {}", t.getName());
              t.interrupt();
          }
      }
  }

  private static void bridgeJulLogging()
  {
      // The existing root handlers are removed before the bridge is installed, so each JUL record
      // goes only through SLF4J.
      SLF4JBridgeHandler.removeHandlersForRootLogger();
      SLF4JBridgeHandler.install();
  }
}
