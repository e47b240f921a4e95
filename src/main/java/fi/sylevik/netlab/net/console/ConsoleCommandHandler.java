package fi.sylevik.netlab.net.console;

/**
 Handles one console command.
 */

public interface ConsoleCommandHandler
{
	/** Returns the response line for the client, or null for none.
	 @param arguments The space-separated arguments, or null when there are none. */

	public String handle(String command, String[] arguments, ConsoleClient client);
}
