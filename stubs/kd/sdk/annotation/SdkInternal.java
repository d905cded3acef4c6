// Stand-in for the host platform: the SDK marker of classes internal to the platform; a plain annotation.
package kd.sdk.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Documented
@Target(ElementType.TYPE)
public @interface SdkInternal {
}
