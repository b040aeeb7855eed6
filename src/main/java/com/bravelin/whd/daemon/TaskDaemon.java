/*
 * Runs scheduled tasks that are due and advances task-driven tickets to their next element. On
 * each timer run it takes the shared lock, validates the database, and locks and refreshes the
 * shared editing context. It then executes due tasks before checking tickets whose status may
 * complete their current task element. Both helpers read the ec field, so they rely on run having
 * assigned and locked it first.
 */
package com.bravelin.whd.daemon;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Email;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Task;
import com.bravelin.whd.TaskElement;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSTimestamp;

import java.util.Enumeration;
import java.util.TimerTask;

import org.apache.log4j.Logger;

public class TaskDaemon extends TimerTask {


    /**
     * The local logger.
     */
    protected static Logger _logger = Logger.getLogger("whd.daemon.daemons.task");

    /**
     * A variable to hold the object lock.
     */
    private Object _lock;

    /**
     * An instance of the Task Editing Context.
     */
    private EOEditingContext ec;

    /**
     * Constructor.
     *
     * @param lock  the lock on which the daemon will be active.
     */
    public TaskDaemon(Object lock) {
        // Shared with whatever else synchronizes on it, so runs never overlap with those.
        _lock = lock;
    }

    public void run(){
        _logger.info("Running the Task Daemon . . .");

        synchronized(_lock) {
            /**
             * Step 1.) Execute Tasks
             * Step 2.) Check Ticket statuses to see if we need to advance a task.
             */
            try {
                ec = null;
                // Checked before fetching the context, since a connection change can replace it.
                if (! DaemonDBManager.mgr.isOkayToUseDatabase()) {
                    _logger.warn("Invalid database connection...");
                } else {
                    ec = DaemonDBManager.mgr.defaultEditingContext();
                    ec.lock();
                    // Drops cached snapshots so both steps see current rows.
                    ec.invalidateAllObjects();
                    
                    // get tasks needing reminders:
                    executeTasks();
                    
                    //Find elements with their complete status, and check next elements.
                    checkTaskTicketsNeedingUpdate();
                    
                }
            } catch (Throwable t) {
                // Catching Throwable keeps the failure inside run, so the java.util.Timer thread
                // keeps running this and other scheduled tasks.
                _logger.error("A CRITICAL ERROR OCCURRED THAT MAY HAVE PREVENTED THE DAEMON FROM FINISHING: " + t.toString(), t);
                try {
                    if (ec != null) {
                        ec.revert();
                    }
                } catch (Throwable r) {
                    _logger.error("ERROR while reverting editing context: " + r.toString(), r);
                }
            } finally {
                try {
                    if (ec != null) {
                        // Released in finally whenever a context has been assigned.
                        ec.unlock();
                    }
                } catch(Throwable t) {
                    _logger.error("ERROR while unlocking editing context: " + t.toString(), t);
                }
            }
    }
    return;}

    /**
     * Find tasks needing reminders and run each one.
     */
    private void executeTasks(){
        _logger.info("Checking for due tasks...");
        Email email = new Email();
        
        //pass in a current Date:
        NSTimestamp aDate = new NSTimestamp();
        // The current time is bound as curDate; the TasksNeedingReminder fetch specification
        // decides which tasks count as due.
        NSMutableDictionary bindings = new NSMutableDictionary();
        bindings.setObjectForKey(aDate, "curDate");
        NSArray tasks = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "Task", "TasksNeedingReminder", bindings);
        _logger.info("found " + tasks.count() + " tasks needing reminder");
        
        Task task;
        // step through the tasks executing each one.
        for (Enumeration objectEnum = tasks.objectEnumerator();objectEnum.hasMoreElements();) {
            task = (Task)objectEnum.nextElement();
            // Each task is isolated, so one failure is logged and the rest still run.
            try {               
                _logger.debug("Executing task '" + task.name() + "'...");
                // This method does no saving of its own around the task.
                task.runTask(false, null);
            } catch(Throwable t) {
                _logger.error("An error occured while executing task '" + task.name() + "' for " + task.subscriber().preference().licenseName() + ": " + t, t);
            }
        }
        return;
    }
    /**
     * Find tickets that may need to be incremented. Tickets that 
     * have taskElements move the task to the next element when
     * its status changes to a status in the task element.
     */
    private void checkTaskTicketsNeedingUpdate(){
        JobTicket aTicket;
        TaskElement aTaskElement;
        // retrieve task tickets that may need to advance to the next element.
        _logger.info("checkTaskTicketsNeedingUpdate");
        // Null bindings: the taskTicketsNeedingUpdate fetch specification needs no variables.
        NSArray taskTickets = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "JobTicket", "taskTicketsNeedingUpdate", null);
        Enumeration objectEnum =  taskTickets.objectEnumerator();
        _logger.info("found: " + taskTickets.count() + " tickets");
        // sync the needed tickets
        while(objectEnum.hasMoreElements()) {
            aTicket = (JobTicket)objectEnum.nextElement();
            aTaskElement = aTicket.taskelement();
            NSArray statusTypes = null;
            _logger.info("statusTypes: " + (aTaskElement != null ? aTaskElement.statusTypes() : null));
            _logger.info("ticket status: " + aTicket.statustype());
            //if this ticket's status matches the statusTypes for the task element.
            if(aTaskElement != null && aTaskElement.statusTypes() != null){
                // Advances only when the ticket's current status is one of the element's status
                // types; tickets with no element or no status list are passed over.
                if(MDSUtils.eoArrayContainsEo(aTaskElement.statusTypes(), aTicket.statustype())){
                    // set elements to compleete and get the next.
                    aTicket.setTaskElementComplete(new Integer(1));
                    TaskElement nextElement = aTaskElement.getNextElement();
                    if(nextElement != null){
                        // create a ticket for the next element.
                        _logger.info("found element and creating a ticket");
                        nextElement.createTicket(aTicket.clientReporter());
                    }
                }
            }
        }
        // One save covers every ticket marked and created above; if it throws, the exception
        // reaches run's catch and is logged there.
        ec.saveChanges();
        return;
    }
}
