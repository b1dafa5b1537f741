/*
 * Describes one report field by name and type string, with flags for numeric, searchable and
 * visible use. Static helpers read mode letters from the last five characters of the session name,
 * so that name must hold at least five characters or substring throws.
 */
package dorsano.layers.access;

import dorsano.main.AppState;

public class FieldDescriptor {

    public String name;
    public String type;
    public boolean numeric = false;
    public boolean searchable = false;
    public boolean visible = false;

    public FieldDescriptor(String nname, String ntype) {

        name = nname;
        type = ntype;
    }

    public FieldDescriptor() {
    }

    /**
     * The owner connection key in the AdminConsole application never counts as mode B; otherwise a
     * B anywhere in the last five characters does.
     */
    public static boolean isModeB() {
        if (AppState.connectionKey.equals("owner") && AppState.applicationName.equals("AdminConsole"))
            return false;

        String mode = AppState.sessionName.substring(AppState.sessionName.length() - 5);
        if (mode.contains("B"))
            return true;

        return false;
    }

    /**
     * True when the last five characters hold a C or a U.
     */
    public static boolean isModeCOrU() {

        String mode = AppState.sessionName.substring(AppState.sessionName.length() - 5);
        if (mode.contains("C") || mode.contains("U"))
            return true;

        return false;
    }

    public static boolean isModeU() {

        String mode = AppState.sessionName.substring(AppState.sessionName.length() - 5);
        if (mode.contains("U"))
            return true;

        return false;
    }

}
