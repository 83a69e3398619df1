// Stand-in for the HMI runtime's process (com.zentevo.framework): its channel carries variable
// values to the listeners subscribed to them, its finder gives the services that own controls.
package com.zentevo.framework;

import com.zentevo.data.IData;
import com.zentevo.data.Value;
import com.zentevo.orb.space.ISubscriber;
import com.zentevo.orb.space.ValueListener;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TFProcess
{
	private static final TFProcess process = new TFProcess();

	private final Channel channel = new Channel();

	private final Finder finder = new Finder();

	public static TFProcess getProcess()
	{
		return process;
	}

	public Channel getChannel()
	{
		return channel;
	}

	public Finder getFinder()
	{
		return finder;
	}

	public static class Channel
	{
		private final List subscribers = new CopyOnWriteArrayList();

		public ISubscriber subscribe(String name, ValueListener listener)
		{
			return subscribe(new String[] { name }, listener);
		}

		public ISubscriber subscribe(String[] names, ValueListener listener)
		{
			Subscriber subscriber = new Subscriber(names, listener);
			subscribers.add(subscriber);
			return subscriber;
		}

		public void unSubscribe(ISubscriber subscriber)
		{
			subscribers.remove(subscriber);
		}

		/** Gives the value to every listener subscribed to the name, as the PLC does. */
		public void publish(String name, IData value)
		{
			for (Iterator i = subscribers.iterator(); i.hasNext();)
			{
				Subscriber subscriber = (Subscriber) i.next();
				if (subscriber.names.contains(name))
					subscriber.listener.valueChange(value, name);
			}
		}
	}

	private static class Subscriber implements ISubscriber
	{
		final List names;

		final ValueListener listener;

		Subscriber(String[] names, ValueListener listener)
		{
			this.names = Arrays.asList(names);
			this.listener = listener;
		}
	}

	public static class Finder
	{
		/**
		 * The service of a topic: a value set on one of its controls is shown on standard output
		 * and published as the variable topic/control.
		 */
		public IService getObject(final String serviceTopic)
		{
			return new IService()
			{
				public void setStringValue(String control, String value)
				{
					String name = serviceTopic + "/" + control;
					System.out.println(name + " = " + value);
					process.channel.publish(name, new Value(value, 1));
				}
			};
		}
	}
}
