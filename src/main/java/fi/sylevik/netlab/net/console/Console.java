package fi.sylevik.netlab.net.console;

import fi.sylevik.netlab.net.ServerSocketListener;
import fi.sylevik.netlab.net.ServerSocketThread;
import fi.sylevik.netlab.net.Util;

import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 A text console for serving a socket-based control interface.
*/

public class Console
	implements ServerSocketListener
{
	// Public interfaces for handlers & callbacks.

	public static interface ShutdownCallback
	{
		public void didShutdown(Console c);
	}

	/**
	 * A registered command name with inclusive minimum and maximum counts of the space-separated
	 * arguments after it.
	 */
	public static class Command
	{
		public String command;
		public int maxArgs, minArgs;
		public ConsoleCommandHandler handler;
	}

	// Members.

	public final static int DEFAULT_PORT = 6677;

	private InetAddress bindAddr;
	private Map<String,Command> commandHandlers = new HashMap<String,Command>();
	private ConsoleCommandHandler unknownHandler = null;
	private ConsoleCommandHandler malformedHandler = null;
	private final List<ShutdownCallback> shutdownCallbacks = new ArrayList<ShutdownCallback>();
	private final List<ConsoleClient> clients = new ArrayList<ConsoleClient>();
	private int port = DEFAULT_PORT;
	private String intf = null;
	private String exit_cmd = null;
	private ServerSocketThread serverSocket = null;
	private Thread serverSocketRunner;

	/** Constructs a new Console that binds to the default port and IP address. */

	public Console()
	{
	}

	/** Constructs a new Console that binds to the given port and network
	 interface name. The interface name can be null (implying default). */

	public Console(int port, String netInterface)
	{
		// A non-positive port is logged and replaced by DEFAULT_PORT, whereas the InetAddress
		// constructor throws instead.
		if (port <= 0)
		{
			Util.log("Creating console with bad port number ("+port+
					 "). Using default port instead (6677).", this);
		}
		else
			this.port = port;
		
		// An empty name is treated like null, so intf stays null and the socket binds to the
		// default.
		if (netInterface == null || netInterface.length() == 0)
			Util.log("No network interface given to console, using default.", this);
		else
			intf = netInterface;

		// One more thing: if we have a specific interface, set up server socket
		// for binding to it. Otherwise, just bind to default socket.
		if (intf != null)
			serverSocket = new ServerSocketThread(this.port, intf);
		else
			serverSocket = new ServerSocketThread(this.port);

		configureServerSocket(serverSocket);
	}

	/** Constructs a new Console that binds to the given port and IP address
	 (address can be null). */

	public Console(int port, InetAddress bindAddress)
	{
		bindAddr = bindAddress;

		if (port <= 0)
			throw new IllegalArgumentException("Port must be positive (found '"+port+"').");
		else if (port > 65535)
			throw new IllegalArgumentException("Port cannot be greater than 65535 (found '"+port+"').");
		else
			this.port = port;

		serverSocket = new ServerSocketThread(this.port, bindAddr);
		configureServerSocket(serverSocket);
	}

	/** Constructs a new Console that binds to the given port and the
	 default network interface. */

	public Console(int port) { this(port, (String)null); }

	private void configureServerSocket(ServerSocketThread ss)
	{
		ss.addListener(this);

		// Clearing serverSocket here is what clientFinished checks. Whichever finishes last, the
		// server thread or the last client, fires the shutdown callbacks.
		serverSocket.addShutdownCallback(new ServerSocketListener.ShutdownCallback()
		{
			public void didShutdown(ServerSocketThread thread)
			{
				Util.log_debug("ServerSocketThread shut down.", Console.this);

				serverSocket = null;
				serverSocketRunner = null;
				
				synchronized (clients)
				{
					// Only notify the shutdown callbacks if the ConsoleClients have
					// been shut down as well

					if (clients.size() == 0)
						invokeShutdownCallbacks();
				}
			}
		});
	}

	/** Starts the Console, making it accept connections. The event loop
	 for the console is run on its own thread. */

	public void start() { start(true); }

	public void start(boolean daemon)
	{
		// The runner is null before the first start and again after the server thread reports
		// shutdown. A start while it is running only logs an error.
		if (serverSocketRunner == null)
		{
			// A server thread that has shut down cannot run again, so a new one is made.
			if (serverSocket == null)
			{
				if (intf != null)
					serverSocket = new ServerSocketThread(port, intf);
				else
					serverSocket = new ServerSocketThread(port, bindAddr);
				configureServerSocket(serverSocket);
			}
			serverSocketRunner = new Thread(serverSocket, "Console");
			serverSocketRunner.setDaemon(daemon);
			serverSocketRunner.start();
			Util.log_normal("Started console thread.", this);
		}
		else
			Util.log_error("Trying to start console that is already running.", this);
	}

	/** Stops the Console, closing the server connection and all client connections.
	 Note that any shutdown callbacks will be called only after all open
	 client connections have finished. */

	public void stop()
	{
		// The runner is null when the console was never started or the server has already shut
		// down. The clients are stopped either way.
		if (serverSocketRunner != null)
		{
			serverSocket.stop();
			serverSocketRunner.interrupt();
		}
		else
			Util.log_verbose("Trying to shut down console that is already stopped.", this);

		// Iterate through all the client connections and stop them. The lock keeps a client that
		// finishes meanwhile from removing itself during the loop.

		synchronized (clients)
		{
			for (ConsoleClient c : clients)
				c.stop();
		}
	}

	/** Stops the Console, setting a callback that will be invoked
	 when all open connections have finished.
	 @param callback	A Console.ShutdownCallback to call. */

	public void stop(ShutdownCallback callback)
	{
		// The callback is registered before stopping so it is in place when shutdown completes.
		addShutdownCallback(callback);
		stop();
	}

	/** Sets a handler function for a command.
	 @param command Name of the command.
	 @param numArgsMin Minimum number of arguments for the command.
	 @param numArgsMax Maximum number of arguments for the command.
	 @param handler ConsoleCommandHandler for handling the command if received. */

	public void setCommand(String command, int numArgsMin, int numArgsMax, ConsoleCommandHandler handler)
	{
		if (command == null || command.length() == 0)
			Util.log_verbose("Tried to set handler for empty command.", this);
		else if (handler == null)
			Util.log_verbose("Tried to set null handler for command '"+command+"'.", this);
		else
		{
			// Store the command together with its argument limits.

			Command c = new Command();
			c.command = command;
			c.maxArgs = numArgsMax;
			c.minArgs = numArgsMin;
			c.handler = handler;

			// Setting a command that already exists replaces its handler and limits.
			commandHandlers.put(command, c);

			Util.log_verbose("Set handler for command '"+command+"'.", this);
		}
	}
	
	/** Sets a handler for all unknown command calls. */

	public void setUnknownCommandHandler(ConsoleCommandHandler handler)
	{
		unknownHandler = handler;
	}

	/** Sets a handler for all malformed commands (too many or
	 too few arguments). */

	public void setMalformedCommandHandler(ConsoleCommandHandler handler)
	{
		malformedHandler = handler;
	}

	/**
	 * Splits at the first space only. "test a" gives command "test" with args ["a"]. A line with
	 * no space gives null args. "help " gives args [""], which counts as one argument. Returning
	 * null means the client sends no response line.
	 */
	String handleClientLine(ConsoleClient client, String line)
	{
		if (line == null || line.trim().length() == 0)
			return null;

		int i = line.indexOf(' ');

		if (i < 0)
			i = line.length();

		String ret = null;
		String command = line.substring(0, i);
		String[] args = null;

		if (i < line.length())
			args = line.substring(i + 1).split(" ");

		if (commandHandlers.containsKey(command))
		{
			Command c = commandHandlers.get(command);

			// Null args count as zero arguments. The upper limit is only checked when there are
			// args. Both limits are inclusive.
			if ((args == null && c.minArgs > 0) ||
				(args != null &&args.length < c.minArgs) ||
				(args != null && args.length > c.maxArgs))
			{				
				Util.log_verbose("Incorrect number of arguments for command '"+command+"'.", this);

				// With no malformed handler set, ret stays null and the client only sees the next
				// prompt.
				if (malformedHandler != null)
					ret = malformedHandler.handle(command, args, client);
			}
			else
			{
				Util.log_debug("Invoking handler for '"+command+"'.");
				ret = c.handler.handle(command, args, client);
			}
		}
		else if (command.compareTo("") != 0)
		{
			Util.log_verbose("Unknown command '"+command+"', invoking handler.");
			if	(unknownHandler != null)
					ret = unknownHandler.handle(command, args, client);
		}

		return ret;
	}

	/** Sets a command that will disconnect any client
	 that writes it. */

	public void setExitCommand(String exit)
	{
		// The exit command is copied into each client in newSocket, so it only affects clients
		// that connect after this call.
		exit_cmd = exit;
	}

	/** Returns a description of the console. */
	
	public String toString()
	{
		String ret = "Console, port: " + port;

		if (intf != null)
			ret += ", interface: " + intf;
		else if (bindAddr != null)
			ret += ", address: " + bindAddr.getHostAddress();
		
		return ret + ", clients: " + clients.size();
	}

	/**
	 * Shutdown callbacks fire only when the last client leaves after the server thread is already
	 * gone.
	 */
	void clientFinished(ConsoleClient client)
	{
		synchronized (clients)
		{
			clients.remove(client);

			// If also ServerSocketThread is gone, fire the callbacks
			// if any.

			if (clients.size() == 0 && serverSocket == null)
				invokeShutdownCallbacks();
		}

		Util.log_debug("Client finished, "+clients.size()+" client(s) left.", this);
	}

	public void newSocket(Socket s)
	{
		ConsoleClient c = new ConsoleClient(this, s);

		if (exit_cmd != null)
			c.setExitCommand(exit_cmd);

		synchronized (clients)
		{
			clients.add(c);
		}
		c.start(true);
	}

	public void error(String error, boolean fatal)
	{
		Util.log_error("Console error: "+error+
					   ", fatal="+(fatal ? "Yes" : "No"), this);
	}

	// Shutdown callbacks.

	public void addShutdownCallback(ShutdownCallback callback)
	{
		synchronized (shutdownCallbacks)
		{
			// A callback that is added twice is kept once.
			if (!shutdownCallbacks.contains(callback))
				shutdownCallbacks.add(callback);
		}
	}

	public void removeShutdownCallback(ShutdownCallback callback)
	{
		synchronized (shutdownCallbacks)
		{
			shutdownCallbacks.remove(callback);
		}
	}

	private void invokeShutdownCallbacks()
	{
		synchronized (shutdownCallbacks)
		{
			// Callbacks run while this lock is held, and also the clients lock when called from
			// clientFinished or the server shutdown callback.
			for (ShutdownCallback cb : shutdownCallbacks)
				cb.didShutdown(this);
		}
	}
}
