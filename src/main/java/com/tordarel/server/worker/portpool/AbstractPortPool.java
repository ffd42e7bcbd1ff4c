package com.tordarel.server.worker.portpool;

import com.tordarel.server.worker.errors.WorkerCommandException;

import java.util.ArrayDeque;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * The abstract pool implementation provides the base functionality to work with ports and
 * leaves a single method to implement for selecting a free port window.
 * 
 * The methods in this class maintain the map of reserved ports, do port searching
 * to find the first matching port and if no reserved port available branch out to
 * a new port window to continue by its first free port.
 * 
 * Note on port window:
 * <p>
 * For port searching, the whole port range pool is organized into windows of {@link #windowSize} consecutive ports.
 * The last window may have fewer ports, between 1 and {@link #windowSize}.
 * The ports in a window are sorted by its number and combined to a group.
 * The group of ports is used to incrementally scan for a free port.
 * Scanning for the port in a group ends when the window is fully allocated or finds some gap in ports.
 * In this case, ports outside of the window are not considered to be in the gap.
 * When the current window is full, a used window with a free port is preferred over a new window.
 * <p>
 * The {@link SimplePortPool} selects the lowest window not used in this pool,
 * {@link ClusterPortPool} uses an algorithm based on all cluster nodes.
 */
public abstract class AbstractPortPool implements PortAllocator {
    
    protected static final Logger LOG = Logger.getLogger(PortAllocator.class);

    /**
     * The size of "port window" (in number of ports) for port searching.
     */
    static int windowSize = 5;

    private final int minPort; //inclusive
    private final int maxPort; //inclusive
    
    public AbstractPortPool(int minPort, int maxPort) {
        super();
        this.minPort = minPort;
        this.maxPort = maxPort;
    }

    @Override
    public int getMinPort() {
        return minPort;
    }

    @Override
    public int getMaxPort() {
        return maxPort;
    }

    private ArrayDeque<Integer> usedWindows = new ArrayDeque<>();
    
    /**
     * The currently reserved ports, keyed by the port number relative to {@link #minPort}.
     * Allocated ports map to the absolute port number,
     * blocked ports are marked with the minus sign.
     * Released ports are removed from the map completely.
     */
    private HashMap<Integer, Integer> reservedPorts = new HashMap<Integer, Integer>();
    
    /**
     * Allocates the first free port of the current window,
     * switching to another window when the current one is full.
     * @return new port number
     * @throws WorkerCommandException 
     */
    @Override
    public synchronized int allocatePort() throws WorkerCommandException {
        // Relative port is window start plus offset, e.g. window 2 offset 1 gives 11, absolute
        // minPort + 11.
        int windowNumber = findWindow();
        int offset = firstFreeOffset(windowNumber);
        int portNumberRelative = windowStartPort(windowNumber) + offset;
        final int portNumberAbsolute = minPort + portNumberRelative;
        reservedPorts.put(portNumberRelative, portNumberAbsolute);
        return portNumberAbsolute;
    }
    
    /**
     * <p>The method tells whether the port has been allocated in the pool.
     * Blocked ports are not reported as allocated. </p>
     * 
     * <p>
     * The query is based on a map of recorded allocated and blocked ports.
     * The method does not check real port utilization against other worker processes.
     * To ensure port availability, use OS services - {@link PortAvailabilityChecker}.
     * </p>
     */
    @Override
    public synchronized boolean isAllocated(int portNumber) {
        // Searches the map values, so this is linear in the number of reserved ports.
        return (portNumber > 0) && reservedPorts.containsValue(Integer.valueOf(portNumber));
    }

    /**
     * <p>Releases the given port for reuse if it matches a previously allocated port number.
     * Takes no action otherwise, does not throw any exception.
     * </p> 
     */
    @Override
    public synchronized void releasePort(int portNumber) {
        int portNumberRelative = (portNumber - minPort);
        if (isAllocatedPort(portNumberRelative)) {
            reservedPorts.remove(Integer.valueOf(portNumberRelative));
            int windowNumber = windowOf(portNumber);
            // An emptied window leaves usedWindows, so allocateWindow may pick it again.
            releaseWindowIfEmpty(windowNumber);
        }
    }

    @Override
    public synchronized void blockPort(int portNumber) {
        int portNumberRelative = (portNumber - minPort);
        // Blocking overwrites any allocation of the port, and works for ports not allocated
        // before.
        reservedPorts.put(Integer.valueOf(portNumberRelative), Integer.valueOf(-portNumber));
        int windowNumber = windowOf(portNumber);
        releaseWindowIfEmpty(windowNumber);
    }

    @Override
    public synchronized boolean isBlocked(int portNumber) {
        return (portNumber > 0) && reservedPorts.containsValue(Integer.valueOf(-portNumber));
    }
    
    @Override
    public synchronized void unblockPort(int portNumber) {
        int portNumberRelative = (portNumber - minPort);
        if (isBlockedPort(portNumberRelative)) {
            // Unblocking does not release the window, so it can stay in usedWindows with no
            // reserved port.
            reservedPorts.remove(Integer.valueOf(portNumberRelative));
        }
    }
    
    /**
     * Selects a new window for port allocation.
     * 
     * @return the new window number
     * @throws WorkerCommandException
     */
    protected abstract int allocateWindow() throws WorkerCommandException;
    
    protected int windowStartPort(int windowNumber) {
        return windowNumber * windowSize;
    }
    
    /**
     * Absolute window number for the given {@code portNumber}. The nearest lower window multiply.
     * @param portNumber port number
     * @return window number for the given port
     */
    protected int windowOf(final int portNumber) {
        // floorDiv keeps ports below minPort in negative windows rather than rounding them into
        // window 0.
        return Math.floorDiv((portNumber - minPort),  windowSize);
    }
    
    /**
     * The last (greatest) possible window number (can be fully used, not used at all or partially used).
     * @return the greatest valid window number, inclusive
     */
    protected int getMaxWindow() {
        return windowOf(maxPort);
    }
    
    /**
     * Gets the last offset that can be used in the given window.
     * Last window can have fewer ports, window size doesn't apply
     * @param windowNumber absolute window number
     * @return the last offset inside the window, inclusive. -1 means that the window number is outside the allowed range.
     */
    protected int windowLastOffset(int windowNumber) {
        final int lastWindow = getMaxWindow();
        if (windowNumber < lastWindow) {
            return windowSize - 1;
        } else if (windowNumber == lastWindow) {
            // E.g. range 10500-10511 with size 5: max window 2, last offset 11 % 5 = 1, so it
            // holds 2 ports.
            return (maxPort - minPort) % windowSize;
        }
        return -1;
    }
    
    protected synchronized boolean isWindowUsed(int windowNumber) {
        return usedWindows.contains(windowNumber);
    }
    
    private void releaseWindowIfEmpty(int windowNumber) {
        if (countReservedInWindow(windowNumber) == 0) {
            usedWindows.remove(windowNumber);
        }
    }

    /**
     * Blocks every port of the window holding portNumber; ports outside the range are ignored.
     */
    synchronized void blockWindow(int portNumber) {
        int windowNumber = windowOf(portNumber);
        if (windowNumber >= 0 && windowNumber <= getMaxWindow()) {
            int start = windowStartPort(windowNumber);
            final int maxOffset = windowLastOffset(windowNumber);
            for (int offset = 0; offset <= maxOffset; ++offset) {
                blockPort(minPort + (start + offset));
            }
        }
    }
    
    synchronized boolean isWindowDisabled(int windowNumber) {
        int start = windowStartPort(windowNumber);
        final int maxOffset = windowLastOffset(windowNumber);
        int disabled = 0;
        for (int offset = 0; offset <= maxOffset; ++offset) {
            if (isBlockedPort(start + offset)) {
                ++disabled;
            }
        }
        // Counts against windowSize, so a shorter last window is never reported as disabled.
        return disabled == windowSize;
    }
    
    private boolean isAllocatedPort(int portNumberRelative) {
        return reservedPorts.containsKey(portNumberRelative) && (reservedPorts.get(portNumberRelative).intValue() > 0);
    }

    private boolean isBlockedPort(int portNumberRelative) {
        return reservedPorts.containsKey(portNumberRelative) && (reservedPorts.get(portNumberRelative).intValue() < 0);
    }

    private int findPartialWindow() {
        //select 1st window with a free port
        for (Integer windowNumber : usedWindows) {
            if (firstFreeOffset(windowNumber.intValue()) >= 0) {
                return windowNumber.intValue();
            }
        }
        return -1;
    }

    /**
     * Finds the first port in the window that is neither allocated nor blocked.
     * @param windowNumber absolute window number
     * @return offset of the free port inside the window, -1 if the window is full
     */
    private int firstFreeOffset(int windowNumber) {
        int start = windowStartPort(windowNumber);
        final int maxOffset = windowLastOffset(windowNumber);
        for (int offset = 0; offset <= maxOffset; ++offset) {
            // Blocked ports are keys too, so they are skipped like allocated ones.
            if (!reservedPorts.containsKey(start + offset)) {
                return offset;
            }
        }
        return -1;
    }
    
    private int countReservedInWindow(int windowNumber) {
        int start = windowStartPort(windowNumber);
        int count = 0;
        final int maxOffset = windowLastOffset(windowNumber);
        for (int offset = 0; offset <= maxOffset; ++offset) {
            if (reservedPorts.containsKey(start + offset)) {
                ++count;
            }
        }
        return count;
    }
    
    /**
     * Makes sure that the current window has at least one free port.
     * @return all-free (newly allocated) or partially-free (existing) window.
     * @throws WorkerCommandException 
     */
    private int findWindow() throws WorkerCommandException {
        if (usedWindows.isEmpty()) {
            int newWindow = allocateWindow();
            // The deque head is the current window that later allocations try first.
            usedWindows.push(newWindow);
            return usedWindows.peek().intValue();
        } else {
            int window = usedWindows.peek().intValue();
            if (firstFreeOffset(window) < 0) {
                //current window full
                window = findPartialWindow();
                if (window < 0) {
                    //no partial window, use a new window
                    window = allocateWindow();
                    usedWindows.push(window);
                } else {
                    //select a partial window, move to front
                    usedWindows.remove(Integer.valueOf(window));
                    usedWindows.push(window);
                }
            }
            return window;
        }
    }
    
    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        
        out.append("PortPool [").append(minPort).append("-").append(maxPort).append("]");
        out.append(" window size ").append(windowSize);
        out.append("\n  current window: ").append(usedWindows.peek()).append(" ").append(usedWindows);
        out.append("\n  reserved ports: ").append(reservedPorts);
        
        return out.toString();
    }

}
