// Does the template's part for a few screens (no template is rendered here): the first page's
// database steps, the admin login on Main, the Tickets tab, a ticket saved through the Ticket
// editor and found with TicketSearch. Run as the README says; the data go to database whd_example.
import com.bravelin.whd.ui.*;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.ProblemType;
import com.bravelin.whd.Session;
import com.webobjects.appserver.WOApplication;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.foundation.NSDictionary;

@SuppressWarnings("unchecked")
public class TicketTour {
    public static void main(String[] args) throws Exception {
        // Created first, so that WOApplication.application() on the next line returns it.
        new Application();
        // Main is made with a context around a bare GET request for "/".
        Main main = (Main) WOApplication.application().pageWithName("Main",
                new WOContext(new WORequest("GET", "/", "HTTP/1.1", null, null, null)));
        System.out.println("Main: database steps shown " + main.showDBConfig + ", step " + main.dbConfigCurrentStep);
        // The database steps run only when Main offers them; otherwise the tour goes straight to
        // the login.
        if (main.showDBConfig) {
            DBConfigPanel db = (DBConfigPanel) main.pageWithName("DBConfigPanel");
            // Linked to main, whose showDBConfig is printed again once the database is created.
            db._setParent(main);
            db.onSuccessfulSaveCallbackAction = "newDBSettings";
            db.isInPreferencePane = false;
            db.aHost = "localhost";
            db.aDBName = "whd_example";
            db.aUsername = "postgres";
            db.aPassword = "";
            db.step1Submit();
            System.out.println("Step 1 (connection): next step " + db.currentStep + ": " + db.dialogMessage.message());
            // Only when step 1 leads to step "3" is the database created; any other step is just
            // printed.
            if ("3".equals(db.currentStep)) {
                DBUpdateProgress progress = (DBUpdateProgress) db.step3Continue();
                // The progress page is rendered once, then polled every 200 ms; refresh is called
                // only after isDone turns true.
                progress.generateResponse();
                while (!progress.isDone()) Thread.sleep(200);
                progress.refresh();
                System.out.println("Step 3 (create database): done, database steps shown " + main.showDBConfig);
            }
        }
        main.loginId = "admin@localhost";
        main.password = "admin";
        // The cast holds only if the admin login succeeds.
        Menubar menubar = (Menubar) main.authenticate();
        System.out.println("Login as admin: " + menubar.name() + " of " + menubar.currentTech.userName());
        menubar.selectedTabIndex = Menubar.TICKETS_INDEX;
        TicketSearch tickets = (TicketSearch) menubar.pageWithName("TicketSearch");
        tickets.newTicket();
        Ticket editor = (Ticket) tickets.pageWithName("Ticket");
        // The editor gets the search page's display group and editing context as its ticketDG and
        // ec bindings.
        editor._setBindings(new NSDictionary(new Object[] {tickets.ticketDG, tickets.ec()}, new String[] {"ticketDG", "ec"}));
        // Rendered once before aJobTicket() is read.
        editor.generateResponse();
        editor.aJobTicket().setSubject("The printer on the second floor is jammed");
        editor.saveAction();
        System.out.println("Save without a request type: " + editor.dialogMessageObject().message());
        // Cleared so that the message printed after the second save comes from that save.
        editor.dialogMessageObject().clearMessage();
        // Takes the first request type the session lists for the logged-in tech.
        ProblemType type = (ProblemType) ((Session) editor.session()).problemTypeArrayForCurrentTech().objectAtIndex(0);
        // Brought into the editing context bound to the editor, since the ticket's relationship
        // must point to an object of its own context.
        editor.aJobTicket().setProblemtype(MDSUtils.localInstanceOfObject(tickets.ec(), type));
        editor.aJobTicket().setQuestionText("Paper is stuck in tray 2.");
        editor.saveAction();
        // Read after the save, which gave the ticket its id.
        Number id = editor.aJobTicket().jobTicketId();
        System.out.println("Saved ticket " + id + ": " + editor.dialogMessageObject().message());
        tickets.hideDetail();
        // The search then looks for the saved ticket by its number as text.
        tickets.ticketNumberStr = String.valueOf(id);
        tickets.searchTickets();
        for (Object t : tickets.ticketDG.allObjects())
            System.out.println("Search for ticket " + id + " finds: " + ((JobTicket) t).jobTicketId() + " " + ((JobTicket) t).subject());
    }
}
