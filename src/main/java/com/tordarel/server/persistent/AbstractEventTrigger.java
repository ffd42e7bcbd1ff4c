package com.tordarel.server.persistent;

import com.tordarel.server.events.types.ListenerTaskEvent;

import java.io.Serializable;

import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlTransient;

/**
 * What makes a task event listener ({@link TaskEventListener}) run its task. Stored in one table,
 * told apart by the trigger_type discriminator.
 */
@Entity
@Table(name = "event_trigger")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "trigger_type", discriminatorType = DiscriminatorType.STRING, length = 32)
@XmlAccessorType(XmlAccessType.NONE)
@XmlSeeAlso({ ListenerEventTrigger.class })
@XmlTransient
public abstract class AbstractEventTrigger implements CopySupport<AbstractEventTrigger>, IdentitySupport.IdentityTestSupport, Serializable, Cloneable {

	private static final long serialVersionUID = -1127560437851262853L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private long id;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	/**
	 * @return true when the event makes the listener run its task
	 */
	public abstract boolean isTriggeredBy(ListenerTaskEvent event);

	/**
	 * @return text describing what triggers the task
	 */
	public abstract String getDescription();

	/**
	 * @return the kind of source of the trigger (for messages)
	 */
	public abstract String getSource();

	// Object.clone makes a shallow copy: the id and every reference a subclass holds are shared
	// with the original. A subclass with mutable members must copy them itself.
	@Override
	public AbstractEventTrigger createCopy() {
		try {
			return (AbstractEventTrigger) super.clone();
		} catch (CloneNotSupportedException e) {
			// This cannot happen while the class implements Cloneable. The checked exception is
			// wrapped so createCopy stays unchecked.
			throw new RuntimeException(e);
		}
	}
}
