/*
 * Tests the job pool and the job list without the service: a pause must block, jobs added
 * afterwards must still run, and the list must cap its size.
 */
package com.zentevo.services.datalogging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class JobThreadPoolTest
{
	@Test
	public void pausePoolReturnsAndTheJobsAddedAfterStillRun() throws Exception
	{
		JobThreadPool pool = new JobThreadPool(2, null);
		try
		{
			long begin = System.currentTimeMillis();
			pool.pausePool(50);
			// pausePool(50) is expected to block for at least 100 ms.
			assertTrue(System.currentTimeMillis() - begin >= 100);
			CountDownLatch done = new CountDownLatch(1);
			pool.addJob(new Job("after pause")
			{
				public void doJob()
				{
					done.countDown();
				}
			});
			assertTrue(done.await(5, TimeUnit.SECONDS));
		}
		finally
		{
			// cancel in finally ends the pool's threads even if an assertion fails.
			pool.cancel();
		}
	}

	@Test
	public void jobListHoldsAtMostTenJobs()
	{
		JobList list = new JobList();
		int added = 0;
		for (int i = 0; i < 11; i++)
			if (list.add(new Job("job " + i)
			{
				public void doJob()
				{
				}
			}))
				added++;
		assertEquals(10, added);
		list.getAJob();
		// getAJob takes one job out, freeing exactly one place.
		assertTrue(list.add(new Job("one more")
		{
			public void doJob()
			{
			}
		}));
		assertFalse(list.add(new Job("too many")
		{
			public void doJob()
			{
			}
		}));
	}
}
