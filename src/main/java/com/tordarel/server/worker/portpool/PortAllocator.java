package com.tordarel.server.worker.portpool;

import com.tordarel.server.worker.errors.WorkerCommandException;

/**
 * A thread safe pool of port numbers. Maintains information
 * on allocated ports in the selected port range.
 * 
 * Every allocated port must be later released or blocked.
 * 
 * Call {@link #allocatePort()} to allocate a port from the pool of specified range.
 * All allocated ports must be later released by a call to {@link #releasePort(int)}
 * or blocked by {@link #blockPort(int)}. 
 * 
 * The method {@link #isAllocated(int)} tells whether the given port was previously allocated.
 * 
 * Blocked ports are known as {@link #isBlocked(int)} and can be later released by {@link #unblockPort(int)}.
 * 
 */
public interface PortAllocator {

    /**
     * Bounds of the pool range, both inclusive; ports outside them are never returned by
     * allocatePort.
     */
    public int getMinPort();
    public int getMaxPort();
    
    /**
     * Allocates the next free port.
     * The port can be later released by {@link #releasePort(int)}.
     * @return port number
     * @throws WorkerCommandException no free port available
     */
    public int allocatePort() throws WorkerCommandException;

    /**
     * Tells whether the port is currently allocated.
     * @param port port number to be checked
     * @return true for allocated, false for free ports
     */
    public boolean isAllocated(int port);

    /**
     * Releases the given port for reuse.
     * Port number must be one of allocated ports. Otherwise, this is no-op.
     * The released port can be later allocated by {@link #allocatePort()}.
     * @param port port number
     */
    public void releasePort(int port);

    /**
     * Marks the given port as no longer available for future allocations.
     * The blocked port must be later unblocked by {@link #unblockPort(int)}.
     * @param port port number
     */
    public void blockPort(int port);

    /**
     * Tells whether the given port number has been blocked earlier
     * and not unblocked since.
     * @param port port number
     * @return true for blocked ports, false for free ports
     */
    public boolean isBlocked(int port);

    /**
     * Releases the given port for reuse.
     * Port number must be one of blocked ports. Otherwise, this is no-op.
     * The released port may be allocated by {@link #allocatePort()}.
     * @param port port number
     */
    public void unblockPort(int port);

}
