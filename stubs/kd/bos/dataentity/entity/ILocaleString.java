// Stand-in for the host platform: a multi-language text; implemented by the values DynamicObject hands out.
package kd.bos.dataentity.entity;

public interface ILocaleString {

    /** The text in the current language. */
    String getLocaleValue();
}
