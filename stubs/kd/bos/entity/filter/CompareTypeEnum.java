// Stand-in for the host platform: the compare operators of filter conditions; their ids are those of FilterMetadata.
package kd.bos.entity.filter;

public enum CompareTypeEnum {

    EQUAL("="),
    NOTEQUAL("!="),
    IN("in"),
    NOTIN("not in"),
    ISNULL("is null"),
    ISNOTNULL("is not null"),
    LIKE("like"),
    NOTLIKE("not like"),
    LEFTLIKE("left like"),
    RIGHTLIKE("right like"),
    GREATER(">"),
    LESS("<"),
    GREATEROREQUAL(">="),
    LESSOREQUAL("<=");

    private final String id;

    CompareTypeEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
