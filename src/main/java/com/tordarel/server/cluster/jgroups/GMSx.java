package com.tordarel.server.cluster.jgroups;

import java.util.List;

import org.jgroups.Address;
import org.jgroups.View;
import org.jgroups.annotations.Property;
import org.jgroups.protocols.pbcast.GMS;
import org.jgroups.util.Digest;

/**
 * Group membership protocol of the server cluster: the standard {@link GMS}, registered under its
 * own protocol ID so that {@link AutoRejoin} can tell its headers apart, and logging every
 * installed view with the members that joined and left, so that cluster splits and rejoins can
 * be followed in the node's log.
 */
public class GMSx extends GMS {

	/**
	 * Exposed as a JGroups property, so it can be set in the stack configuration. The accessors
	 * below read and write the same field.
	 */
	@Property(description = "Log each installed view with the joined and left members at info level")
	protected boolean log_view_changes = true;

	@Override
	public synchronized void installView(View newView, Digest digest) {
		// The old view has to be read before the parent installs the new one, because the joined
		// and left members are computed from it.
		final View oldView = view();
		super.installView(newView, digest);
		// Reinstalling a view with the same view ID logs nothing. With no earlier view, every
		// member counts as joined and none as left.
		if (log_view_changes && newView != null && (oldView == null || !oldView.getViewId().equals(newView.getViewId()))) {
			final List<Address> joined = oldView != null ? View.newMembers(oldView, newView) : newView.getMembers();
			final List<Address> left = oldView != null ? View.leftMembers(oldView, newView) : null;
			log.info("%s: installed view %s (%d members)%s%s", local_addr, newView.getViewId(), newView.size(),
					joined != null && !joined.isEmpty() ? ", joined: " + joined : "",
					left != null && !left.isEmpty() ? ", left: " + left : "");
		}
	}

	public boolean isLogViewChanges() {
		return log_view_changes;
	}

	public void setLogViewChanges(boolean logViewChanges) {
		this.log_view_changes = logViewChanges;
	}
}
