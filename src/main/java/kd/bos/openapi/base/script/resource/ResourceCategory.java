/*
 * Turns a script API's declared resource into the object placed under its alias in the script
 * environment: a variable reference, or the reference text itself as a constant.
 */
package kd.bos.openapi.base.script.resource;

import kd.bos.isc.util.script.core.Reference;

/**
 * api脚本声明的资源类别，资源以别名放入脚本的执行环境
 */
public enum ResourceCategory {

    /**
     * 变量：别名引用执行时名为resRef的变量
     */
    VARIABLE {
        @Override
        public Object createResource(String resRef, String alias) {
            return Reference.create(resRef);
        }
    },

    /**
     * 常量：别名的值即resRef文本
     */
    CONSTANT {
        @Override
        public Object createResource(String resRef, String alias) {
            return resRef;
        }
    };

    /**
     * Neither category uses the alias argument; the result depends only on resRef.
     */
    public abstract Object createResource(String resRef, String alias);
}
