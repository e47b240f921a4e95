package fi.sylevik.netlab.net;

import fi.sylevik.netlab.util.Pair;
import fi.sylevik.netlab.util.TaskExecutor;
import fi.sylevik.netlab.util.func.Func;
import fi.sylevik.netlab.util.func.Promise;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

/**
 * <p>Implements functions that simplify creating and tearing down network streams.</p>
 */
public class Sockets {
    /**
     * Milliseconds. It is used as both the connect timeout and the read timeout, but only on the
     * bound path in ConnectWorker. A change affects every later connection.
     */
    public static int SO_TIMEOUT = 5 * 1000;

    /**
     * <p>Opens (raw) streams to DST_HOST:DST_PORT, localling binding to BIND_IF.</p>
     *
     * <p>If <code>bind_if</code> is <code>null</code>, a socket connection is bound to any interface.</p>
     *
     * <p>The task is delegated to a ConnectWorker started in the taskExecutor.</p>
     *
     * @param dstHost Destination host address hostname.
     * @param dstPort Destination host port number.
     * @param bindAddress Address on a local network interface to be bound locally for the outgoing
     *                    connection. If <code>null</code>, then no explicit binding is done.
     * @param taskExecutor Function used to execute the {@link ConnectWorker}.
     * @return Promise of a pair of streams connected to the destination end-point.
     *         The pair consists of an input-stream and an output-stream.
     * @see Promise
     */
    public static Promise<Pair<InputStream,OutputStream>> openStreams (
            final String dstHost, final int dstPort, final InetAddress bindAddress, final Func.f2v<TaskExecutor.Task,Boolean> taskExecutor
    ) {
        // Adapts the socket promise. It resolves with the socket's streams and rejects with either
        // the connect error or an IOException from getting the streams.
        final Promise<Pair<InputStream,OutputStream>> ret = new Promise<Pair<InputStream, OutputStream>>();

        openSocket(dstHost, dstPort, bindAddress, taskExecutor)
            .then(new Func.f1v<Socket>() {
                @Override
                public void invoke(Socket socket) {
                    try {
                        final InputStream in = socket.getInputStream();
                        final OutputStream out = socket.getOutputStream();
                        ret.resolve(new Pair<InputStream, OutputStream>(in, out));
                    } catch (IOException e) {
                        ret.reject(e);
                    }
                }
            })
            .or(new Func.f1v<Throwable>() {
                @Override
                public void invoke(final Throwable error) {
                    ret.reject(error);
                }
            }
        );

        return ret;
    }

    /**
     * <p>Opens a bound socket to DST_HOST:DST_PORT, localling binding to BIND_IF.</p>
     *
     * <p>If <code>bind_if</code> is <code>null</code>, a socket connection is bound to any interface.</p>
     *
     * <p>The task is delegated to a ConnectWorker started in the taskExecutor.</p>
     *
     * @param dstHost Destination host address hostname.
     * @param dstPort Destination host port number.
     * @param bindAddress Address on a local network interface to be bound locally for the outgoing
     *                    connection. If <code>null</code>, then no explicit binding is done.
     * @param taskExecutor Function used to execute the {@link ConnectWorker}.
     * @return Promise of a connected socket.
     *
     * @see Promise
     */
    public static Promise<Socket> openSocket (
            final String dstHost,
            final int dstPort,
            final InetAddress bindAddress,
            final Func.f2v<TaskExecutor.Task,Boolean> taskExecutor
    ) {
        final Promise<Socket> ret = new Promise<Socket>();

        final ConnectWorker task = new ConnectWorker(
                dstPort, dstHost, bindAddress,
                new Func.f1v<Socket>() {
                    @Override
                    public void invoke(Socket socket) {
                        ret.resolve(socket);
                    }
                },
                new Func.f1v<Throwable>() {
                    @Override
                    public void invoke(Throwable error) {
                        ret.reject(error);
                    }
                }
        );

        // The connect runs inside the executor. The promise is settled from whichever thread
        // executes the task.
        taskExecutor.invoke(task, true);

        return ret;
    }

    /**
     * Resolves the destination, connects, and calls exactly one of onDone or onError per
     * execute().
     */
    private static class ConnectWorker implements TaskExecutor.Task {
        private final Func.f1v<Socket> onDone;
        private final Func.f1v<Throwable> onError;

        private final int port;
        private final String address;
        private final InetAddress bind_addr;

        public ConnectWorker (
                final int port,
                final String address,
                final InetAddress bindAddress,
                final Func.f1v<Socket> onDone,
                final Func.f1v<Throwable> onError
        ) {
            this.onDone = onDone;
            this.onError = onError;
            this.port = port;
            this.address = address;
            this.bind_addr = bindAddress;
        }

        @Override
        public void execute() {
            InetAddress remote_addr;
            // resolve destination address:port
            try {
                Util.log_debug("Destination address: " + this.address, this);

                // Accepts a literal address or a hostname. A hostname lookup may block on DNS.
                remote_addr = InetAddress.getByName(address);
                // A link-local IPv6 destination needs a scope id to pick the outgoing link.
                // Copying the bind address's scope id makes the remote address use the same
                // interface the socket is bound to. IPv4 pairs are left as resolved.
                if ((remote_addr instanceof Inet6Address) && (this.bind_addr instanceof Inet6Address)) {
                    int scope_id = ((Inet6Address)this.bind_addr).getScopeId();
                    remote_addr = Inet6Address.getByAddress(
                            remote_addr.getHostAddress(),
                            remote_addr.getAddress(),
                            scope_id
                    );
                }

                Util.log_debug("Resolved to: " + remote_addr.getHostAddress(), this);
            } catch (UnknownHostException e) {
                Util.log_verbose("Failed to open streams (" + this.address + ":" + this.port + "). (" + e.getMessage() + ")", this);
                invokeOnError(e);
                return;
            }
            // Looked up before branching so its value also appears in the failure log. Only the
            // bound path uses it, and a value of 0 or less means no free port was found.
            int local_port = Util.findUnusedEphemeralPort(this.bind_addr);
            Socket socket = null;

            try {
                // Does it make more sense to bind to all interfaces?
                if (this.bind_addr == null) {
                    // Unbound path: the OS chooses the local address and port, and no connect or
                    // read timeout is set.
                    socket = new Socket(remote_addr, this.port);
                } else {
                    if (local_port <= 0) {
                        Util.log_error("Couldn't find a free port.", this);
                        invokeOnError(new Exception("Couldn't find a free port."));
                        return;
                    }
                    // Created unconnected so the timeout and local binding can be applied before
                    // connect.
                    socket = new Socket();
                    socket.setSoTimeout(SO_TIMEOUT);

                    final SocketAddress bindAddr = new InetSocketAddress(this.bind_addr, local_port);
                    // If the port was taken after it was found, bind throws and the catch below
                    // reports it.
                    socket.bind(bindAddr);

                    final SocketAddress connectAddr = new InetSocketAddress(remote_addr, this.port);
                    socket.connect(connectAddr, Sockets.SO_TIMEOUT);
                }
            } catch (IOException e) {
                Util.log_verbose("Failed to open link (" + this.address + ":" + this.port + "). (" + e.getMessage() + ")", this);

                Util.log_debug("remote_addr: " + remote_addr.getHostAddress()
                                + ", remote port: " + this.port
                                + ", bind_addr: " + this.bind_addr
                                + ", local port: " + local_port,
                        this
                );

                // socket is non-null only on the bound path; closing it releases the bound port.
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException e1) {
                        Util.log_debug("Failed to close socket (" + e1.getMessage() + ").", this);
                    }
                }
                invokeOnError(e);
                return;
            }

            // Ownership of the connected socket passes to the onDone callback.
            this.onDone.invoke(socket);
        }

        @Override
        public void stop() {

        }

        private void invokeOnError (final Throwable t) {
            onError.invoke(t);
        }
    }
}
