/*
 * Sends per-class processed sample counts to the usage tracker on a single-thread scheduler shared
 * by all instances. start queues a task three seconds out that initializes the tracker and pings
 * at once. That task then repeats the ping daily, first at the next day's 3am. stop shuts the
 * tracker down and cancels the repeating ping.
 */
package bd.nexus;

import bd.common.util.StringUtil;
import bd.dbentities.core.UsageAPI$;
import bd.domainentities.core.NexusUser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import legacy.bd.framework.license.UsageTracker;

/**
 * A class to periodically report the counts of processed samples through the usage tracker.
 * 
 * A ping is sent shortly after start and then at 3am each day, if the program is running.
 */
public class PingProcessedSampleCount {
	/**
	 * 86,400,000 milliseconds, the period of the repeating ping.
	 */
	private static final long ONCE_PER_DAY = 24 * 60 * 60 * 1000;
	private static final int HOUR = 3;
	private static final int MINUTE = 0;

	// single-thread scheduler
	private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

	/**
	 * Set by the delayed start task and read by stop; it stays null until that task runs.
	 */
	private ScheduledFuture<?> pingBackFuture;
	private Logger logger = Logger.getLogger(getClass().getPackage().getName());

	PingProcessedSampleCount() {
	}

	/**
	 * Adds one day to now, then keeps only that date with the time set to 03:00 in the default
	 * time zone; called at 22:15, it returns 03:00 on the next day.
	 */
	private static Date getTomorrowMorning3am() {
		Calendar tomorrow = new GregorianCalendar();
		tomorrow.add(Calendar.DATE, 1);

		Calendar result = new GregorianCalendar(
				tomorrow.get(Calendar.YEAR),
				tomorrow.get(Calendar.MONTH),
				tomorrow.get(Calendar.DATE),
				HOUR, MINUTE);
		return result.getTime();
	}

	public void start(final NexusUser user,
			final String productCode,
			final String serialNumber,
			final String buildVersion) {
		Runnable pingBack = new Runnable() {
			@Override
			public void run() {
				logger.log(Level.INFO, "processed sample count ping");
				// Builds one item per sample class, such as "Processed X=5", then passes the items
				// with ";" to StringUtil.separate and the result to UsageTracker.update.
				ArrayList<String> items = new ArrayList<>(UsageAPI$.MODULE$.allClasses().length);
				for (String sampleClass : UsageAPI$.MODULE$.allClasses()) {
					items.add("Processed " + sampleClass + "=" + user.usage().currentlyProcessedSampleCount(sampleClass));
				}
				UsageTracker.update(StringUtil.separate(items, ";"));
			}
		};

		final Date futureDate = getTomorrowMorning3am();
		// Measured when start is called and used as the delay before the first repeated ping.
		final long initialDelay = futureDate.getTime() - System.currentTimeMillis();

		scheduler.schedule(new Runnable() {

			@Override
			public void run() {
				logger.log(Level.INFO, "initializing ping back");
				UsageTracker.initialize(serialNumber, buildVersion, productCode, user.name(), true);
				pingBack.run();
				pingBackFuture = scheduler.scheduleAtFixedRate(pingBack, initialDelay, ONCE_PER_DAY, TimeUnit.MILLISECONDS);
			}

		}, 3, TimeUnit.SECONDS);
	}

	public void stop() {
		logger.log(Level.INFO, "stopping ping");
		UsageTracker.stop();
		if (pingBackFuture != null) {
			// Passing false lets a ping already in progress finish.
			pingBackFuture.cancel(false);
		}
	}
}
