package fi.sylevik.netlab.net.console;

import fi.sylevik.netlab.net.Util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.Socket;

/**
 A single socket-based client for a console server.
 */

public class ConsoleClient
	implements Runnable
{
	public static final String DEFAULT_EXIT = "exit";

	private Console console = null;
	private Socket socket = null;
	private InputStream in_stream = null;
	private OutputStream out_stream = null;
	private String exit_string = DEFAULT_EXIT;
	private Thread runnerThread;

	public ConsoleClient(Console console, Socket sock)
	{
		socket = sock;
		this.console = console;
	}

	/**
	 * Every return after the null checks calls clientFinished exactly once. Without a console
	 * there is nothing to notify.
	 */
	public void run()
	{
		BufferedWriter out;
		BufferedReader in;

		if (socket == null)
		{
			Util.log("Socket is null.", this);
			console.clientFinished(this);
			return;
		}
		else if (console == null)
		{
			Util.log("No console reference given.", this);
			return;
		}

		try
		{
			in_stream = socket.getInputStream();
			out_stream = socket.getOutputStream();
		}
		catch (IOException e2)
		{
			Util.log_error("Failed to open client stream ("+
						   e2.getMessage()+").", this);

			console.clientFinished(this);

			return;
		}

		try
		{
			in = new BufferedReader(new InputStreamReader(in_stream, "UTF-8"));
			out = new BufferedWriter(
				new OutputStreamWriter(out_stream, "UTF-8"));
		}
		catch (UnsupportedEncodingException e)
		{
			Util.log_error("Failed to open client stream ("+
						   e.getMessage()+").", this);

			console.clientFinished(this);

			return;
		}

		try
		{
			// A prompt is written before the first read and after every handled line, whether or
			// not there was a response.
			out.write("> ");
			out.flush();

			while (true)
			{
				// Null means the peer closed the connection, or stop() closed the socket. Either
				// ends the loop, followed by closing the socket and clientFinished below.
				String line = in.readLine();

				if (line == null)
					break;
				
				// This is an exact, case-sensitive match on the whole line. "exit " is not the
				// exit command and goes to the console as an ordinary command.
				if (line.compareTo(exit_string) == 0)
				{
					socket.close();
					Util.log_debug("Closed console connection due to user request.", this);
					console.clientFinished(this);
					return;
				}
				else
				{
					String response;

					// Only send responses if there was something to send.
					
					if ((response = console.handleClientLine(this, line)) != null &&
						response.length() != 0)
					{
						out.write(response);
						out.newLine();
					}

					out.write("> ");
					out.flush();
				}
			}
		}
		catch (IOException e)
		{
			Util.log_error("Failed to read client stream ("+
						   e.getMessage()+").", this);
		}

		// The peer closed the connection or the read failed: either way the socket is closed.
		try
		{
			socket.close();
		}
		catch (IOException e) {}
		console.clientFinished(this);
	}

	/** Sets the exit command for this client. */

	public void setExitCommand(String exit) { exit_string = exit; }

	public InputStream getInputStream() { return in_stream; }
	public OutputStream getOutputStream() { return out_stream; }

	public void start() { start(true); }

	public void start(boolean daemon)
	{
		if (runnerThread == null)
		{
			runnerThread = new Thread(this, "ConsoleClient");
			runnerThread.setDaemon(daemon);
			runnerThread.start();
		}
	}

	public void stop()
	{
		// Closing the socket ends the reading loop in run(), also before run() has opened the
		// streams.
		
		try
		{
			socket.close();
		}
		catch (IOException e)
		{
			Util.log_error("Exception when closing streams ("+
						   e.getMessage()+")", this);
		}
	}
}
