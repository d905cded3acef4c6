// Stand-in for the host platform: the user properties a third party names its user by; read by LoginUtils.
package kd.bos.login.thirdauth;

import java.util.Arrays;

/** Each kind of user name with the property of entity bos_user it is looked up in. */
public enum UserProperType {

    USERID("id"),
    NUMBER("number"),
    USERNAME("username"),
    PHONE("phone", "mobile"),
    EMAIL("email");

    private final String property;

    private final String[] aliases;

    UserProperType(String property, String... aliases) {
        this.property = property;
        this.aliases = aliases;
    }

    /** The bos_user property holding this kind of user name. */
    public String getProperty() {
        return property;
    }

    /** The kind named by a user type such as "UserName", "number", "mobile" (case ignored); null for others. */
    public static UserProperType getUserProperTypeByString(String userType) {
        for (UserProperType type : values()) {
            if (type.name().equalsIgnoreCase(userType)
                    || Arrays.stream(type.aliases).anyMatch(a -> a.equalsIgnoreCase(userType))) {
                return type;
            }
        }
        return null;
    }
}
