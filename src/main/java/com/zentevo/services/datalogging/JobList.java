/*
 * Blocking FIFO queue of Job objects, linked through each job's next field and shared by producers
 * that call add and worker threads that call getAJob. Every public method synchronizes on the
 * list, and add wakes one waiting worker with notify. The queue holds at most ten jobs, and any
 * extra add is rejected. stop makes blocked and later getAJob calls return null, which is how
 * workers learn to exit.
 */
package com.zentevo.services.datalogging;

import org.apache.log4j.Category;

public class JobList {

        private static final Category cat =
                Category.getInstance(JobList.class.getName());

        private Job head = null;

        private Job tail = null;

        private boolean stop = false;
        /**
         * Counts jobs queued and not yet taken. add increments it before checking the cap of ten,
         * so with ten queued an eleventh add counts to 11, backs off to 10 and returns false.
         */
        private int queuedJobCount=0;


        /**
         * Holds the last job handed out; getAJob overwrites it from head on each pass and loops
         * while it is null, which covers a wakeup that finds the queue still empty.
         */
        Job currentJob=null;

        public synchronized boolean add( Job aJob)
        {
         if(cat.isDebugEnabled())
              cat.debug("Begin Add job " + aJob.Name+" [" +(queuedJobCount+1) + "]");
         queuedJobCount++;
         if(queuedJobCount>10){
          queuedJobCount--;
          return false;
         }
                // The link is cleared so that a reused job doesn't carry an old chain into the
                // queue.
                aJob.next = null;
                if( tail == null)
                {
                        head = aJob;
                        tail = aJob;
                }
                else
                {
                        tail.next = aJob;
                        tail = aJob;
                }
                notify();
                return true;

        }

        public synchronized void stop()
        {
                stop = true;
                notifyAll();
        }

        public synchronized Job getAJob()
        {
                do
                {
                        if( stop)
                                return null;

                        else
                        {
                                if( ( head == null) && ( tail == null))
                                {
                                        try
                                        {
                                                // Interrupts are swallowed; after any wakeup the
                                                // loop checks stop and the queue again.
                                                wait();
                                        }
                                        catch( InterruptedException e)
                                        {
                                        }
                                }
                                if( stop)
                                        return null;
                                else
                                {
                                        currentJob = head;
                                        if( head == tail)
                                        {
                                                head = null;
                                                tail = null;
                                        }
                                        else
                                        {
                                                head = head.next;
                                        }
                                }
                        }
                }
                while( currentJob == null);
                queuedJobCount--;

                return currentJob;
        }

        private boolean noJobsToDo()
        {
                if( queuedJobCount==0 )
                        return true;
                else
                        return false;

        }

        /**
         * Drops every queued job and resets the count; jobs already taken keep running and blocked
         * workers keep waiting.
         */
        public synchronized void clearJobs()
        {
         queuedJobCount=0;
                 head=null;
         tail=null;
        }
}
