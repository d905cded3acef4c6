// Stand-in for the host platform: looking up the signing-in user; hands on to entity bos_user of the EntityStore.
package kd.bos.login.utils;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dc.api.model.Account;
import kd.bos.lang.Lang;
import kd.bos.login.thirdauth.UserProperType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.EntityStore;

public class LoginUtils {

    private static final String USER_ENTITY = "bos_user";

    private LoginUtils() {
    }

    /**
     * The user whose property of that user type (see UserProperType) equals {@code user}, as "f" + property
     * name -> text ("fid", "fnumber", "fname", "fusername", "fphone", "femail"...); null for an unknown user
     * type or user. This host keeps one user list for all accounts and one language.
     */
    public static Map<String, String> getUserInfoByAPIUserType(Account account, String user, String userType, Lang lang) {
        UserProperType type = UserProperType.getUserProperTypeByString(userType);
        if (type == null || user == null) {
            return null;
        }
        QFilter[] filters = {new QFilter(type.getProperty(), "=", user)};
        DynamicObject found = EntityStore.find(USER_ENTITY, filters).stream().findFirst().orElse(null);
        if (found == null) {
            return null;
        }
        Map<String, String> info = new LinkedHashMap<>();
        found.getProperties().forEach((k, v) -> {
            if (v != null) {
                info.put("f" + k, found.getString(k));
            }
        });
        return info;
    }
}
