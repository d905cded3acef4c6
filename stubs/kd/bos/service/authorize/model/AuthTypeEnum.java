// Stand-in for the host platform: the authentication types of API requests and their ids; plain enum.
package kd.bos.service.authorize.model;

public enum AuthTypeEnum {

    AUTH_ACCESS_TOKEN("1"),
    AUTH_DIGEST("2"),
    AUTH_JWT("3"),
    AUTH_BASIC("4"),
    AUTH_SIGN("5"),
    AUTH_PLUGIN("6");

    private final String id;

    AuthTypeEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /** The type with that id; null when there is none. */
    public static AuthTypeEnum getAuthEnum(String authType) {
        for (AuthTypeEnum type : values()) {
            if (type.id.equals(authType)) {
                return type;
            }
        }
        return null;
    }
}
