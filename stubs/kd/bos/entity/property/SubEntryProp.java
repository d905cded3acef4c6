// Stand-in for the host platform: the property type of a sub-entry; only its simple name is used.
package kd.bos.entity.property;

public class SubEntryProp {
}
