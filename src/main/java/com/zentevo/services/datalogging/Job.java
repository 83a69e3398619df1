/*
 * Abstract unit of work run by a pool thread, with a next link that chains jobs inside a JobList
 * queue.
 */
package com.zentevo.services.datalogging;

public abstract class Job
{
        Job next;

        public String Name = null;

        public abstract void doJob();

        public Job( String name)
        {
                Name = name;
        }
}
