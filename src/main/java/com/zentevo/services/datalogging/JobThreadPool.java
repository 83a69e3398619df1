/*
 * Runs queued Job objects on a fixed number of worker threads that all pull from one JobList. Each
 * worker loops on getAJob, runs the job, logs any exception and keeps going; an OutOfMemoryError
 * is reported to the listener as RAM_FULL. cancel sets the stop flag and stops the list, so
 * blocked workers get null and leave their loop.
 */
package com.zentevo.services.datalogging;

import org.apache.log4j.Category;

public class JobThreadPool
{
 private static final Category cat = Category.getInstance(JobThreadPool.class.getName());
 private JobList jobList= new JobList();
 private ThreadFromJobThreadPool threads[];
 private ErrorListener listener;
 private boolean stop = false;
 public boolean media=false;
 public int countPendingJobs=0;

    private static class ThreadFromJobThreadPool extends Thread
    {
        final JobThreadPool owner;

        private ThreadFromJobThreadPool( final JobThreadPool pool)
        {
            owner = pool;
        }

        public void run()
        {
            while( ! owner.stop)
            {
                try
                {
                    Job aJob = owner.jobList.getAJob();
                    if( aJob != null)
                    {
                        aJob.doJob();
                    }
                }
                catch( Exception e){
                 cat.error("JOB FAILED " + e);
                }
                catch(OutOfMemoryError em)
                 {
                 cat.error("OUT OF MEMORY " + em);
                 Runtime.getRuntime().gc();
                 owner.listener.errorOccured(ErrorListener.RAM_FULL,"RAM FULL" );
                 }
            }
        }
    }
        public JobThreadPool( final int numberThreads,ErrorListener aListener)
        {
        stop = false;


        listener =  aListener;
        // All threads are created before any is started, and all start inside the constructor, so
        // the pool is already running when it returns.
        threads = new ThreadFromJobThreadPool[numberThreads];
        for( int i = 0 ; i < numberThreads ; i++)
        {
            threads[i] = new ThreadFromJobThreadPool( this);

        }
        for( int i = 0 ; i < numberThreads ; i++)
        {
            threads[i].start();
        }
    }


        public void addJob( Job aJob)
     {
     // add returns false when ten jobs are already queued; the job is then dropped and only a
     // debug line is logged.
     if(!jobList.add( aJob))
       {
         cat.debug("\n " + jobList  + " TOO MANY JOBS,  AVOID RUNNING OUT OF MEM");
         }
        }

        public void addJob(Job aJob,String nameJob){
         aJob.Name = nameJob;
         // Sets the job's name first; the result of add is not checked here.
         jobList.add(aJob);
        }

        public synchronized void ftpFailure(){
         countPendingJobs=0;
         jobList.clearJobs();
        }

        public void cancel(){
            stop = true;
            jobList.stop();
            jobList.clearJobs();
            jobList=null;
            for( int i = 0 ; i < threads.length ; i++)
            {
                threads[i] = null;
            }
        }

        public synchronized boolean bJobListExist(){
          if(jobList!=null)
           return true;
          else
           return false;

        }

        public synchronized void pausePool(long pause){
         try{
          // Thread.sleep is static, so each pass sleeps the calling thread: with three workers and
          // a pause of 100 ms the caller sleeps 300 ms, then waits up to 100 ms more on the list's
          // monitor, where a notify from add can end that wait early.
          for( int i = 0; i < threads.length;i++){
            ThreadFromJobThreadPool.sleep(pause);
          }
                synchronized(jobList){ jobList.wait(pause); }
         }catch(InterruptedException ioe){
          cat.error(" PAUSE ERROR: "+ioe.getMessage());
         }
        }
}
