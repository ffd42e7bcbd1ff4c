package com.tordarel.server.cluster.jgroups;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.jgroups.Address;
import org.jgroups.Event;
import org.jgroups.Message;
import org.jgroups.PhysicalAddress;
import org.jgroups.annotations.Property;
import org.jgroups.protocols.pbcast.NAKACK2;
import org.jgroups.util.Digest;
import org.jgroups.util.SeqnoList;
import org.jgroups.util.Table;

/**
 *
 * <p>Keeps members who left the view in the xmit_table until they stay inaccessible
 * longer than a timeout, and limits the number of retransmit requests per message.
 * </p>
 */
public class NAKACKx extends NAKACK2 {

    /**
     * Delivered messages are kept this many seqnos behind the stable point; with highest delivered
     * 5000 the purge goes up to 4000.
     */
    @Property(description = "Number of messages kept in the \"sent messages buffer\" even though they were reported" +
            " as delivered")
    protected int gc_lag = 1000;
    
	/**
	 * Counted per sender and per last missing seqno; on reaching this count the range is purged
	 * instead of requested again.
	 */
	@Property(description = "Max number of re-transmit requests. Then the messages are considered as unreachable.")
	protected int xmit_max_retransmit_requests = 600;
	
	@Property(description = "How long we keep obsolete member in the xmit-table. Time in millis.")
	protected long xmit_table_obsolete_member_timeout = TimeUnit.HOURS.toMillis(1);
    
    @Property(description = "Interval between printing xmit_table content. The print happens as a response " +
    		"to a STABLE event. Time in millis.")
    protected long xmit_table_print_interval = TimeUnit.HOURS.toMillis(2);
    
    /**
     * Synchronized map, but iteration and key copying still need to hold its lock explicitly.
     */
    protected Map<Address,Long> xmit_table_obsolete_member_timestamp = Collections.synchronizedMap(new HashMap<Address, Long>());
    
    /**
     * Plain HashMap, guarded by its own lock; entries are removed when the limit is hit or the
     * range has been delivered, and with the sender when it is purged as obsolete.
     */
    protected Map<Address, Map<Long, Integer>> xmit_counter = new HashMap<Address, Map<Long,Integer>>();
    
    protected long last_xmit_table_print_time = System.currentTimeMillis();

    /**
     * Unlike the parent, members that left keep their xmit_table entries and are only timestamped
     * as obsolete; the entry is dropped later in stable once the timeout has passed.
     */
    @Override
    protected void adjustReceivers(List<Address> members) {
    	Set<Address> keys = xmit_table.keySet();
    	Map<Address, PhysicalAddress> physicalMap = getPhysicalAddresses();
    	log.info("Adjusting receivers, current members in the view: " + formatAddressList(members, physicalMap) +
    			", current members in the xmit_table: " + formatAddressList(keys, physicalMap));
        for (Iterator<Address> it = keys.iterator(); it.hasNext();) {
    		Address addr = it.next();
    		//if the member is missing in the current view
    		//and the member != local (we can't be sure whether local is in view yet)
    		if (!members.contains(addr) && !Objects.equals(local_addr, addr)) {
    			//DON'T remove the xmit_table-position of the address
    			//unless it stays inaccessible longer than xmit_table_obsolete_member_timeout
    			//mark is as obsolete instead and add to the list of obsolete members
    			log.info("Keeping disconnected member " + formatAddress(addr, physicalMap) +
    					" in the xmit_table");
    			// Each view change without the member resets its timestamp, so the timeout counts
    			// from the latest view it was missing from.
    			xmit_table_obsolete_member_timestamp.put(addr, System.currentTimeMillis());
    		}
    	}
        
        
		for (Iterator<Address> it = members.iterator(); it.hasNext();) {
			Address mbr = it.next();
            if (!keys.contains(mbr)) {
            	// A new member starts at seqno 0; putIfAbsent keeps an entry that was added
            	// concurrently.
            	xmit_table.putIfAbsent(mbr, createTable(0L));
            	if (log.isDebugEnabled()) {
            		log.debug("Member " + formatAddress(mbr, physicalMap) + " added to the xmit_table");
            	}
            }
		}
		
		//because a member might reconnect with lastSeqno > 0, we need to check
		//whether it's not present in the xmit_table (not marked as obsolete or inaccessible)
		//and in the current members
		for (Iterator<Address> it = members.iterator(); it.hasNext();) {
			Address mbr = it.next();
			// A member present in the view is no longer obsolete, even if its table was kept from
			// before.
			markAccessible(mbr, physicalMap);
        }
		
    	Set<Address> presentObsoleteMembers = null;
    	synchronized(xmit_table_obsolete_member_timestamp) {
    		presentObsoleteMembers = new HashSet<Address>(xmit_table_obsolete_member_timestamp.keySet());
    	}
    	log.info("Finished adjusting receivers, " + 
    			"members kept as obsolete ones: " +	formatAddressList(presentObsoleteMembers, physicalMap));
    	logXmitTable(physicalMap);
    }
    
    /*
     * Checks whether we should remove some of our records from the xmit_table,
     * then purges stable messages.
     */
    protected void stable(Digest digest) {
        if (members == null || local_addr == null || digest == null)
        	return;

        if (log.isTraceEnabled())
            log.trace("%s: received stable digest %s", local_addr, digest);
        stability_msgs.add(digest.toString());
        
        //purge the obsolete map here
        Set<Entry<Address, Long>> entrySet = xmit_table_obsolete_member_timestamp.entrySet();
        // The entry-set iterator of a synchronized map must be used under the map's lock.
        synchronized(xmit_table_obsolete_member_timestamp) {
	        Iterator<Entry<Address, Long>> it = entrySet.iterator();
	        if (log.isTraceEnabled()) {
	        	log.trace("Obsolete xmit_table records: " + xmit_table_obsolete_member_timestamp);
	        }
	        Map<Address, PhysicalAddress> physicalMap = null;
	        while(it.hasNext()) {
	        	Entry<Address, Long> entry = it.next();
	        	Address key = entry.getKey();
	        	Long value = entry.getValue();
	        	long diff = System.currentTimeMillis() - value;
	        	// Example: with the default one-hour timeout, a member gone for 3,700,000 ms (3700
	        	// s) is removed.
	        	if (diff > xmit_table_obsolete_member_timeout) {
	        		if (physicalMap == null) {
	        			physicalMap = getPhysicalAddresses();
	        		} 
	        		it.remove();
	        		log.info("Obsolete member " + formatAddress(key, physicalMap) +
	        				" was inaccessible for " + TimeUnit.MILLISECONDS.toSeconds(diff) +
	        				" sec and will be removed from the xmit_table");
	        		logXmitTable(physicalMap);
	        		Table<Message> removed = xmit_table.remove(key);
	        		synchronized(xmit_counter) {
	        			xmit_counter.remove(key);
	        		}
	        		if (removed != null && log.isDebugEnabled()) {
	        			log.debug("Removed obsolete member " + formatAddress(key, physicalMap) +
	        					" from the xmit_table, it became inaccessible on " + new Date(value));
	        		}
	        	}
	        }
        }
        
        // remove all messages with seqnos <= seqnos from xmit_table
        for (Iterator<Digest.Entry> it = digest.iterator(); it.hasNext();) {
            Digest.Entry entry = it.next();
            Address member = entry.getMember();
            if (member == null)
                continue;

            long highest_delivered_seqno = entry.getHighestDeliveredSeqno();
            long highest_received_seqno = entry.getHighestReceivedSeqno();

            // check whether the last seqno received for a sender P in the stability vector > last seqno
            // received for P in my digest. if yes, request retransmission
            Table<Message> table = xmit_table.get(member);
            if (table != null) {
                long my_highest_rcvd = table.getHighestReceived(); // includes delivered messages
                // A negative received seqno means the digest has no value for it, so no
                // retransmission is asked for.
                if (highest_received_seqno >= 0 && highest_received_seqno > my_highest_rcvd) {
                    if (log.isTraceEnabled())
                        log.trace("%s: my_highest_rcvd (%d) < stability_highest_rcvd (%d): requesting retransmission of %s",
                                  local_addr, my_highest_rcvd, highest_received_seqno, member + "#" + highest_received_seqno);
                    retransmit(highest_received_seqno, highest_received_seqno, member);
                }
            }

            // delete *delivered* msgs that are stable
            if (table != null) {
                long low = table.getLow(), new_low=highest_delivered_seqno - gc_lag;
                // Purges only forward; a lag larger than highest delivered gives a negative low,
                // which is skipped.
                if (new_low > low) {
                    if (log.isTraceEnabled())
                        log.trace("%s: deleting msgs <= %s from %s", local_addr, new_low, member);
                    table.purge(new_low);
                }
                pruneXmitCounter(member, table.getHighestDelivered());
            }
        }
        
        printXmitTableIfDue();
    }
    
    /* 
     * Doesn't take higher seqnos from the digest for remote members than the local
     * xmit_table has, and marks such members as accessible.
     */
    protected void mergeDigest(Digest digest) {
        Map<Address, long[]> map = new HashMap<Address, long[]>();
        Map<Address, PhysicalAddress> physicalMap = null;

        for (Iterator<Digest.Entry> it = digest.iterator(); it.hasNext();) {
            Digest.Entry entry = it.next();
            Address member = entry.getMember();
            if (member == null)
                continue;

            long[] seqnos = new long[2];
            seqnos[0] = entry.getHighestDeliveredSeqno();
            seqnos[1] = entry.getHighestReceivedSeqno();
            Table<Message> table = xmit_table.get(member);
            if (table != null) {
            	if (!Objects.equals(local_addr, member)) {
	            	//seqnos in the digest should be okay for our local address
	            	//they might be slower in case of lagging members, but not the opposite
	            	//if the seqnos are higher => received older table from 
	            	//the coordinator, which is not mine
	            	long highestDelivered = entry.getHighestDeliveredSeqno();
	            	// If the digest is ahead of our own table for a remote member, both our
	            	// delivered and received seqnos are used in place of the digest's.
	            	if (table.getHighestDelivered() < highestDelivered) {
	            		seqnos[0] = table.getHighestDelivered();
	                    seqnos[1] = table.getHighestReceived();
	                    if (log.isDebugEnabled()) {
		            		log.debug("Defensive merge; incomming member digest: " +
		            				entry + " using local seqno: " + table);
		            	}
	            	}
	            	if (physicalMap == null) {
	            		physicalMap = getPhysicalAddresses();
	            	}
	            	markAccessible(member, physicalMap);
            	}
            }
            map.put(member, seqnos);
        }
        // Replaces the digest with the possibly lowered seqnos.
        setDigest(new Digest(map), true);
    }
    
    /**
     * The count is keyed by the last seqno of the missing range, so requests for the same range
     * share one count.
     */
    @Override
    protected void retransmit(SeqnoList missing, Address sender, boolean multicast_xmit_request) {
    	Map<Long, Integer> xmit_table_seqno_counter;
    	Integer currentCount;
    	synchronized(xmit_counter) {
    		xmit_table_seqno_counter = xmit_counter.get(sender);
    		if (xmit_table_seqno_counter == null) {
    			xmit_table_seqno_counter = new HashMap<Long, Integer>();
    			xmit_counter.put(sender, xmit_table_seqno_counter);
    		}
    		currentCount = xmit_table_seqno_counter.get(missing.getLast());
    		if (currentCount == null) {
    			currentCount = 0;
    		} 
    		currentCount++;
    		xmit_table_seqno_counter.put(missing.getLast(), currentCount);
    	}
    	
    	// With the default 600, the 600th request for the same last seqno purges the range up to
    	// it instead of retransmitting.
    	if (currentCount >= xmit_max_retransmit_requests) {
    		//message sent to me but at least xmit_max_retransmit_requests xmit requests have been 
    		//sent to get the seqno => lets assume we can discard the messages
    		Table<Message> me = xmit_table.get(sender);
    		long last_seqno = missing.getLast();
    		log.warn("Retransmit requests for " + sender + " " + missing +
    				" reached the preset maximum " + currentCount + 
    				" tries. Assuming the messages cannot be re-transmitted, the xmit_table " + me +
    				" will be reset to " + last_seqno);
    		//discard old messages
    		me.purge(last_seqno, true);
    		log.warn("New xmit_table: " + me);
    		synchronized(xmit_counter) {
    			xmit_table_seqno_counter.remove(missing.getLast());
    		}
    	} else {
        	super.retransmit(missing, sender, multicast_xmit_request);
    	}
    }
       
    
    private void pruneXmitCounter(Address sender, long highestDelivered) {
    	synchronized(xmit_counter) {
    		Map<Long, Integer> counts = xmit_counter.get(sender);
    		if (counts == null) {
    			return;
    		}
    		for (Iterator<Long> it = counts.keySet().iterator(); it.hasNext();) {
    			if (it.next() <= highestDelivered) {
    				it.remove();
    			}
    		}
    		if (counts.isEmpty()) {
    			xmit_counter.remove(sender);
    		}
    	}
    }
    
    private void markAccessible(Address mbr, Map<Address, PhysicalAddress> physicalMap) {
    	Long processedTimestamp = xmit_table_obsolete_member_timestamp.remove(mbr);
    	if (processedTimestamp != null) {
    		long diff = System.currentTimeMillis() - processedTimestamp;
    		log.info("Member " + formatAddress(mbr, physicalMap) + " is accessible again, " +
    				"it  was inaccessible for " + TimeUnit.MILLISECONDS.toSeconds(diff) + " sec");
    	}
    }
    
    private void logXmitTable(Map<Address, PhysicalAddress> physicalMap) {
    	StringBuilder builder = new StringBuilder();
    	for (Entry<Address, Table<Message>> entry : xmit_table.entrySet()) {
    		Address addr = entry.getKey();
    		builder.append(System.lineSeparator()).append("\t");
    		builder.append(formatAddress(addr, physicalMap));
    		if (Objects.equals(local_addr, addr)) {
    			builder.append("\t (loc) ");
    		} else if (xmit_table_obsolete_member_timestamp.containsKey(addr)) {
    			builder.append("\t (obs) ");
    		} else if (isMember(addr)) {
    			builder.append("\t (mem) ");
    		} else {
    			builder.append("\t (ukn) ");
    		}
    		Table<Message> table = entry.getValue();
    		builder.append("| purged upto: ").append(table.getLow());
    		builder.append(" | highest delivered: ").append(table.getHighestDelivered());
    		builder.append(" | highest received: ").append(table.getHighestReceived());
    		builder.append(" | elements: ").append(table.size());
    		builder.append(" | missing: ").append(table.getNumMissing());
    		builder.append(" |");
    	}
    	log.info("Current content of the xmit_table " + builder);
    }
    
    private void printXmitTableIfDue() {
    	long currentTimestamp = System.currentTimeMillis();
    	// Only due once more than the interval has passed since the last print, for example over
    	// two hours with the default.
    	if (currentTimestamp - xmit_table_print_interval > last_xmit_table_print_time) {
    		last_xmit_table_print_time = currentTimestamp;
    		logXmitTable(getPhysicalAddresses());
    	}
    }
    
    private String formatAddress(Address address, Map<Address, PhysicalAddress> physicalMap) {
    	PhysicalAddress physicalAddress = physicalMap.get(address);
    	StringBuilder builder = new StringBuilder(String.valueOf(address));
    	builder.append(" (");
    	if (physicalAddress == null) {
    		builder.append("unknown");
    	} else {
    		builder.append(physicalAddress);
    	}
    	builder.append(")");
    	return builder.toString();
    }
    
    private String formatAddressList(Collection<Address> addresses, Map<Address, PhysicalAddress> physicalMap) {
    	StringBuilder sb = new StringBuilder();
    	sb.append("[");
    	for (Iterator<Address> it = addresses.iterator(); it.hasNext();) {
    		Address address = it.next();
        	sb.append(formatAddress(address, physicalMap));
        	if (it.hasNext()) {
        		sb.append(", ");
        	}
    	}
    	sb.append("]");
    	return sb.toString();
    }
    
    private Map<Address, PhysicalAddress> getPhysicalAddresses() {
    	// event 88 asks the transport for its logical-to-physical address mappings
    	Object response = getTransport().down(new Event(88, Boolean.FALSE));
		if (response instanceof Map) {
		    return (Map<Address, PhysicalAddress>) response;
		} else {
			return Collections.emptyMap();
		}
    }
    
    private boolean isMember(Address address) {
    	Collection<Address> currentMembers = members;
    	if (currentMembers != null) {
    		return currentMembers.contains(address);
    	}
    	return false;
    }
    
}
