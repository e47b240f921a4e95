/*
 * Runs a Console on port 8877 with three commands and a shutdown callback, then keeps the process
 * alive with an idle thread so clients can connect and try the commands.
 */
package fi.sylevik.netlab.net.testing;

import fi.sylevik.netlab.net.Util;
import fi.sylevik.netlab.net.console.Console;
import fi.sylevik.netlab.net.console.ConsoleClient;
import fi.sylevik.netlab.net.console.ConsoleCommandHandler;

public class ConsoleTester
{
	private static Console console;
	
	public static void main(String[] args)
	{
		Util.setLogStream(System.out);
		Util.setLogLevel(3);
		
		console = new Console(8877);
		
		HelpHandler hh = new HelpHandler();
		TestHandler th = new TestHandler();
		StopHandler sh = new StopHandler();
		
		console.setCommand("help", 0, 0, hh);
		// "test abc" returns "Test (abc).", while "test" or "test a b" is malformed and, with no
		// malformed handler set, gets no reply.
		console.setCommand("test", 1, 1, th);
		console.setCommand("stop", 0, 0, sh);
		
		console.addShutdownCallback(new Console.ShutdownCallback()
			{
				public void didShutdown(Console c)
				{
					System.out.println("*** Console shutdown callback ***");
				}
			});
		
		console.start();

		// Sleep "forever".
		
		Thread t = new Thread(new Runnable()
			{
				public void run()
				{
					while (true)
					{
						synchronized (this)
						{
							try
							{
								wait();
							}
							catch (InterruptedException e)
							{
								
							}
						}
					}
				}
			});

		// console.start() runs its thread as a daemon, so this non-daemon thread, waiting forever
		// and ignoring interrupts, keeps the JVM running after main returns.
		t.start();
	}
	
	public static class TestHandler
		implements ConsoleCommandHandler
	{
		public String handle(String command, String[] arguments, ConsoleClient client)
		{
			String ret = null;
			
			Util.log_normal("Got test command.", this);
			
			if (arguments != null && arguments.length == 1)
				ret = "Test ("+arguments[0]+").";
			else
				Util.log_error("Test handler did not receive correct number of arguments.");
			
			return ret;
		}
	}
	
	public static class StopHandler
		implements ConsoleCommandHandler
	{
		public String handle(String command, String[] arguments, ConsoleClient client)
		{
			// Stops the server and every client, including the one that sent this command.
			console.stop();
			return "Stopping";
		}
	}
	
	public static class HelpHandler
		implements ConsoleCommandHandler
	{
		public String handle(String command, String[] arguments, ConsoleClient client)
		{
			Util.log_normal("Got help command.", this);
			
			return "Commands:\ntest - test command";
		}
	}
}
