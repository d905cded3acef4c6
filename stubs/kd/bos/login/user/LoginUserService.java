// Stand-in for the host platform: the ERP user service of sign-in; hands on to LoginUtils (entity bos_user).
package kd.bos.login.user;

import java.util.Map;

import kd.bos.dc.api.model.Account;
import kd.bos.lang.Lang;
import kd.bos.login.utils.LoginUtils;

public class LoginUserService {

    private LoginUserService() {
    }

    /** The user with that user name (property username of bos_user), null when there is none. */
    public static Map<String, String> getErpUserInfoByUserName(Account center, String userName, String lang) {
        return LoginUtils.getUserInfoByAPIUserType(center, userName, "username", Lang.from(lang));
    }
}
