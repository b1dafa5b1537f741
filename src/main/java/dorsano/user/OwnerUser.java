/*
 * Owner-console hooks built on User. With an empty application name, preLoadEntryLayer builds the
 * main admin menu, opens Application Owners, finds the row whose first column equals the user name
 * and opens Applications under it. The other overrides return false for Applications and the Users
 * Groups service menu, and true otherwise. Set Active and Set Inactive rewrite the current Users
 * row's Status.
 */
package dorsano.user;

import dorsano.layers.Layer;
import dorsano.layers.menu.MenuLayer;
import dorsano.layers.sprav.SpravLayer;
import dorsano.layers.sprav.SpravRecord;
import dorsano.main.AppState;
import dorsano.main.Utils;

// User code for the Application Owner Console
public final class OwnerUser extends User
{
  /**
   * Stores a new OwnerUser in the static User.user field that getUserCode hands back.
   */
  public static void setUserCode() { user = new OwnerUser(); }

  @Override
  public final boolean preAddRecord(SpravLayer layer,SpravRecord record)
  {
    // Users rows pass through ServerAdminUser.applyGroupRightsToRecord before being added; the
    // result is always true.
    if (layer.layerName.equals("Users"))
    {
      ServerAdminUser.applyGroupRightsToRecord(layer,record);
    }

    return true;
  }

  @Override
  public final boolean preLoadEntryLayer(String applicationName,String layerName,String userName,
  String password)
  {
    SpravLayer ownersLayer;
    SpravRecord ownerRecord;
    int i;

    // A non-empty application name skips the console setup and returns true.
    if (applicationName.length() != 0) { return true; }

    AppState.applicationName = "Application Owner Console";

    // Repainting stays off while the menu and owners table are built; only a matching owner row
    // turns it back on.
    AppState.suppressRepaint = true;

    new MenuLayer("Main Admin Menu");

    Utils.enterMenuLine("Application Owners");

    ownersLayer = (SpravLayer)Utils.getLayerByName("Application Owners");

    // activeRecord moves one step per non-matching row, so it ends on the match; e.g. starting at
    // 0 with the user in the third row, it reaches 2 before the break.
    for (i=0; i < ownersLayer.records.size(); i++)
    {
      ownerRecord = (SpravRecord)ownersLayer.records.elementAt(i);

      if (ownerRecord.content[0].equals(userName))
      {
        AppState.suppressRepaint = false;

        // Applications opens as a child of the owners table, then application sizes are refreshed.
        new SpravLayer("Applications",false,ownersLayer);

        ServerAdminUser.updateApplicationSizes();

        break;
      }
      else ownersLayer.activeRecord++;
    }

    Utils.runAfterDelay(100L);

    // Returns false once the console is built, unlike the true returned for a non-empty
    // application name.
    return false;
  }

  @Override
  public final boolean preEscapeLayer(Layer layer)
  {
    if (layer.layerName.equals("Applications") && !AppState.loggingOff) { return false; }

    return true;
  }

  @Override
  public final boolean preOpenServiceMenu(SpravLayer layer,String fieldName)
  {
    if (layer.layerName.equals("Applications") )  { return false; }
    if (layer.layerName.equals("Users Groups"))   { return false; }

    return true;
  }

  @Override
  public final boolean preOpenInputWindow(SpravLayer layer)
  {
    if (layer.layerName.equals("Applications")) { return false; }

    return true;
  }

  @Override
  public final boolean preDeleteRecord(SpravLayer layer)
  {
    if (layer.layerName.equals("Applications")) { return false; }

    return true;
  }

  @Override
  public final boolean preEnterLayer(Layer layer,SpravRecord record)
  {
    if (layer.layerName.equals("Users' Service Menu"))
    {
      if (record.content[0].equals("Set Active"))
      {
        setUserStatus("Active");
        return false;
      }
      else if (record.content[0].equals("Set Inactive"))
      {
        setUserStatus("Inactive");
        return false;
      }
    }

    return true;
  }

  private static void setUserStatus(String status)
  {
    SpravLayer usersLayer = (SpravLayer)User.getLayerByName("Users");
    Layer usersServiceMenu = User.getLayerByName("Users' Service Menu");

    // The row is read again first, so counts that grew while the table was open are kept.
    reloadContentAndWait(usersLayer);
    if (usersLayer.records == null || usersLayer.records.size() == 0) { return; }

    SpravRecord currentRecord = (SpravRecord)usersLayer.records.elementAt(usersLayer.activeRecord);

    setField(usersLayer,currentRecord,"Status",status);
    replaceSpravRecordAndWait(usersLayer,currentRecord);

    // The menu closes only after the write returns; the empty-table return above leaves it open.
    usersServiceMenu.escape();
  }
}
