package mellevex.actions;

/**
 * The actions a user list can carry (see DcAction): Prefetch queues the list's new studies
 * for loading into the workstations' cache, Notify for telling the user about them.
 */
public class DcActionManager {

    /** New instances of all actions, each to be set to one list. */
    public static DcAction[] getActions() {
        return new DcAction[] { new DcAction("Prefetch", "LAPF", "P"),
                new DcAction("Notify", "LANT", "N") };
    }
}
