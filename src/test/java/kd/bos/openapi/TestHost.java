package kd.bos.openapi;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * What the host does before it calls the module: the request context of account 1001, and data as administrators store it.
 */
public final class TestHost {
    public static final String ACCOUNT = "1001";

    private TestHost() {
    }

    /** Sets the request context of account 1001 (tenant "openapi", user 1) on this thread. */
    public static RequestContext enter() {
        RequestContext rc = new RequestContext();
        rc.setTenantId("openapi");
        rc.setAccountId(ACCOUNT);
        rc.setUserId("1");
        rc.setUserName("administrator");
        RequestContext.set(rc);
        return rc;
    }

    /** A new enabled third-party app (entity openapi_3rdapps), not saved yet. */
    public static DynamicObject newApp(String number) {
        DynamicObject app = BusinessDataServiceHelper.newDynamicObject("openapi_3rdapps");
        app.set("number", number);
        app.set("name", number);
        // Stored as the text "1", which isOn reads as enabled.
        app.set("enable", "1");
        app.set("nolimitip", true);
        return app;
    }

    /** Adds an entry row with the given property/value pairs. */
    public static DynamicObject addRow(DynamicObject obj, String entry, Object... pairs) {
        // The entry name is also used as the row's entity name.
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entry);
        // Arguments alternate property name and value. An odd count throws
        // ArrayIndexOutOfBoundsException, and a non-String name throws ClassCastException.
        for (int i = 0; i < pairs.length; i += 2) {
            row.set((String) pairs[i], pairs[i + 1]);
        }
        obj.getDynamicObjectCollection(entry).add(row);
        return row;
    }

    /** Saves the objects as the host's administrators would; ids are given on save. */
    public static DynamicObject save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /** A user of the host (entity bos_user); returns its id. */
    public static long user(String username) {
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("username", username);
        user.set("number", username);
        // The id is read only after save, which assigns it.
        return save(user).getLong("id");
    }
}
