package net.calvero.workspace.windowsinfrastructure.tomcatservice;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.mfwj.MessageHandler;
import com.solbevo.vdi.mfwj.PropertyBag;
import com.solbevo.vdi.mfwj.WorkItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class TomcatWorkItem extends WorkItem
{
	public static final int DEFAULT_PRIORITY = 1000;
	private static final Logger log = Logger.getLogger(TomcatWorkItem.class);
	/**
	 * Kept sorted by ascending priority and guarded by clientLock; the two fields below are not
	 * under that lock.
	 */
	private static final List<PrioritisedNotification> clients = new ArrayList<PrioritisedNotification>();
	private static final ReentrantReadWriteLock clientLock = new ReentrantReadWriteLock();
	private static IReconfigureNotification partitionChangeClient = null;
	private static boolean serviceStarted = false;

	/**
	 * <p>
	 * Set the given notification client as the single client to notify on PartitionChange broadcast messages from the host process, replacing any previous one.
	 * </p>
	 * @param client The notification client to set.
	 */
	public static void addPartitionChangeClient(IReconfigureNotification client)
	{
		log.trace("AddPartitionChangeClient: client={}", client.getClass().getName());

		// The unlocked check only skips the call; startService is synchronized and checks again. A
		// failed start leaves the flag false, so the next registration retries.
		if (!serviceStarted)
			startService();

		partitionChangeClient = client;
	}

	public static void removePartitionChangeClient()
	{
		partitionChangeClient = null;
	}

	/**
	 * <p>
	 * Add the given notification client to the list of notification clients to notify on broadcast message from the host process. The newly added notification client is assigned the {@code DEFAULT_PRIORITY} priority.
	 * </p>
	 * <p>The method is safe to access concurrently from multiple threads.</p>
	 * @param client The notification client to add.
	 */
	public static void AddClient(IReconfigureNotification client)
	{
		AddClient(client, DEFAULT_PRIORITY);
	}

	/**
	 * <p>
	 * Add the given notification client to the list of notification clients to notify on broadcast message from the host process. The newly added notification client is assigned the priority provided in the {@code priority} argument.
	 * </p>
	 * <p>The method is safe to access concurrently from multiple threads.</p>
	 * @param client The notification client to add.
	 * @param priority The priority of the notification client.
	 */
	public static void AddClient(IReconfigureNotification client, int priority)
	{
		log.trace("AddClient: client={}", client.getClass().getName());

		if (!serviceStarted)
			startService();

		clientLock.writeLock().lock();
		try
		{
			clients.add(new PrioritisedNotification(priority, client));
			// Ascending priority, so lower numbers are notified first. The sort is stable: with
			// A(1000), B(500), C(1000) added in that order, the list is B, A, C.
			Collections.sort(clients, new Comparator<PrioritisedNotification>()
			{
				@Override
				public int compare(PrioritisedNotification first, PrioritisedNotification second)
				{
					if (first.priority == second.priority)
						return 0;

					if (first.priority > second.priority)
						return 1;

					return -1;
				}
			});
		}
		finally
		{
			clientLock.writeLock().unlock();
		}
	}

	/**
	 * <p>
	 * Remove the first registration of the given notification client from the list of notification clients.
	 * </p>
	 * <p>The method is safe to access concurrently from multiple threads.</p>
	 * @param client The notification client to remove.
	 */
	public static void RemoveClient(IReconfigureNotification client)
	{
		clientLock.writeLock().lock();
		try
		{
			for (Iterator<PrioritisedNotification> i = clients.iterator(); i.hasNext();)
			{
				PrioritisedNotification p = i.next();
				// Identity match; a client added twice needs two removals, and an unknown client
				// is ignored.
				if (p.notification == client)
				{
					i.remove();
					break;
				}
			}
		}
		finally
		{
			clientLock.writeLock().unlock();
		}
	}

	protected static void notifyClasses(String eventName, PropertyBag parameters)
	{
		// The read lock is held across callbacks and cannot be upgraded, so a client must not call
		// AddClient or RemoveClient from onReconfigure on the same thread.
		clientLock.readLock().lock();
		try
		{
			if (log.isTraceEnabled())
				log.trace("notifyClasses: eventName=" + eventName + ", parameters=" + parameters + ", clients=" + clients);

			for (PrioritisedNotification pn : clients)
			{
				IReconfigureNotification client = pn.notification;

				// A failing client is logged and the rest are still notified; an Error is rethrown
				// after logging and stops the loop.
				try
				{
					client.onReconfigure(eventName, parameters);
				}
				catch (Throwable e)
				{
					log.error("Uncaught exception while sending " + eventName + " notification: " + e);

					if (log.isDebugEnabled())
						log.debug("Exception in " + client.getClass() + ".onReconfigure(" + eventName + "). Attached stacktrace: ", e);

					if (e instanceof Error)
						throw (Error) e;
				}
			}
		}
		finally
		{
			clientLock.readLock().unlock();
		}
	}

	protected static void notifyPartitionChangeClient(String eventName, PropertyBag parameters)
	{
		// No catch here: exceptions from this client reach the broadcast caller.
		if (partitionChangeClient != null)
			partitionChangeClient.onReconfigure(eventName, parameters);
	}

	/**
	 * BroadcastHandler
	 * 
	 * @param p_strClass String
	 * @param p_strMsg String
	 * @param p_objBody PropertyBag
	 */
	public void BroadcastHandler(String p_strClass, String p_strMsg, PropertyBag p_objBody)
	{
		// Class names match case-insensitively; any other class is dropped.
		if (p_strClass.equalsIgnoreCase("Reconfigure"))
		{
			notifyClasses(p_strMsg, p_objBody);
		}
		else if (p_strClass.equalsIgnoreCase("PartitionChange"))
		{
			log.debug("Received PartitionChange broadcast, notifying LdapPartitionUtil");
			notifyPartitionChangeClient(p_strMsg, p_objBody);
		}
	}

	/**
	 * StartService - starts the Tomcat broadcast service once
	 */
	private static synchronized void startService()
	{
		log.trace("In startService()");

		if (serviceStarted)
		{
			log.trace("startService(): service already started");
			return;
		}

		log.debug("Start Tomcat Broadcast service");
		if (MessageHandler.startServiceByRef(TomcatBroadcastService.SERVICE_NAME, TomcatBroadcastService.class))
		{
			serviceStarted = true;
			log.debug("Started Tomcat Broadcast service");
		}
	}

	private static class PrioritisedNotification
	{
		private final int priority;
		private final IReconfigureNotification notification;

		private PrioritisedNotification(int priority, IReconfigureNotification notification)
		{
			this.priority = priority;
			this.notification = notification;
		}
	}
}
