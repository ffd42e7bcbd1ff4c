/*
 * Joins this server to a JGroups cluster and sends and receives serialized objects over it. init
 * reads the boot-time properties, puts the given coordinator addresses in front of the configured
 * initial hosts, and copies the settings into JVM system properties. It then builds the channel
 * from the configured file (only once), sets the TCPPING hosts and connects to the group. Each
 * received payload is deserialized and handed to the ClusterInfoGatherer, which also records init
 * failures. The initialized flag gates both receiving and sending, and stateLock keeps sends from
 * overlapping a reinit.
 */
package com.tordarel.server.cluster;

import com.tordarel.server.cluster.jgroups.AutoRejoin;
import com.tordarel.server.cluster.jgroups.GMSx;
import com.tordarel.server.cluster.jgroups.NAKACKx;
import com.tordarel.server.config.ServerConfiguration;
import com.tordarel.server.facade.api.exceptions.CloverServerException;
import com.tordarel.server.utils.Serialization;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.worker.commons.facade.api.Response.MessageType;

import java.io.IOException;
import java.io.Serializable;
import java.net.BindException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetel.util.ExceptionUtils;
import org.jetel.util.string.StringUtils;
import org.jetel.util.string.UnicodeBlanks;
import org.jgroups.Address;
import org.jgroups.Event;
import org.jgroups.JChannel;
import org.jgroups.PhysicalAddress;
import org.jgroups.ReceiverAdapter;
import org.jgroups.View;
import org.jgroups.conf.ClassConfigurator;
import org.jgroups.protocols.TCPPING;
import org.jgroups.stack.IpAddress;
import org.jgroups.util.Util;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.io.Resource;

public class JGroupsAsyncMessaging implements IAsyncMessaging, ApplicationContextAware {

	private final static Logger LOG = Logger.getLogger(JGroupsAsyncMessaging.class);
	/**
	 * logInfo and logError write each lifecycle message to both this node-status logger and the
	 * class logger.
	 */
	private final static Logger STATUS_LOG = Logger.getLogger("NodeStatusLogger");
	
	public static final String START_PORT_KEY = "cluster.jgroups.start_port";
	public static final String BIND_ADDRESS_KEY = "cluster.jgroups.bind_address";
	public static final String EXTERNAL_ADDRESS_KEY = "cluster.jgroups.external_address";
	public static final String EXTERNAL_PORT_KEY = "cluster.jgroups.external_port";
	public static final String TCPPING_INITIAL_HOSTS_KEY = "cluster.jgroups.tcpping.initial_hosts";
	public static final String AUTH_VALUE_KEY = "cluster.jgroups.protocol.AUTH.value";
	
	public static final String NAKACK_GC_LAG_KEY = "cluster.jgroups.protocol.NAKACK.gc_lag";
	public static final String NAKACK_OBSOLETE_MEMBER_TIMEOUT_KEY = "cluster.jgroups.protocol.NAKACK.xmit_table_obsolete_member_timeout";
	
	public static final String CONFIG_FILE_KEY = "cluster.jgroups.config_file";
	public static final String GROUP_NAME_KEY = "cluster.group.name";
	
	public static final String UDP_MCAST_ADDR_KEY = "cluster.jgroups.protocol.UDP.mcast_addr";
	public static final String UDP_MCAST_PORT_KEY = "cluster.jgroups.protocol.UDP.mcast_port";
	public static final String UDP_IP_TTL_KEY = "cluster.jgroups.protocol.UDP.ip_ttl";

	public static final String EMPTY_MESSAGE = "EMPTY_MSG";

	/**
	 * Built lazily by init and reused when init runs again after destroy; only close sets it back
	 * to null.
	 */
	private JChannel channel; // Creating one channel in server instance
	private ServerConfiguration configuration;
	private ClusterInfoGatherer clusterInfoGatherer;
	/**
	 * Set only after a successful connect and never cleared in this class, so messages before that
	 * point are dropped both ways.
	 */
	private boolean initialized;
	
	// this lock protects initialization and closing of the channel
	private final Object stateLock = new Object();
	
	private ApplicationContext applicationContext;

	private class ChannelReceiver extends ReceiverAdapter {

		@Override
		public void receive(org.jgroups.Message msg) {
			// Messages that arrive after connect but before init sets the flag are discarded.
			if (!initialized) {
				// ignore message
				return;
			}
			// Reverses the Serialization.toByteArray call in multicast.
			Serializable data = Serialization.toObject(msg.getBuffer());
			
			// The NO_RELIABILITY flag set by multicast decides the log level: trace for unreliable
			// messages, debug for reliable ones.
			if (LOG.isTraceEnabled() && msg.isFlagSet(org.jgroups.Message.Flag.NO_RELIABILITY)) {
				LOG.trace("async non-reliable msg from " + msg.getSrc() + ":" + data);
			} else if (LOG.isDebugEnabled() && !msg.isFlagSet(org.jgroups.Message.Flag.NO_RELIABILITY)) {
				LOG.debug("async reliable msg from " + msg.getSrc() + ":" + data);
			}
			
			clusterInfoGatherer.processIncommingAsyncMessage(data);
		}
		
		@Override
		public void suspect(Address mbr) {
			logInfo("Suspect " + mbr);
			super.suspect(mbr);
		}
		
		@Override
		public void viewAccepted(View view) {
			logInfo("View accepted " + view);
			super.viewAccepted(view);
		}
	}

	public JGroupsAsyncMessaging() {
	}

	@Override
	public Response<String> init(List<String> nodeCoordinators) {
		Response<String> response = new Response<String>();
		
		// With clustering disabled no channel is created, and the response only carries an info
		// message.
		if (!clusterInfoGatherer.isClusterEnabled()) {
			logInfo("JGroups asynchronous messaging - skip initializing, clustering is disabled");
			response.addMessage(Message.createTextMsg(MessageType.info, "Cluster disabled"));
			return response;
		}
		
		logInfo("JGroups asynchronous messaging - initializing...");
		
		try {

			String initHosts = configuration.getBootTimeProperties().get(TCPPING_INITIAL_HOSTS_KEY);
			if (UnicodeBlanks.isBlank(initHosts)) {
				LOG.info("JGroups initialized without " + TCPPING_INITIAL_HOSTS_KEY + " property.");
				// A null value is turned into an empty string because later steps call trim on it
				// and System.setProperty rejects null values.
				if (initHosts == null) {
					initHosts = "";
				}
			}
			List<String> nodeCoordinatorAddresses = new ArrayList<String>();

			if (nodeCoordinators != null) {
				for (String nodeCoordinator : nodeCoordinators) {
					try {
						// Each coordinator must be "host:port". An entry without a colon, with a
						// non-numeric port or with an unresolvable host throws, and is skipped
						// with only a trace log.
						String addresses[] = nodeCoordinator.split(":");
						int nameResolvePort = Integer.parseInt(addresses[1]);
						IpAddress phAddress = new IpAddress(addresses[0], nameResolvePort);
						// Rewritten to the "host[port]" form that parseCommaDelimitedHosts2 reads.
						// For example "alpha:7800" becomes "alpha[7800]", using the host name
						// returned for the resolved address.
						nodeCoordinatorAddresses.add(phAddress.getIpAddress().getHostName().toString()+"["+phAddress.getPort()+"]");
					} catch (Exception e) {
						LOG.trace(e.getMessage(), e);
					}
				}

				if (nodeCoordinatorAddresses.size() > 0) {
					// add in front
					if (initHosts == null) {
						initHosts = "";
					}
					// For example, coordinators a[7800] and b[7800] with configured "c[7800]" give
					// "a[7800],b[7800],c[7800]". A blank configured value gives "a[7800],b[7800]"
					// without a trailing comma.
					if (initHosts.trim().length() > 0) {
						initHosts = "," + initHosts;
					}
					initHosts = StringUtils.join(nodeCoordinatorAddresses, ",") + initHosts;
				}
			}
			
			logInfo("JGroups asynchronous messaging - using init hosts: " + initHosts);
			
			String bindAdress = configuration.getBootTimeProperties().get(BIND_ADDRESS_KEY);

			logInfo("JGroups asynchronous messaging - using bind address: " + bindAdress);
			// System.setProperty throws on a null value, so a missing bind address, start port or
			// other unconditionally copied key ends in the generic catch below, and init fails.
			System.setProperty("jgroups.bind_addr", bindAdress);

			String externalAddress = configuration.getBootTimeProperties().get(EXTERNAL_ADDRESS_KEY);
			// The external address and port are set only when configured; otherwise an earlier
			// value of the system property is left as it is.
			if (!UnicodeBlanks.isBlank(externalAddress)) {
				logInfo("JGroups asynchronous messaging - using external address: " + externalAddress);
				System.setProperty("jgroups.external_addr", externalAddress);
			}
			
			System.setProperty("jgroups.start_port", configuration.getBootTimeProperties().get(START_PORT_KEY));
			
			String externalPort = configuration.getBootTimeProperties().get(EXTERNAL_PORT_KEY);
			if (!UnicodeBlanks.isBlank(externalPort)) {
				System.setProperty("jgroups.external_port", externalPort);
			}

			System.setProperty("jgroups.tcpping.initial_hosts", initHosts);
			// only the hash of the configured value is used
			System.setProperty("jgroups.protocol.AUTH.value", Util.sha(configuration.getBootTimeProperties().get(AUTH_VALUE_KEY)));
			System.setProperty("cluster.http.url", configuration.getBootTimeProperties().get("cluster.http.url"));
		
			// JGroups properties
			System.setProperty("jgroups.protocol.NAKACK.gc_lag", configuration.getBootTimeProperties().get(NAKACK_GC_LAG_KEY));
			System.setProperty("jgroups.protocol.NAKACK.xmit_table_obsolete_member_timeout", configuration.getBootTimeProperties().get(NAKACK_OBSOLETE_MEMBER_TIMEOUT_KEY));
			System.setProperty("jgroups.udp.mcast_addr", configuration.getBootTimeProperties().get(UDP_MCAST_ADDR_KEY));
			System.setProperty("jgroups.udp.mcast_port", configuration.getBootTimeProperties().get(UDP_MCAST_PORT_KEY));
			System.setProperty("jgroups.udp.ip_ttl", configuration.getBootTimeProperties().get(UDP_IP_TTL_KEY));

			String configFile = configuration.getBootTimeProperties().get(CONFIG_FILE_KEY);
			URL configFileURL = null;
			// The config file is resolved as a Spring resource. If its URL cannot be read, the
			// error is only logged and init continues with a null URL.
			Resource r = applicationContext.getResource(configFile);

			try {
				configFileURL = r.getURL();
			} catch (IOException e) {
				logError("Cannot read JGroups config file "+configFile, e);
			}
			
			// Only the first init builds the channel. The three custom protocol classes are
			// registered under fixed IDs before the JChannel is created from the configuration.
			if (channel == null) {
				ClassConfigurator.addProtocol((short) 815, NAKACKx.class);
				ClassConfigurator.addProtocol((short) 816, GMSx.class);
				ClassConfigurator.addProtocol((short) 817, AutoRejoin.class);
				channel = new JChannel(configFileURL);
				// The node does not receive its own multicasts, so receive only sees messages from
				// other members.
				channel.setDiscardOwnMessages(true);
				channel.setReceiver(new ChannelReceiver());
			}
			// The initial hosts are set on the protocol every time, so a reinit with new
			// coordinators takes effect on the reused channel. A stack without TCPPING fails here
			// and is handled by the generic catch.
			TCPPING tcpProtocol = (TCPPING) channel.getProtocolStack().findProtocol(TCPPING.class);
			tcpProtocol.setInitialHosts(Util.parseCommaDelimitedHosts2(initHosts, 3));
			// Joins the group named by cluster.group.name; the channel address used for the
			// response is available only after connecting.
			channel.connect(configuration.getBootTimeProperties().get(GROUP_NAME_KEY));
			
			response.setBean(channel.getAddressAsString());
			response.addMessage(Message.createTextMsg(MessageType.info, "Asynchronous messaging initialized; Listening on "+channel.getAddressAsString()));
		
		} catch (BindException e) {
			
			// A bind failure is the only error that escapes init. Its message is recorded first
			// and the exception is then rethrown.
			clusterInfoGatherer.setJgroupsConfigException(ExceptionUtils.getMessage(e));
			throw new CloverServerException("Cannot bind address; "+e.getMessage(), e);
			
		} catch (Exception e) {
			// If an UnknownHostException appears anywhere in the cause chain, the root cause's
			// message is recorded instead of the outer wrapper's.
			if (ExceptionUtils.instanceOfRecursive(e, UnknownHostException.class)) {
				clusterInfoGatherer.setJgroupsConfigException(ExceptionUtils.getMessage(ExceptionUtils.getRootCause(e)));
			} else {
				clusterInfoGatherer.setJgroupsConfigException(ExceptionUtils.getMessage(e));
			}
			logError("JGroups init failed", e);
			// Other failures return the response without a bean and leave initialized unchanged.
			return response;
		}
		initialized = true;
		logInfo("JGroups asynchronous messaging - ready to send and receive");
		return response;
	
	}

	/**
	 * Only disconnects, keeping the channel object so that a later init can connect it again.
	 */
	public Response<Object> destroy() {
		Response<Object> response = new Response<>();
		
		if (channel != null) {
			channel.disconnect();
			logInfo("JGroups asynchronous messaging disconnected");
			response.addMessage(Message.createTextMsg(MessageType.info, "Asynchronous messaging disconnected"));
		}
		return response;
	}

	@Deprecated
	@Override
	public Response<String> reinit(List<String> nodeCoordinators) {
		Response<String> response = new Response<String>();
		
		if (!clusterInfoGatherer.isClusterEnabled()) {
			if (LOG.isDebugEnabled()) LOG.debug("Skipping JGroups reinit - clustering is disabled, so the async messaging is not inited at all.");
			return response;
		}
		
		logInfo("Re-initializing JGroups, new addresses: " + nodeCoordinators);
		// Needs a channel created by an earlier init, since synchronizing on null throws. Holding
		// stateLock through destroy and init makes a concurrent multicast wait instead of sending
		// on the disconnected channel.
		synchronized (channel) {
			synchronized (stateLock) {
				Response<?> reinitResponse = new Response<String>();
				
				// These diagnostic dumps record the channel's state before it is reconnected.
				logInfo("getAddressAsUUID: "+channel.getAddressAsUUID());
				logInfo("getView: "+channel.getViewAsString());
				logInfo("getProperties: "+channel.getProperties());
				logInfo("printProtocolSpec: "+channel.printProtocolSpec(true));
				logInfo("dumpStats: "+channel.dumpStats());
				logInfo("getProtocolStack: "+channel.getProtocolStack());
				logInfo("toString: "+channel.toString(true));
				logInfo("view members: "+(channel.getView() == null ? "no view" : channel.getView().getMembers()));
				
				// destroy keeps the channel non-null, so the init that follows reuses it and does
				// not rebuild it.
				response.addMessages(destroy());
	
				response.addMessages(init(nodeCoordinators));
	
			}
		}
		return response;
	}
	
	@Override
	public void close() {
		// Unlike destroy, this releases the channel, so a later init would build a new one and
		// register the protocols again.
		if (channel != null) {
			destroy();
			channel.close();
			channel = null;
			logInfo("JGroups asynchronous messaging closed");
		}
	}
	
	/**
	 * Sends message to all known nodes using reliable delivery.
	 * <p> Messaging by this method is asynchronous.
	 * Related bean: JGroupsAsyncMessaging.
	 * 
	 * @param msg message to send
	 */
	@Override
	public void multicast(Serializable msg) {
		multicast(msg, true);
	}

	/**
	 * Sends message to all known nodes using reliable or non-reliable delivery.
	 * Reliable message should be delivered and processed <b>exactly-once</b>, but it may take any time.
	 * <p> Messaging by this method is asynchronous.
	 * Related bean: JGroupsAsyncMessaging.
	 * 
	 * @param msg message to send
	 * @param reliable is delivery reliable?
	 */
	@Override
	public void multicast(Serializable msg, boolean reliable) {
		// Before a successful init, messages are dropped silently and no exception is thrown.
		if (!initialized) {
			// ignore request
			return;
		}
		try {
			if (LOG.isTraceEnabled() && !reliable) {
				JChannel currentChannel = channel;
				if (currentChannel != null) {
					LOG.trace("Sending non-reliable async msg from " + currentChannel.getAddressAsString() + ":" + msg);
				}
			}
			
			if (LOG.isDebugEnabled() && reliable) {
				JChannel currentChannel = channel;
				if (currentChannel != null) {
					LOG.debug("Sending reliable async msg from " + currentChannel.getAddressAsString() + ":" + msg);
				}
			}
			
			// A null destination sends the message to every group member.
			org.jgroups.Message sendMessage = new org.jgroups.Message(null, Serialization.toByteArray(msg));

			if (!reliable) {
				// Receivers read this same flag to tell reliable from unreliable messages.
				sendMessage.setFlag(org.jgroups.Message.Flag.NO_RELIABILITY);
			}
			
			// The channel is read into a local variable under stateLock, so a send cannot run
			// while reinit is replacing the connection. With no channel, nothing is sent.
			synchronized (stateLock) {
				JChannel currentChannel = channel;
				if (currentChannel != null) {
					sendMessage.setSrc(currentChannel.getAddress());
					currentChannel.send(sendMessage);
				}
			}
		
		} catch (Exception e) {
			logError("Could not multicast message", e);
			// Any serialization or send failure is logged and rethrown, wrapped together with the
			// message's string form.
			throw new CloverServerException("Cannot multicast message: "+msg, e);
		}
	}

	/**
	 * @param configuration the configuration to set
	 */
	@javax.annotation.Resource
	public void setConfiguration(ServerConfiguration configuration) {
		this.configuration = configuration;
	}
	
	/**
	 * @param clusterInfoGatherer the clusterInfoGatherer to set
	 */
	@javax.annotation.Resource
	public void setClusterInfoGatherer(ClusterInfoGatherer clusterInfoGatherer) {
		this.clusterInfoGatherer = clusterInfoGatherer;
		// Registers this bean back on the gatherer, giving the two-way link that init and receive
		// rely on.
		clusterInfoGatherer.setAsyncMessaging(this);
	}

	/* (non-Javadoc)
	 * @see com.tordarel.server.cluster.IAsyncMessaging#getCurrentAddress()
	 */
	@Override
	public String getCurrentAddress() {
		// Returns null until the channel exists and has connected and been given a logical
		// address.
		if (channel == null) return null;
		if (channel.getAddress() == null) return null;
		
		// The logical address is mapped to the physical one by sending a GET_PHYSICAL_ADDRESS
		// event down the protocol stack.
		PhysicalAddress physicalAddress = 
				(PhysicalAddress)channel.down(
						new Event(Event.GET_PHYSICAL_ADDRESS, 
								channel.getAddress()));

		// Physical addresses that are not IP-based give null.
		if (!(physicalAddress instanceof IpAddress)) {
			return null;
		}
		IpAddress ipAddress = (IpAddress) physicalAddress;
		
		return ipAddress.toString();
	}
	
	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
	}

	/* (non-Javadoc)
	 * @see com.tordarel.server.cluster.IAsyncMessaging#getInfo()
	 */
	@Override
	public String getInfo() {
		// Returns the current group view as text, or null when no channel exists.
		if (channel == null) return null;
		return channel.getViewAsString();
	}
	
	private void logInfo(String msg) {
		LOG.info(msg);
		STATUS_LOG.info(msg);
	}
	
	private void logError(String msg, Throwable t) {
		LOG.error(msg, t);
		STATUS_LOG.error(msg, t);
	}
	
}
